/*
 * Reads fabric.mod.json from each resolved jar to build a mod inventory, flag duplicate ids and
 * nested jars, and check RenderLib and its UI testkit against the expected version and the
 * configured Minecraft and Java values. inspect walks the paths and hands each requirement to
 * checkRequirement, which uses matches, parts and compare to evaluate a small set of version
 * expressions. Problems are collected as errors and warnings instead of being thrown. The verified
 * flag holds only when every checked requirement could be evaluated and RenderLib itself was
 * found.
 */
package com.lannonia.gradle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Inspects the mod metadata of resolved jars for RenderLib compatibility. */
final class RenderLibDoctorInspection {
    /**
     * Upper bound in bytes (1 MiB) on the fabric.mod.json read from any jar.
     */
    private static final int METADATA_LIMIT = 1_048_576;

    private RenderLibDoctorInspection() {}

    static Result inspect(
            Collection<Path> paths,
            String expectedVersion,
            String minecraftVersion,
            int javaFeature) {
        List<Map<String, Object>> mods = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        Map<String, Path> identities = new LinkedHashMap<>();
        boolean foundRenderLib = false;
        // Cleared only when a requirement cannot be evaluated; a requirement that is evaluated but
        // not met leaves it true and adds an error instead.
        boolean verified = true;

        for (Path path : paths) {
            // Paths that are not jars, and jars without fabric.mod.json, are skipped without any
            // message.
            if (!path.toString().endsWith(".jar")) continue;
            try (ZipFile archive = new ZipFile(path.toFile())) {
                ZipEntry entry = archive.getEntry("fabric.mod.json");
                if (entry == null) continue;
                byte[] bytes;
                try (InputStream input = archive.getInputStream(entry)) {
                    // Reading one byte past the limit detects an oversized file without reading
                    // all of it: a 1,048,577-byte file returns more than METADATA_LIMIT bytes and
                    // is rejected.
                    bytes = input.readNBytes(METADATA_LIMIT + 1);
                }
                if (bytes.length > METADATA_LIMIT) {
                    throw new IllegalArgumentException("fabric.mod.json exceeds the 1 MiB metadata limit");
                }
                JsonObject metadata = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                String id = metadata.get("id").getAsString();
                String version = metadata.get("version").getAsString();
                mods.add(Map.of("id", id, "version", version, "path", path.toString()));
                // putIfAbsent keeps the first path for each id, so the same jar listed twice is
                // not reported, while a second jar with the same id adds an error naming both
                // paths.
                Path previous = identities.putIfAbsent(id, path);
                if (previous != null && !previous.equals(path)) {
                    errors.add("Duplicate mod " + id + " in " + previous + " and " + path);
                }
                if (metadata.has("jars") && !metadata.getAsJsonArray("jars").isEmpty()) {
                    warnings.add(id + " declares nested jars; this report inventories top-level resolved artifacts.");
                }
                if (id.equals("render-lib") || id.equals("renderlib-ui-testkit")) {
                    // The UI testkit gets the same requirement checks but does not count as
                    // finding RenderLib.
                    foundRenderLib |= id.equals("render-lib");
                    if (id.equals("render-lib") && expectedVersion != null && !expectedVersion.equals(version)) {
                        errors.add("Configured RenderLib " + expectedVersion + " resolves to " + version);
                    }
                    JsonObject dependencies = metadata.has("depends")
                            ? metadata.getAsJsonObject("depends")
                            : new JsonObject();
                    verified &= checkRequirement(
                            id, "minecraft", minecraftVersion,
                            dependencies.get("minecraft"), errors, warnings);
                    verified &= checkRequirement(
                            id, "java", Integer.toString(javaFeature),
                            dependencies.get("java"), errors, warnings);
                }
            } catch (Exception failure) {
                // Malformed JSON, a missing id or version, or the size limit each become an error
                // for that jar, and the loop continues; verified is not cleared.
                errors.add("Cannot inspect " + path + ": " + failure.getMessage());
            }
        }
        if (!foundRenderLib) {
            errors.add("No resolved top-level RenderLib mod artifact was found in consumer runtime configurations.");
        }
        return new Result(List.copyOf(mods), List.copyOf(errors), List.copyOf(warnings),
                verified && foundRenderLib);
    }

    private static boolean checkRequirement(
            String id, String name, String actual, JsonElement requirement,
            List<String> errors, List<String> warnings) {
        // Checks that cannot be evaluated return false so verified drops, while an evaluated
        // mismatch returns true after adding an error.
        if (requirement == null || actual == null) {
            warnings.add("Cannot verify " + id + " " + name + ": version or dependency requirement is absent.");
            return false;
        }
        Boolean match = matches(actual, requirement);
        if (match == null) {
            warnings.add("Unsupported dependency expression for " + id + " " + name + ": " + requirement);
            return false;
        }
        if (!match) {
            errors.add(id + " requires " + name + " " + requirement + "; configured value is " + actual);
        }
        return true;
    }

    /**
     * Returns TRUE, FALSE, or null when the expression cannot be judged. Array entries are
     * alternatives: any TRUE wins, otherwise the result is null if any alternative was unknown,
     * else FALSE.
     */
    private static Boolean matches(String actual, JsonElement requirement) {
        if (requirement.isJsonArray()) {
            boolean unknown = false;
            for (JsonElement alternative : requirement.getAsJsonArray()) {
                Boolean match = matches(actual, alternative);
                if (Boolean.TRUE.equals(match)) return true;
                unknown |= match == null;
            }
            return unknown ? null : false;
        }
        if (!requirement.isJsonPrimitive() || !requirement.getAsJsonPrimitive().isString()) {
            return null;
        }
        String expression = requirement.getAsString().trim();
        if (expression.equals("*")) return true;
        // Only "*", ">=", "~" and a bare exact version are understood. An expression such as
        // "<1.21", or a non-numeric version such as 1.20.1-rc, fails the digit check and yields
        // null.
        String operator = expression.startsWith(">=") ? ">=" : expression.startsWith("~") ? "~" : "";
        String expected = expression.substring(operator.length());
        if (!actual.matches("\\d+(?:\\.\\d+)*") || !expected.matches("\\d+(?:\\.\\d+)*")) return null;
        List<Integer> actualParts = parts(actual);
        List<Integer> expectedParts = parts(expected);
        int compared = compare(actualParts, expectedParts);
        if (operator.equals(">=")) return compared >= 0;
        if (operator.equals("~")) {
            // "~" pins all but the last expected component, and always at least one, then requires
            // actual >= expected: ~1.20.1 accepts 1.20.4 but rejects 1.21.0 and 1.20.0, and ~21
            // accepts 21.5 but not 22.
            int prefix = Math.max(1, expectedParts.size() - 1);
            for (int index = 0; index < prefix; index++) {
                if (index >= actualParts.size() || !actualParts.get(index).equals(expectedParts.get(index))) {
                    return false;
                }
            }
            return compared >= 0;
        }
        // Because compare pads with zeros, an exact match treats 1.20 as equal to 1.20.0.
        return compared == 0;
    }

    private static List<Integer> parts(String version) {
        return java.util.Arrays.stream(version.split("\\."))
                .map(Integer::parseInt)
                .toList();
    }

    /**
     * Missing trailing components count as zero: 1.20 against 1.20.1 compares 0 with 1 at the
     * third position and returns a negative value.
     */
    private static int compare(List<Integer> left, List<Integer> right) {
        for (int index = 0; index < Math.max(left.size(), right.size()); index++) {
            int compared = Integer.compare(
                    index < left.size() ? left.get(index) : 0,
                    index < right.size() ? right.get(index) : 0);
            if (compared != 0) return compared;
        }
        return 0;
    }

    record Result(
            List<Map<String, Object>> mods,
            List<String> errors,
            List<String> warnings,
            boolean verified) {}
}

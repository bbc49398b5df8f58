/*
 * Validates the JSON reports written by UI capture runs and turns them into the set of PNG
 * artifacts that later steps may use. select walks the given report paths and requires each report
 * to sit inside the actual directory. It then passes each report to requireSuccessfulRun, which
 * checks the schema, the run outcome, the fixture plan, every capture result and the exact PNG
 * contents of the report's directory. verifyImage compares each capture's recorded environment and
 * decoded image size with the request. Every failure is an IllegalStateException from invalid, so
 * one bad report rejects the whole selection.
 */
package com.lannonia.gradle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class UiCaptureArtifacts {
    private UiCaptureArtifacts() {
    }

    /** Complete known-good PNG paths and directories fully covered by successful capture reports. */
    record Selection(Set<Path> images, Set<Path> completeFolders) {
        /**
         * An image matches when a report listed it, or when it lies under a folder whose report
         * declared allFixtures; an empty folder path means the report sat directly in the actual
         * directory, so it covers every path.
         */
        boolean includes(Path relative) {
            return images.contains(relative) || completeFolders.stream()
                    .anyMatch(folder -> folder.toString().isEmpty() || relative.startsWith(folder));
        }
    }

    /**
     * Builds the selection from successful run reports only; every existing report must lie
     * inside the actual directory.
     */
    static Selection select(Path actual, Iterable<Path> reports) throws IOException {
        // Normalizing here makes the lexical startsWith and relativize calls below compare like
        // with like, since report scopes are normalized the same way.
        actual = actual.toAbsolutePath().normalize();
        Set<Path> images = new LinkedHashSet<>();
        Set<Path> completeFolders = new LinkedHashSet<>();
        boolean found = false;
        for (Path file : reports) {
            // Missing reports are skipped, so callers may pass every possible location; the check
            // after the loop fails only when none of them exists.
            if (!Files.exists(file)) continue;
            found = true;
            Path scope = file.toAbsolutePath().normalize().getParent();
            // The lexical check catches scopes that leave the directory by name, and the real-path
            // check catches a scope reached through a symbolic link.
            if (!scope.startsWith(actual) || !scope.toRealPath().startsWith(actual.toRealPath())) {
                throw invalid("Capture report is outside the actual directory: " + file);
            }
            JsonObject report = read(file);
            // requireSuccessfulRun returns absolute paths under the same normalized parent as
            // scope, so a report at actual/gui with plan entry menu.png yields gui/menu.png.
            for (Path image : requireSuccessfulRun(file)) images.add(actual.relativize(image));
            if (truth(report.get("allFixtures"))) completeFolders.add(actual.relativize(scope));
        }
        // Reaching this point means every report path was absent, so there is nothing to select.
        if (!found) throw invalid("No capture result report exists; run renderLibCaptureUi or renderLibCaptureHud first");
        return new Selection(Set.copyOf(images), Set.copyOf(completeFolders));
    }

    /**
     * Checks one report end to end and returns the absolute paths of its planned PNGs, all of
     * which must lie directly in the report's parent directory.
     */
    static Set<Path> requireSuccessfulRun(Path file) throws IOException {
        JsonObject report = read(file);
        // The comparison is on a double, so 1.0 passes as well as 1, while the string "1" does
        // not.
        if (report.get("schemaVersion") == null || !report.get("schemaVersion").isJsonPrimitive()
                || !report.get("schemaVersion").getAsJsonPrimitive().isNumber()
                || report.get("schemaVersion").getAsDouble() != 1) {
            throw invalid("Unsupported capture report schema");
        }
        // nonblank treats any present, non-null error other than a blank string as a failure, so
        // an error of false or 0 also rejects the run.
        if (!truth(report.get("completed")) || nonblank(report, "error")) {
            throw invalid("Capture run did not complete successfully");
        }
        for (String key : new String[]{"requestId", "requestCreatedAt", "pluginVersion", "fixtureCategory"}) {
            string(report, key);
        }
        // allFixtures must be a real boolean here because select reads it through truth, which
        // would treat a malformed value as false.
        if (!Set.of("gui", "hud", "all").contains(string(report, "fixtureCategory"))
                || report.get("allFixtures") == null
                || !report.get("allFixtures").isJsonPrimitive()
                || !report.get("allFixtures").getAsJsonPrimitive().isBoolean()) {
            throw invalid("Capture scope is missing or invalid");
        }
        // array throws when providerFailures is absent, so the key must be present even when no
        // provider failed.
        if (!array(report, "providerFailures").isEmpty()) throw invalid("Capture fixture providers failed");
        Path directory = file.toAbsolutePath().normalize().getParent();
        Set<String> ids = new HashSet<>();
        Set<String> names = new HashSet<>();
        Set<Path> expected = new LinkedHashSet<>();
        Map<String, Path> plan = new LinkedHashMap<>();
        for (JsonElement value : array(report, "plan")) {
            JsonObject entry = object(value);
            String id = string(entry, "id");
            String name = string(entry, "file");
            // Artifact names are compared lowercased, so menu.png and Menu.png in one plan count
            // as duplicates; IDs are compared exactly.
            if (!truth(entry.get("usable")) || !ids.add(id) || !names.add(name.toLowerCase(Locale.ROOT))) {
                throw invalid("Capture plan contains unavailable fixtures or duplicate IDs/artifact names");
            }
            Path relative = Path.of(name);
            // The suffix check is case-sensitive, so Menu.PNG is refused, and the separator checks
            // keep every artifact directly inside the report's directory.
            if (relative.isAbsolute() || relative.getNameCount() != 1 || name.contains("\\") || name.contains("/")
                    || !name.endsWith(".png")) {
                throw invalid("Capture plan artifact must be a PNG filename: " + name);
            }
            Path image = directory.resolve(relative);
            plan.put(id, image);
            expected.add(image);
        }
        if (plan.isEmpty()) throw invalid("Capture plan is empty");
        Set<String> results = new HashSet<>();
        for (JsonElement value : array(report, "captures")) {
            JsonObject entry = object(value);
            String id = string(entry, "id");
            if (!results.add(id) || !plan.containsKey(id) || !truth(entry.get("success")) || nonblank(entry, "error")) {
                throw invalid("Capture results contain failed, duplicate or unplanned fixtures: " + id);
            }
            Path artifact = Path.of(string(entry, "file"));
            // Relative file values resolve against the report's directory and are normalized, so
            // sub/../menu.png still matches a planned menu.png.
            artifact = (artifact.isAbsolute() ? artifact : directory.resolve(artifact)).toAbsolutePath().normalize();
            if (!artifact.equals(plan.get(id)) || !Files.isRegularFile(artifact)
                    || !artifact.toRealPath().startsWith(directory.toRealPath())) {
                throw invalid("Capture artifact differs from its plan or is missing: " + id);
            }
            verifyImage(artifact, entry, report);
        }
        // Every captured ID is already known to be planned, so set equality here means every
        // planned ID also has a result.
        if (!results.equals(ids)) throw invalid("Capture results do not cover the complete requested fixture plan");
        // The walk is recursive and matches .png case-insensitively, so a leftover shot.PNG or a
        // PNG in a subdirectory makes the sets differ and fails the run.
        try (Stream<Path> files = Files.walk(directory)) {
            Set<Path> actual = new HashSet<>(files
                    .filter(Files::isRegularFile)
                    .filter(path -> path.toString().toLowerCase(Locale.ROOT).endsWith(".png"))
                    .toList());
            if (!actual.equals(expected)) throw invalid("Capture directory contains stale, extra or missing PNG artifacts");
        }
        return Set.copyOf(expected);
    }

    private static void verifyImage(Path artifact, JsonObject entry, JsonObject report) throws IOException {
        JsonObject environment = object(entry.get("actualEnvironment"));
        int width = integer(report, "viewportWidth", 1);
        int height = integer(report, "viewportHeight", 1);
        if (integer(environment, "viewportWidth", 1) != width
                || integer(environment, "viewportHeight", 1) != height
                || !string(environment, "locale").equals(string(report, "locale"))) {
            throw invalid("Capture actual viewport/locale differs from the requested environment");
        }
        String policy = string(environment, "guiScalePolicy");
        if (!Set.of("managed-design", "requested").contains(policy)) {
            throw invalid("Capture GUI scale policy is invalid");
        }
        // Under managed-design the actual scale must be exactly 1; under requested it must equal
        // the report's guiScale, and a guiScale of 0 accepts any positive finite scale.
        int scale = policy.equals("managed-design") ? 1 : integer(report, "guiScale", 0);
        JsonElement actualScale = environment.get("guiScale");
        if (actualScale == null || !actualScale.isJsonPrimitive() || !actualScale.getAsJsonPrimitive().isNumber()
                || !Double.isFinite(actualScale.getAsDouble()) || actualScale.getAsDouble() <= 0
                || (scale > 0 && actualScale.getAsDouble() != scale)) {
            throw invalid("Capture actual GUI scale differs from the requested environment");
        }
        JsonArray crop = array(report, "cropInsets");
        if (crop.size() != 4) throw invalid("Capture crop is missing");
        int[] insets = new int[4];
        // Each inset is wrapped so the integer check can be reused, limiting insets to whole
        // numbers from 0 to 16384.
        for (int index = 0; index < 4; index++) {
            JsonObject wrapper = new JsonObject();
            wrapper.add("inset", crop.get(index));
            insets[index] = integer(wrapper, "inset", 0);
        }
        try (InputStream input = Files.newInputStream(artifact)) {
            // The signature is checked before decoding, so a file that ImageIO could read in
            // another format is still rejected.
            if (!Arrays.equals(input.readNBytes(8), new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'})) {
                throw invalid("Capture artifact is not a PNG: " + artifact);
            }
        }
        // ImageIO.read returns null when no installed reader accepts the data.
        BufferedImage decoded = ImageIO.read(artifact.toFile());
        if (decoded == null) throw invalid("Capture artifact is not a readable PNG: " + artifact);
        try {
            // Indices 0 and 2 reduce the width, and 1 and 3 reduce the height: a 1920 by 1080
            // viewport with insets 10, 20, 30, 40 requires an image of 1880 by 1020.
            if (decoded.getWidth() != (long) width - insets[0] - insets[2]
                    || decoded.getHeight() != (long) height - insets[1] - insets[3]) {
                throw invalid("Capture PNG dimensions differ from its viewport and crop: " + artifact);
            }
        } finally {
            decoded.flush();
        }
    }

    /**
     * Accepts only integral numbers from minimum to 16384: 2.5 fails because its int value 2
     * differs from the double, and 0 fails where the minimum is 1.
     */
    private static int integer(JsonObject object, String name, int minimum) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() != value.getAsInt() || value.getAsInt() < minimum || value.getAsInt() > 16384) {
            throw invalid("Capture integer is invalid: " + name);
        }
        return value.getAsInt();
    }

    /**
     * Parse errors and a root that is not an object both become IllegalStateException naming the
     * file.
     */
    private static JsonObject read(Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw invalid("Capture result report is missing: " + file);
        try {
            return object(JsonParser.parseString(Files.readString(file)));
        } catch (JsonParseException | IllegalStateException error) {
            throw invalid("Invalid capture report " + file + ": " + error.getMessage());
        }
    }

    private static JsonObject object(JsonElement value) {
        if (value == null || !value.isJsonObject()) throw invalid("Capture report object is missing or malformed");
        return value.getAsJsonObject();
    }

    private static JsonArray array(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonArray()) throw invalid("Capture report array is missing: " + name);
        return value.getAsJsonArray();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || value.getAsString().isBlank()) {
            throw invalid("Capture report string is missing: " + name);
        }
        return value.getAsString();
    }

    /**
     * Absent values, JSON null and blank strings count as empty; any other value, including false
     * or an object, counts as present.
     */
    private static boolean nonblank(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && !value.isJsonNull()
                && (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                || !value.getAsString().isBlank());
    }

    /**
     * Only a JSON boolean true counts, so the string "true" or the number 1 gives false.
     */
    private static boolean truth(JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    private static IllegalStateException invalid(String reason) {
        return new IllegalStateException(reason);
    }
}

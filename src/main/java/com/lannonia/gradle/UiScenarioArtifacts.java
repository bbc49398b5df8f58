/*
 * Checks that a finished scenario run can supply baseline images. requireSuccessfulRun parses the
 * JSON report and requires the run, every scenario, every step and every assertion to report
 * boolean success. It then calls the plan and environment checks and matches each reported
 * checkpoint PNG against the files on disk. It returns one folder name per scenario, built by
 * folder; includes uses those names to filter relative image paths. All rejections are
 * IllegalStateException, and other runtime errors from malformed JSON are wrapped into one.
 */
package com.lannonia.gradle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

final class UiScenarioArtifacts {
    private UiScenarioArtifacts() {
    }

    /**
     * The report sits beside a checkpoints directory. Checks run in a fixed order: report flags,
     * per-scenario histories, plan, environment, then image files. The first failure throws, so a
     * returned set means every check passed.
     */
    static Set<String> requireSuccessfulRun(Path reportPath) throws IOException {
        if (!Files.isRegularFile(reportPath)) {
            throw new IllegalStateException("Scenario report does not exist. Run renderLibTestUi first: " + reportPath);
        }
        try {
            JsonObject report = JsonParser.parseString(Files.readString(reportPath)).getAsJsonObject();
            // The schema version must exist and equal 1, and completed must be the JSON boolean
            // true.
            if (report.get("schemaVersion") == null || report.get("schemaVersion").getAsInt() != 1 || !success(report, "completed")) {
                throw new IllegalStateException("Scenario run did not complete successfully: " + reportPath);
            }
            JsonArray scenarios = array(report, "scenarios");
            if (scenarios.isEmpty()) {
                throw new IllegalStateException("Scenario report contains no executed tests: " + reportPath);
            }
            for (JsonElement element : scenarios) {
                JsonObject scenario = element.getAsJsonObject();
                if (!success(scenario, "success")) {
                    throw new IllegalStateException("Scenario failed; its checkpoint images cannot be baselines: " + scenario.get("id"));
                }
                JsonArray assertions = array(scenario, "assertions");
                JsonArray steps = array(scenario, "steps");
                // An empty history is rejected even if flagged successful, so a scenario that
                // executed nothing cannot provide baselines.
                if (assertions.isEmpty() || steps.isEmpty()) {
                    throw new IllegalStateException("Scenario did not execute steps and assertions: " + scenario.get("id"));
                }
                for (JsonElement step : steps) {
                    if (!success(step.getAsJsonObject(), "success")) {
                        throw new IllegalStateException("Scenario contains a failed step: " + scenario.get("id"));
                    }
                }
                for (JsonElement assertion : assertions) {
                    if (!success(assertion.getAsJsonObject(), "success")) {
                        throw new IllegalStateException("Scenario contains a failed assertion: " + scenario.get("id"));
                    }
                }
            }
            UiScenarioPlan.requireComplete(report);
            UiScenarioEnvironment.require(report);
            // The path is made absolute first so getParent is not null when the report path is a
            // bare file name.
            reconcileCheckpoints(report, reportPath.toAbsolutePath().normalize().getParent().resolve("checkpoints"));
            Set<String> folders = new LinkedHashSet<>();
            for (JsonElement scenario : scenarios) {
                folders.add(folder(scenario.getAsJsonObject().get("id").getAsString()));
            }
            // The copy is unmodifiable and has no guaranteed iteration order. Repeated ids
            // collapse to one folder.
            return Set.copyOf(folders);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (RuntimeException malformed) {
            throw new IllegalStateException("Invalid scenario report: " + reportPath, malformed);
        }
    }

    /**
     * Each run of disallowed characters becomes one underscore, and the hex of id.hashCode() is
     * appended. For example, "a b" and "a/b" both clean to "a_b" but usually get different
     * suffixes. A negative hash prints as eight hex digits.
     */
    static String folder(String id) {
        String filename = id.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (filename.isBlank() || filename.equals(".") || filename.equals("..")) {
            filename = "checkpoint";
        }
        return filename + "_" + Integer.toHexString(id.hashCode());
    }

    /**
     * A null set admits every path. Otherwise the path needs at least two segments and a first
     * segment that is a known folder; a file directly under the root, such as "x.png", never
     * matches.
     */
    static boolean includes(Set<String> folders, Path relative) {
        return folders == null || relative.getNameCount() > 1 && folders.contains(relative.getName(0).toString());
    }

    /**
     * Builds the set of expected images from the report and requires it to equal the set of PNGs
     * found under root.
     */
    private static void reconcileCheckpoints(JsonObject report, Path root) throws IOException {
        Set<Path> expected = new HashSet<>();
        for (JsonElement scenario : array(report, "scenarios")) {
            JsonObject result = scenario.getAsJsonObject();
            Path ownFolder = root.resolve(folder(result.get("id").getAsString()));
            for (JsonElement value : array(result, "checkpoints")) {
                JsonObject checkpoint = value.getAsJsonObject();
                Path image = Path.of(checkpoint.get("file").getAsString());
                // Relative file values resolve against the report directory, which is root's
                // parent.
                image = (image.isAbsolute() ? image : root.getParent().resolve(image)).toAbsolutePath().normalize();
                // The image must lie directly in its own scenario folder and exist before
                // toRealPath runs, because toRealPath throws on missing files. The real-path check
                // rejects links that lead out of root, and expected.add rejects a file claimed
                // twice.
                if (!ownFolder.equals(image.getParent()) || !Files.isRegularFile(image)
                        || !image.toRealPath().startsWith(root.toRealPath()) || !expected.add(image)) {
                    throw new IllegalStateException("Missing, duplicate or outside checkpoint image: " + image);
                }
                try (InputStream input = Files.newInputStream(image)) {
                    // A file shorter than eight bytes yields a shorter array and fails the
                    // comparison.
                    if (!Arrays.equals(input.readNBytes(8), new byte[] {(byte) 0x89, 80, 78, 71, 13, 10, 26, 10})) {
                        throw new IllegalStateException("Unreadable checkpoint PNG: " + image);
                    }
                }
                BufferedImage decoded = ImageIO.read(image.toFile());
                if (decoded == null) {
                    throw new IllegalStateException("Unreadable checkpoint PNG: " + image);
                }
                try {
                    if (checkpoint.get("viewportWidth") == null || checkpoint.get("viewportHeight") == null
                            || decoded.getWidth() != checkpoint.get("viewportWidth").getAsInt()
                            || decoded.getHeight() != checkpoint.get("viewportHeight").getAsInt()) {
                        throw new IllegalStateException("Checkpoint dimensions differ from its report: " + image);
                    }
                } finally {
                    // flush releases the decoded image's resources even when the size check
                    // throws.
                    decoded.flush();
                }
            }
        }
        Set<Path> actual = new HashSet<>();
        // Every regular .png under root, at any depth, counts. A missing root gives an empty set,
        // which matches only a report with no checkpoints.
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile).filter(path -> path.toString().endsWith(".png"))
                        .map(path -> path.toAbsolutePath().normalize()).forEach(actual::add);
            }
        }
        // Extra unreported PNGs fail as surely as missing ones.
        if (!expected.equals(actual)) {
            throw new IllegalStateException("Scenario checkpoint files differ from the executed report inventory");
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || !value.isJsonArray()) {
            throw new IllegalStateException("Scenario report is missing the " + key + " array");
        }
        return value.getAsJsonArray();
    }

    private static boolean success(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Only a JSON boolean true passes; the string "true", the number 1 or a missing key all
        // count as failure.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean() && value.getAsBoolean();
    }
}

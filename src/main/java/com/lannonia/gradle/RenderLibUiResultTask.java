/*
 * Gradle task that checks the report written by a RenderLib UI client session, which runs outside
 * Gradle, against the JSON launch request that started it. verify picks the report by mode, parses
 * both files and matches the report to the request by ID, creation time and plugin version. It
 * then checks each result entry and its files: a PNG for a capture, and steps, assertions,
 * checkpoints and recordings for a scenario. Last, it compares the environment and the scope with
 * the request. Each failed check becomes a GradleException built by failure, and every artifact
 * path must stay inside the capture directory both by name and after links are resolved.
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
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(
        because = "Results are produced by an external client session and must be checked every run.")
public abstract class RenderLibUiResultTask extends DefaultTask {
    /**
     * Built from the project's object factory rather than declared abstract. It stays optional,
     * and when it is unset verify skips the scenario contract check.
     */
    private final RegularFileProperty scenarioContractFile =
            getProject().getObjects().fileProperty();

    @InputFile
    @Optional
    @PathSensitive(PathSensitivity.RELATIVE)
    public RegularFileProperty getScenarioContractFile() {
        return scenarioContractFile;
    }

    /**
     * Must be "capture" or "scenario". It must also equal the request's own "mode" string, or
     * verify fails.
     */
    @Input
    public abstract Property<String> getMode();

    /**
     * The launch request as a JSON object. It supplies the identity fields the report must echo
     * and the environment values the report must repeat.
     */
    @InputFile
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract RegularFileProperty getRequestFile();

    /**
     * Internal, so Gradle does not fingerprint it. It is the root that every artifact, manifest
     * and frame path must resolve inside.
     */
    @Internal
    public abstract DirectoryProperty getCaptureDirectory();

    public RenderLibUiResultTask() {
        // The verified session runs outside Gradle, so the task is never up to date.
        getOutputs().upToDateWhen(task -> false);
    }

    @TaskAction
    public void verify() throws IOException {
        String mode = getMode().get();
        if (!Set.of("capture", "scenario").contains(mode)) {
            throw new GradleException("UI result verification requires capture or scenario mode.");
        }
        // The normalized absolute form is what each startsWith containment check compares against,
        // so ".." segments cannot pass a lexical prefix test.
        Path directory = getCaptureDirectory().get().getAsFile().toPath()
                .toAbsolutePath().normalize();
        Path reportFile = directory.resolve("scenario".equals(mode)
                ? "scenario-report.json" : "capture-report.json");
        if (!Files.isRegularFile(reportFile)) {
            throw failure(reportFile, "the client did not produce a result report");
        }

        JsonObject request =
                objectFile(getRequestFile().get().getAsFile().toPath());
        JsonObject report = objectFile(reportFile);
        if (!mode.equals(string(request, "mode", reportFile))) {
            throw failure(reportFile, "request mode differs from the result verification task");
        }
        // Compared as a double, so 1 and 1.0 both pass, while a string "1" fails.
        require(report, "schemaVersion", 1, reportFile);
        // The request's createdAt is matched against the report's requestCreatedAt, so a report
        // left from an earlier launch with another ID or time is rejected.
        match(request, "requestId", report, "requestId", reportFile);
        match(request, "createdAt", report, "requestCreatedAt", reportFile);
        match(request, "pluginVersion", report, "pluginVersion", reportFile);
        // && binds tighter than ||, so this fails when "completed" is not boolean true or when
        // "error" is a non-blank string. For example, completed true with error "" or "  " passes.
        if (!successful(report)
                || optionalString(report, "error") != null
                && !optionalString(report, "error").isBlank()) {
            throw failure(reportFile, "client session did not complete successfully"
                    + error(report));
        }
        JsonArray results = array(report, "scenario".equals(mode)
                ? "scenarios" : "captures", reportFile);
        if (results.isEmpty()) {
            throw failure(reportFile, "the report contains no " + mode + " results");
        }
        // Collects every result ID to reject duplicates and later to confirm that a scenario
        // selector was honoured.
        Set<String> ids = new HashSet<>();
        for (JsonElement result : results) {
            if (!result.isJsonObject()) {
                throw failure(reportFile, "a result is not an object");
            }
            JsonObject entry = result.getAsJsonObject();
            String id = string(entry, "id", reportFile);
            if (!ids.add(id)) {
                throw failure(reportFile, "duplicate result ID: " + id);
            }
            if (!booleanTrue(entry.get("success"))
                    || optionalString(entry, "error") != null
                    && !optionalString(entry, "error").isBlank()) {
                throw failure(reportFile, id + " failed" + error(entry));
            }
            if ("scenario".equals(mode)) {
                verifyScenario(entry, request, directory, reportFile);
            } else {
                // A capture only needs its "file" to be a valid, non-empty PNG inside the output.
                // The returned dimensions are not compared here.
                image(artifact(entry, "file", directory, ".png", reportFile), reportFile);
            }
        }
        String selector = optionalString(request, "scenarioSelector");
        // With a selector set, the report must hold exactly one result with that ID. For example,
        // selector "a" with results a and b has size 2 and fails.
        if ("scenario".equals(mode) && selector != null
                && (results.size() != 1 || !ids.contains(selector))) {
            throw failure(reportFile, "the report does not contain exactly the selected scenario: "
                    + selector);
        }
        if ("scenario".equals(mode)) {
            // Any RuntimeException raised in this block is turned into a verification failure
            // carrying its message. That includes a missing or non-object requestedEnvironment,
            // which makes environment.get fail.
            try {
                UiScenarioArtifacts.requireSuccessfulRun(reportFile);
                if (getScenarioContractFile().isPresent()) {
                    UiScenarioContract.require(getScenarioContractFile()
                            .get().getAsFile().toPath(), reportFile);
                }
                JsonObject environment = report.getAsJsonObject("requestedEnvironment");
                for (String key : new String[]{
                        "viewportWidth",
                        "viewportHeight",
                        "guiScale",
                        "locale"
                }) {
                    // Uses JsonElement equality, so the string "2" and the number 2 differ. A key
                    // missing from the request fails even if the report also lacks it.
                    if (request.get(key) == null
                            || !request.get(key).equals(environment.get(key))) {
                        throw failure(reportFile,
                                "scenario environment differs from its launch request: " + key);
                    }
                }
            } catch (RuntimeException invalid) {
                throw failure(reportFile, invalid.getMessage());
            }
        } else {
            try {
                UiCaptureArtifacts.requireSuccessfulRun(reportFile);
                // Capture environment fields are read from the report's top level, not from a
                // nested object as in scenario mode.
                for (String key : new String[]{
                        "fixtureCategory",
                        "viewportWidth",
                        "viewportHeight",
                        "guiScale",
                        "locale",
                        "cropInsets"
                }) {
                    if (request.get(key) == null
                            || !request.get(key).equals(report.get(key))) {
                        throw failure(reportFile,
                                "capture environment differs from its launch request: " + key);
                    }
                }
                // An absent or blank classSelector means all fixtures. The report's allFixtures
                // must agree, and a specific selection must produce exactly one capture. For
                // example, "Foo" with allFixtures false and two captures fails.
                String selected = optionalString(request, "classSelector");
                boolean all = selected == null || selected.isBlank();
                if (all != report.get("allFixtures").getAsBoolean()
                        || (!all && results.size() != 1)) {
                    throw failure(reportFile,
                            "capture scope differs from its launch selection");
                }
            } catch (RuntimeException invalid) {
                throw failure(reportFile, invalid.getMessage());
            }
        }
        getLogger().lifecycle("Verified {} successful RenderLib {} results from {}.",
                results.size(), mode, reportFile);
    }

    /**
     * A scenario's label must equal its ID, and its steps and assertions must be non-empty with
     * every element reporting success. Checkpoints and videos may be empty, but each present
     * element is checked.
     */
    private static void verifyScenario(JsonObject entry, JsonObject request,
                                       Path directory, Path reportFile) throws IOException {
        String id = string(entry, "id", reportFile);
        String label = string(entry, "label", reportFile);
        // The value is discarded; the call only requires fixtureId to be a non-blank string.
        string(entry, "fixtureId", reportFile);
        if (!id.equals(label)) {
            throw failure(reportFile, "scenario ID differs from its registered label: " + id);
        }
        JsonArray steps = array(entry, "steps", reportFile);
        if (steps.isEmpty()) {
            throw failure(reportFile, id + " executed no scenario steps");
        }
        for (JsonElement step : steps) {
            if (!step.isJsonObject() || !booleanTrue(step.getAsJsonObject().get("success"))) {
                throw failure(reportFile, id + " contains a failed or malformed step");
            }
        }
        JsonArray assertions = array(entry, "assertions", reportFile);
        if (assertions.isEmpty()) {
            throw failure(reportFile, id + " contains no explicit assertions");
        }
        for (JsonElement assertion : assertions) {
            if (!assertion.isJsonObject()
                    || !booleanTrue(assertion.getAsJsonObject().get("success"))) {
                throw failure(reportFile, id + " contains a failed or malformed assertion");
            }
            string(assertion.getAsJsonObject(), "label", reportFile);
        }
        for (JsonElement checkpoint : array(entry, "checkpoints", reportFile)) {
            if (!checkpoint.isJsonObject()) {
                throw failure(reportFile, id + " contains a malformed checkpoint");
            }
            JsonObject image = checkpoint.getAsJsonObject();
            // Each checkpoint PNG's decoded size must equal the viewport size recorded on that
            // same checkpoint, and each side must be between 1 and 16384.
            int[] dimensions = image(artifact(image, "file", directory, ".png", reportFile),
                    reportFile);
            if (dimensions[0] != integer(image, "viewportWidth", 1, 16_384, reportFile)
                    || dimensions[1] != integer(image, "viewportHeight", 1, 16_384, reportFile)) {
                throw failure(reportFile, id + " checkpoint dimensions differ from its report");
            }
        }
        for (JsonElement recording : array(entry, "videos", reportFile)) {
            if (!recording.isJsonObject()) {
                throw failure(reportFile, id + " contains a malformed recording");
            }
            verifyVideo(recording.getAsJsonObject(), request, directory, reportFile);
        }
    }

    /**
     * Package-private. The manifest file must match the recording entry exactly, the MP4's
     * inspected metadata must match the entry, and the saved frames must match the declared count,
     * index order, size and total byte count.
     */
    static void verifyVideo(JsonObject video, JsonObject request,
                            Path directory, Path reportFile) throws IOException {
        if (!booleanTrue(video.get("success"))) {
            throw failure(reportFile, "a scenario recording failed" + error(video));
        }
        Path manifest = artifact(video, "manifest", directory, ".json", reportFile);
        // Whole-object JSON equality, so a manifest with one extra or changed key fails.
        if (!video.equals(objectFile(manifest))) {
            throw failure(reportFile, "recording manifest differs from the scenario result: "
                    + manifest);
        }
        Path movie = artifact(video, "video", directory, ".mp4", reportFile);
        UiRecordedVideo.Info info;
        try {
            // Only an IOException is reported as an unreadable recording here; other exceptions
            // leave this method unchanged.
            info = UiRecordedVideo.inspect(movie);
        } catch (IOException invalid) {
            throw failure(reportFile, "unreadable recording: " + movie + ": "
                    + invalid.getMessage());
        }
        // The request's videoMaxFrames (1 to 1800) becomes the upper bound for frameCount. For
        // example, with a cap of 300, a frameCount of 301 fails.
        int count = integer(video, "frameCount", 1,
                integer(request, "videoMaxFrames", 1, 1_800, reportFile), reportFile);
        int fps = integer(video, "fps", 1, 120, reportFile);
        // FPS and duration are doubles compared within 0.001. Width, height, frame count and codec
        // must match exactly.
        if (info.width() != integer(video, "width", 1, 16_384, reportFile)
                || info.height() != integer(video, "height", 1, 16_384, reportFile)
                || info.frameCount() != count
                || Math.abs(info.fps() - fps) > 0.001D
                || !info.codec().equals(string(video, "codec", reportFile))
                || Math.abs(info.durationSeconds() - duration(video, reportFile)) > 0.001D) {
            throw failure(reportFile, "recording metadata differs from its MP4: " + movie);
        }
        Path frameDirectory = Path.of(string(video, "framesDirectory", reportFile));
        frameDirectory = (frameDirectory.isAbsolute()
                ? frameDirectory : directory.resolve(frameDirectory))
                .toAbsolutePath().normalize();
        // The lexical prefix check runs first, and toRealPath then catches a symbolic link inside
        // the output that points outside it.
        if (!frameDirectory.startsWith(directory)
                || !Files.isDirectory(frameDirectory)
                || !frameDirectory.toRealPath().startsWith(directory.toRealPath())) {
            throw failure(reportFile,
                    "recording frame directory is missing or outside the output: "
                            + frameDirectory);
        }
        JsonArray frames = array(video, "frames", reportFile);
        if (frames.size() != count) {
            throw failure(reportFile, "recording frame inventory differs from its MP4: " + movie);
        }
        long bytes = 0L;
        // Frames must appear in index order. Frame 0 must come first and carry index 0, and each
        // index is bounded by 1799, one less than the 1800 frame ceiling.
        for (int index = 0; index < frames.size(); index++) {
            if (!frames.get(index).isJsonObject()) {
                throw failure(reportFile, "recording frame is malformed");
            }
            JsonObject frame = frames.get(index).getAsJsonObject();
            Path png = artifact(frame, "file", directory, ".png", reportFile);
            int[] dimensions = image(png, reportFile);
            // A frame must also lie under the verified frame directory. Its size is compared with
            // the recording's viewportWidth and viewportHeight, not with the MP4 width and height.
            if (!png.startsWith(frameDirectory)
                    || integer(frame, "index", 0, 1_799, reportFile) != index
                    || dimensions[0] != integer(video, "viewportWidth", 1, 16_384, reportFile)
                    || dimensions[1] != integer(video, "viewportHeight", 1, 16_384, reportFile)) {
                throw failure(reportFile, "recording frame dimensions, path or index differ "
                        + "from its report: " + png);
            }
            // Sums the on-disk size of each frame, which must equal the reported pngBytes.
            bytes += Files.size(png);
        }
        if (video.get("pngBytes") == null
                || bytes != video.get("pngBytes").getAsLong()) {
            throw failure(reportFile, "recording PNG byte count differs from the saved frames");
        }
    }

    // Resolves an artifact path and requires a non-empty file with the suffix inside the output.
    private static Path artifact(JsonObject object, String key, Path directory,
                                 String suffix, Path reportFile) throws IOException {
        // A relative path is resolved against the capture directory. An absolute path is accepted
        // only if it still falls inside it.
        Path file = Path.of(string(object, key, reportFile));
        file = (file.isAbsolute() ? file : directory.resolve(file))
                .toAbsolutePath().normalize();
        // The suffix test lowercases the file name, so "shot.PNG" passes as ".png". A zero-byte
        // file fails even if everything else holds.
        if (!file.startsWith(directory) || !Files.isRegularFile(file)
                || Files.size(file) == 0L
                || !file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(suffix)
                || !file.toRealPath().startsWith(directory.toRealPath())) {
            throw failure(reportFile,
                    "missing or invalid artifact inside the session output: " + file);
        }
        return file;
    }

    /**
     * Checking the signature before decoding means another image format that ImageIO could read is
     * still rejected. The method returns {width, height}.
     */
    private static int[] image(Path file, Path reportFile) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            // PNG file signature
            if (!Arrays.equals(input.readNBytes(8),
                    new byte[]{-119, 80, 78, 71, 13, 10, 26, 10})) {
                throw failure(reportFile, "unreadable PNG signature: " + file);
            }
        }
        BufferedImage decoded = ImageIO.read(file.toFile());
        if (decoded == null) {
            throw failure(reportFile, "unreadable PNG: " + file);
        }
        try {
            return new int[]{decoded.getWidth(), decoded.getHeight()};
        } finally {
            // Releases the decoded image's resources once its size has been read, since only the
            // dimensions are needed.
            decoded.flush();
        }
    }

    /**
     * The duration must be a JSON number that is finite and strictly positive, so 0 fails.
     */
    private static double duration(JsonObject video, Path reportFile) {
        var value = video.get("durationSeconds");
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw failure(reportFile, "missing recording duration");
        }
        double duration = value.getAsDouble();
        if (!Double.isFinite(duration) || duration <= 0D) {
            throw failure(reportFile, "invalid recording duration");
        }
        return duration;
    }

    private static int integer(JsonObject object, String key, int min, int max,
                               Path reportFile) {
        var value = object.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()) {
            throw failure(reportFile, "missing integer: " + key);
        }
        // getAsInt drops any fraction, so comparing it with getAsDouble rejects non-integers. For
        // example, 12.5 yields 12, 12.5 != 12, and the check fails.
        int number = value.getAsInt();
        if (number < min || number > max || value.getAsDouble() != number) {
            throw failure(reportFile, "invalid integer: " + key);
        }
        return number;
    }

    /**
     * Parse errors are reported with the parsed file itself as the "Report" path, whether it is
     * the request, the report or a manifest.
     */
    private static JsonObject objectFile(Path file) throws IOException {
        try {
            JsonElement value = JsonParser.parseString(Files.readString(file));
            if (!value.isJsonObject()) {
                throw failure(file, "expected a JSON object");
            }
            return value.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException invalid) {
            throw failure(file, "invalid JSON: " + invalid.getMessage());
        }
    }

    private static void match(JsonObject request, String requestKey,
                              JsonObject report, String reportKey, Path reportFile) {
        // Both sides must be non-blank strings, so a missing key on either side fails before the
        // comparison.
        String expected = string(request, requestKey, reportFile);
        if (!expected.equals(string(report, reportKey, reportFile))) {
            throw failure(reportFile, reportKey + " belongs to another launch; expected "
                    + expected);
        }
    }

    private static void require(JsonObject report, String key, int expected,
                                Path reportFile) {
        var value = report.get(key);
        if (value == null || !value.isJsonPrimitive()
                || !value.getAsJsonPrimitive().isNumber()
                || value.getAsDouble() != expected) {
            throw failure(reportFile, "unsupported or missing " + key);
        }
    }

    private static String string(JsonObject object, String key, Path reportFile) {
        String value = optionalString(object, key);
        if (value == null || value.isBlank()) {
            throw failure(reportFile, "missing or blank string: " + key);
        }
        return value;
    }

    /**
     * Returns null for a missing key and for any non-string value, so a number or boolean counts
     * as absent and string() rejects it.
     */
    private static String optionalString(JsonObject object, String key) {
        var value = object.get(key);
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isString()
                ? value.getAsString() : null;
    }

    private static JsonArray array(JsonObject object, String key, Path reportFile) {
        var value = object.get(key);
        if (value == null || !value.isJsonArray()) {
            throw failure(reportFile, "missing result array: " + key);
        }
        return value.getAsJsonArray();
    }

    /**
     * Only a literal JSON boolean true counts; the string "true" does not.
     */
    private static boolean successful(JsonObject report) {
        return booleanTrue(report.get("completed"));
    }

    private static boolean booleanTrue(JsonElement value) {
        return value != null && value.isJsonPrimitive()
                && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    private static String error(JsonObject object) {
        String error = optionalString(object, "error");
        // Messages are capped at 1000 characters and prefixed with ": ", or left empty when there
        // is no string error.
        return error == null ? "" : ": " + error.substring(0, Math.min(1_000, error.length()));
    }

    /**
     * Returns rather than throws, so each caller writes "throw failure(...)" and control flow
     * stays visible at the call site.
     */
    private static GradleException failure(Path file, String reason) {
        return new GradleException(
                "RenderLib UI client verification failed: " + reason + ". Report: " + file);
    }
}

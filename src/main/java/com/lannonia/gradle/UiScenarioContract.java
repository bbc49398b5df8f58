/*
 * Checks a scenario report against an authored manifest. It first validates the whole manifest:
 * ranges, unique ids, labels, ordered checkpoints and ignore-region budgets. Only then does it
 * read the report and the launch-request.json beside it. Request and report must describe the same
 * launch, the authored environment and the same scenario set. Each scenario's fixture, counts,
 * actual environment, checkpoint paths and recordings are then compared by position. The resulting
 * Selection carries the manifest hash and the ignore regions, and the two baseline metadata
 * methods use it to guard a baseline directory.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Checks a scenario run against an independently authored manifest. The launch
 * request must agree with the manifest; it does not define the suite itself.
 */
final class UiScenarioContract {
    /**
     * Lives at the root of a baseline directory. As a .json file it is outside the PNG inventory
     * that requireBaselineMetadata compares.
     */
    static final String BASELINE_METADATA = "scenario-contract.json";

    private UiScenarioContract() {}

    /**
     * Specific contract failures keep their message. Other runtime errors from wrong JSON types,
     * such as getAsJsonObject on an array, become one malformed failure. IOException propagates
     * unchanged.
     */
    static Selection require(Path manifest, Path reportFile) throws IOException {
        try {
            return requireValid(manifest, reportFile);
        } catch (IllegalStateException failure) {
            throw failure;
        } catch (RuntimeException malformed) {
            throw new IllegalStateException("Independent scenario contract or report is malformed", malformed);
        }
    }

    private static Selection requireValid(Path manifest, Path reportFile) throws IOException {
        JsonObject contract = read(manifest);
        // Minimum and maximum are both 1, so any other schema version is already rejected by
        // integer.
        if (integer(contract, "schemaVersion", 1, 1) != 1) {
            throw invalid("unsupported manifest schema");
        }
        String contractId = string(contract, "id");
        JsonObject environment = object(contract, "environment");
        int width = integer(environment, "viewportWidth", 1, 16384);
        int height = integer(environment, "viewportHeight", 1, 16384);
        // guiScale and locale are read only to validate them; their exact values are compared
        // later with the request.
        integer(environment, "guiScale", 1, 16);
        string(environment, "locale");
        Map<String, JsonObject> authored = new LinkedHashMap<>();
        for (JsonElement value : array(contract, "scenarios")) {
            JsonObject scenario = value.getAsJsonObject();
            String id = string(scenario, "id");
            string(scenario, "fixtureId");
            integer(scenario, "stepCount", 1, 1_000);
            integer(scenario, "assertionCount", 1, 1_000);
            // Coordinates must be DESIGN or GUI, and the policy must be managed-design or
            // requested.
            if (!Set.of("DESIGN", "GUI").contains(string(scenario, "coordinates"))
                    || !Set.of("managed-design", "requested").contains(string(scenario, "guiScalePolicy"))) {
                throw invalid("unsupported coordinates or GUI scale policy: " + id);
            }
            integer(scenario, "actualGuiScale", 1, 16);
            validateCheckpoints(scenario, width, height);
            Set<String> videos = new LinkedHashSet<>();
            for (JsonElement item : array(scenario, "videos")) {
                JsonObject video = item.getAsJsonObject();
                if (!videos.add(string(video, "label"))) {
                    throw invalid("duplicate authored video label: " + id);
                }
                integer(video, "fps", 1, 120);
            }
            // put returns the previous mapping, so a repeated id is caught. The map keeps manifest
            // order.
            if (authored.put(id, scenario) != null) {
                throw invalid("duplicate authored scenario: " + id);
            }
        }
        if (authored.isEmpty()) {
            throw invalid("manifest contains no scenarios");
        }
        JsonObject report = read(reportFile);
        // Made absolute so getParent is not null. The launch request must sit in the same
        // directory as the report.
        Path directory = reportFile.toAbsolutePath().normalize().getParent();
        JsonObject request = read(directory.resolve("launch-request.json"));
        // Each pair maps a request key to its report key; both must be non-blank strings and
        // equal, in any iteration order.
        for (Map.Entry<String, String> entry : Map.of("requestId", "requestId", "createdAt", "requestCreatedAt",
                "pluginVersion", "pluginVersion").entrySet()) {
            if (!string(request, entry.getKey()).equals(string(report, entry.getValue()))) {
                throw invalid("report belongs to another archived launch: " + entry.getValue());
            }
        }
        if (!"scenario".equals(string(request, "mode"))) {
            throw invalid("archived launch is not a scenario request");
        }
        // Each value must be equal as JSON in three places: the manifest, the request and the
        // report's requestedEnvironment. The manifest members are known to exist because they were
        // validated above.
        for (String key : List.of("viewportWidth", "viewportHeight", "guiScale", "locale")) {
            if (!environment.get(key).equals(request.get(key))
                    || !environment.get(key).equals(object(report, "requestedEnvironment").get(key))) {
                throw invalid("requested environment differs from authored contract: " + key);
            }
        }
        JsonElement selected = request.get("scenarioSelector");
        // A missing or JSON-null selector means the complete suite; otherwise exactly one authored
        // scenario is expected.
        String selector = selected == null || selected.isJsonNull() ? null : selected.getAsString();
        Map<String, JsonObject> expected = new LinkedHashMap<>(authored);
        if (selector != null) {
            if (!expected.containsKey(selector)) {
                throw invalid("selected scenario is absent from the independent manifest: " + selector);
            }
            // Narrows the copy to the selected id, leaving the authored map intact.
            expected.keySet().retainAll(Set.of(selector));
        }
        // keyed rejects duplicate runtime ids. The following comparison uses key sets, so order in
        // the report does not matter.
        Map<String, JsonObject> plan = keyed(array(report, "plan"));
        Map<String, JsonObject> results = keyed(array(report, "scenarios"));
        if (!expected.keySet().equals(plan.keySet()) || !expected.keySet().equals(results.keySet())) {
            throw invalid("scenario inventory differs from independent manifest; expected "
                    + expected.keySet() + ", plan " + plan.keySet() + ", results " + results.keySet());
        }
        // Gathers ignore regions keyed by "folder/NNN_label.png", the same form the baseline
        // inventory check builds.
        Map<String, List<IgnoreRegion>> ignored = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : expected.entrySet()) {
            verifyScenario(entry.getValue(), plan.get(entry.getKey()), results.get(entry.getKey()),
                    request, directory, reportFile, ignored);
        }
        requireVideoInventory(directory, results);
        // The hash covers the raw manifest bytes, so even a whitespace edit changes it.
        // completeSuite is true only when no selector was given.
        return new Selection(contractId, sha256(Files.readAllBytes(manifest)), environment.deepCopy(),
                string(request, "requestId"), selector == null, Map.copyOf(ignored));
    }

    private static void verifyScenario(JsonObject authored, JsonObject plan, JsonObject result,
                                       JsonObject request, Path directory,
                                       Path reportFile,
                                       Map<String, List<IgnoreRegion>> ignored) throws IOException {
        String id = string(authored, "id");
        // The fixture id must agree in the manifest, the plan and the result.
        if (!string(authored, "fixtureId").equals(string(plan, "fixtureId"))
                || !string(authored, "fixtureId").equals(string(result, "fixtureId"))) {
            throw invalid("scenario targets a different fixture: " + id);
        }
        // The three arrays are read in parallel. Index 0 compares stepCount with the plan's
        // expectedStepCount and the size of the steps history; index 1 does the same for
        // assertions.
        String[] authoredCounts = {"stepCount", "assertionCount"};
        String[] runtimeCounts = {"expectedStepCount", "expectedAssertionCount"};
        String[] histories = {"steps", "assertions"};
        for (int index = 0; index < authoredCounts.length; index++) {
            int count = integer(authored, authoredCounts[index], 1, 1_000);
            if (integer(plan, runtimeCounts[index], 1, 1_000) != count
                    || array(result, histories[index]).size() != count) {
                throw invalid("authored " + histories[index] + " count changed: " + id);
            }
        }
        JsonObject actual = object(result, "actualEnvironment");
        if (!string(authored, "coordinates").equals(string(actual, "coordinates"))
                || !string(authored, "guiScalePolicy").equals(string(actual, "guiScalePolicy"))
                || actual.get("guiScale").getAsDouble() != integer(authored, "actualGuiScale", 1, 16)) {
            throw invalid("actual coordinate/scale policy differs from independent manifest: " + id);
        }
        JsonArray checkpoints = array(authored, "checkpoints");
        if (integer(plan, "expectedCheckpointCount", 0, 1_000) != checkpoints.size()
                || array(result, "checkpoints").size() != checkpoints.size()) {
            throw invalid("authored checkpoint inventory changed: " + id);
        }
        // Checkpoints are paired by position, so reordering them in the report fails the label
        // comparison.
        for (int index = 0; index < checkpoints.size(); index++) {
            JsonObject checkpoint = checkpoints.get(index).getAsJsonObject();
            JsonObject captured = array(result, "checkpoints").get(index).getAsJsonObject();
            String label = string(checkpoint, "label");
            int step = integer(checkpoint, "stepIndex", 0, 999);
            // The index is in range because validateCheckpoints capped stepIndex at stepCount
            // minus 1 and the steps history was just checked to have exactly stepCount entries.
            JsonObject action = array(result, "steps").get(step).getAsJsonObject();
            // For example, stepIndex 3 with label "Main menu" gives "003_Main_menu.png". Indexes
            // up to 999 keep the width at three digits.
            String filename = String.format(Locale.ROOT, "%03d_%s.png", step, filename(label));
            Path expected = directory.resolve("checkpoints").resolve(UiScenarioArtifacts.folder(id)).resolve(filename);
            if (!label.equals(string(captured, "label"))
                    || !"CHECKPOINT".equals(string(action, "action"))
                    || !label.equals(string(action, "label"))
                    || !expected.equals(artifact(captured, "file", directory))) {
                throw invalid("checkpoint label, step or file changed: " + id + "/" + label);
            }
            // Keys use a forward slash to match the relativized, separator-normalised paths in
            // requireBaselineMetadata.
            ignored.put(UiScenarioArtifacts.folder(id) + "/" + filename, regions(checkpoint));
        }
        JsonArray videos = array(authored, "videos");
        if (integer(plan, "expectedVideoCount", 0, 1_000) != videos.size()
                || array(result, "videos").size() != videos.size()) {
            throw invalid("authored video inventory changed: " + id);
        }
        for (int index = 0; index < videos.size(); index++) {
            JsonObject video = videos.get(index).getAsJsonObject();
            JsonObject captured = array(result, "videos").get(index).getAsJsonObject();
            String label = string(video, "label");
            // For example, folder "intro_1a2b" and label "open" give "intro_1a2b_open". The
            // recording is expected at videos/intro_1a2b_open/intro_1a2b_open.mp4.
            String name = videoFilename(UiScenarioArtifacts.folder(id) + "_" + label);
            Path expected = directory.resolve("videos").resolve(name).resolve(name + ".mp4");
            // The recorded viewport is compared as JSON with the request, and fps must match the
            // authored rate.
            if (!expected.equals(artifact(captured, "video", directory))
                    || integer(captured, "fps", 1, 120) != integer(video, "fps", 1, 120)
                    || !captured.get("viewportWidth").equals(request.get("viewportWidth"))
                    || !captured.get("viewportHeight").equals(request.get("viewportHeight"))) {
                throw invalid("video label, filename or frame rate changed: " + id + "/" + label);
            }
            RenderLibUiResultTask.verifyVideo(captured, request, directory, reportFile);
        }
    }

    private static void validateCheckpoints(JsonObject scenario, int width, int height) {
        Set<String> labels = new LinkedHashSet<>();
        // Starting at -1 lets the first checkpoint use step 0. Steps must strictly increase, so
        // each step holds at most one checkpoint.
        int previousStep = -1;
        for (JsonElement value : array(scenario, "checkpoints")) {
            JsonObject checkpoint = value.getAsJsonObject();
            int step = integer(checkpoint, "stepIndex", 0, integer(scenario, "stepCount", 1, 1_000) - 1);
            if (!labels.add(string(checkpoint, "label")) || step <= previousStep) {
                throw invalid("duplicate or unordered authored checkpoint");
            }
            previousStep = step;
            long ignoredPixels = 0;
            for (IgnoreRegion region : regions(checkpoint)) {
                // With a 1920-pixel width, a region at x 1900 with width 30 reaches 1930 and is
                // rejected.
                if ((long) region.x + region.width > width || (long) region.y + region.height > height) {
                    throw invalid("ignored rectangle is outside the requested framebuffer");
                }
                // Areas are summed in long, and overlapping regions are counted once per
                // rectangle.
                ignoredPixels += (long) region.width * region.height;
            }
            // The budget is a fifth of the framebuffer, rounded down. For 1920 by 1080 that is
            // 2,073,600 / 5 = 414,720 ignored pixels.
            if (ignoredPixels > ((long) width * height) / 5L) {
                throw invalid("ignored rectangles exceed the 20% framebuffer admission budget");
            }
        }
    }

    private static List<IgnoreRegion> regions(JsonObject checkpoint) {
        List<IgnoreRegion> result = new ArrayList<>();
        JsonElement values = checkpoint.get("ignoreRegions");
        // An absent key means no ignored rectangles.
        if (values == null) {
            return List.of();
        }
        if (values.getAsJsonArray().size() > 32) {
            throw invalid("a checkpoint permits at most 32 authored ignored rectangles");
        }
        for (JsonElement value : values.getAsJsonArray()) {
            JsonObject region = value.getAsJsonObject();
            // Origins range from 0 to 16,383 and sizes from 1 to 16,384. Each region needs a
            // non-blank reason.
            result.add(new IgnoreRegion(integer(region, "x", 0, 16_383), integer(region, "y", 0, 16_383),
                    integer(region, "width", 1, 16_384), integer(region, "height", 1, 16_384),
                    string(region, "reason")));
        }
        // Returns an unmodifiable list.
        return List.copyOf(result);
    }

    private static void requireVideoInventory(Path directory, Map<String, JsonObject> results)
            throws IOException {
        // Collects every manifest, video and frame path across all scenarios. A path claimed
        // twice, even by different scenarios, fails.
        Set<Path> expected = new LinkedHashSet<>();
        for (JsonObject result : results.values()) {
            for (JsonElement value : array(result, "videos")) {
                JsonObject video = value.getAsJsonObject();
                for (String key : List.of("manifest", "video")) {
                    if (!expected.add(artifact(video, key, directory))) {
                        throw invalid("recordings reuse an artifact path");
                    }
                }
                for (JsonElement frame : array(video, "frames")) {
                    if (!expected.add(artifact(frame.getAsJsonObject(), "file", directory))) {
                        throw invalid("recordings reuse a frame path");
                    }
                }
            }
        }
        Set<Path> actual = new LinkedHashSet<>();
        Path videos = directory.resolve("videos");
        if (Files.isDirectory(videos)) {
            try (Stream<Path> files = Files.walk(videos)) {
                // Every regular file under videos counts, whatever its extension. A missing
                // directory gives an empty set.
                files.filter(Files::isRegularFile).map(file -> file.toAbsolutePath().normalize()).forEach(actual::add);
            }
        }
        // Equality means no reported file is missing and no unreported file is present.
        if (!expected.equals(actual)) {
            throw invalid("recording artifact inventory contains missing or unreported files");
        }
    }

    /** Checks the review metadata stored in a baseline directory. */
    static void requireBaselineMetadata(Path directory, Selection selection, boolean accepting)
            throws IOException {
        Path metadata = directory.resolve(BASELINE_METADATA);
        if (!Files.isRegularFile(metadata)) {
            // Missing metadata is allowed only while accepting into a directory that does not
            // exist yet or holds no PNGs.
            if (accepting && (!Files.isDirectory(directory) || pngs(directory).isEmpty())) {
                return;
            }
            throw invalid("baseline environment metadata is missing; review and explicitly accept this "
                    + "contract into a separate baseline directory: " + metadata);
        }
        JsonObject value = read(metadata);
        // Contract id and environment must match whether or not the caller is accepting.
        if (integer(value, "schemaVersion", 1, 1) != 1
                || !selection.id.equals(string(value, "contractId"))
                || !selection.environment.equals(object(value, "environment"))) {
            throw invalid("baseline contract/environment differs; preserve these goldens in their own "
                    + "environment");
        }
        // A changed manifest hash is tolerated only when accepting a complete-suite run; a
        // single-scenario selection can never accept a new contract.
        if (!selection.sha256.equals(string(value, "contractSha256")) && (!accepting || !selection.completeSuite)) {
            throw invalid("baseline contract changed; review a complete run before explicitly accepting "
                    + "the new contract");
        }
        string(value, "reviewedRequestId");
        // A malformed timestamp throws DateTimeParseException, which this method does not convert.
        Instant.parse(string(value, "acceptedAt"));
        // The inventory check runs only when verifying against a complete suite. For example, a
        // baseline PNG "intro_1a2b/003_Main_menu.png" must match a checkpoint key exactly, and
        // every checkpoint needs its PNG.
        if (!accepting && selection.completeSuite) {
            Set<String> images = new LinkedHashSet<>();
            for (Path image : pngs(directory)) {
                // Backslashes are replaced so keys match the forward-slash form on every platform.
                images.add(directory.relativize(image).toString().replace('\\', '/'));
            }
            if (!images.equals(selection.ignoredRegions.keySet())) {
                throw invalid("complete baseline PNG inventory differs from the independent checkpoint manifest");
            }
        }
    }

    /**
     * Records what requireBaselineMetadata later reads. Files.writeString replaces any existing
     * metadata file, and acceptedAt is the current instant in ISO-8601 form.
     */
    static void writeBaselineMetadata(Path directory, Selection selection) throws IOException {
        Files.createDirectories(directory);
        JsonObject value = new JsonObject();
        value.addProperty("schemaVersion", 1);
        value.addProperty("contractId", selection.id);
        value.addProperty("contractSha256", selection.sha256);
        value.add("environment", selection.environment);
        value.addProperty("reviewedRequestId", selection.requestId);
        value.addProperty("acceptedAt", Instant.now().toString());
        Files.writeString(directory.resolve(BASELINE_METADATA), new GsonBuilder().setPrettyPrinting()
                .create().toJson(value));
    }

    /**
     * Walks recursively, so nested images count. The .png suffix match is case-sensitive.
     */
    private static List<Path> pngs(Path directory) throws IOException {
        try (Stream<Path> files = Files.walk(directory)) {
            return files.filter(Files::isRegularFile).filter(file -> file.toString().endsWith(".png")).toList();
        }
    }

    /**
     * Maps runtime entries by id in report order and rejects a repeated id.
     */
    private static Map<String, JsonObject> keyed(JsonArray entries) {
        Map<String, JsonObject> result = new LinkedHashMap<>();
        for (JsonElement value : entries) {
            JsonObject entry = value.getAsJsonObject();
            String id = string(entry, "id");
            if (result.put(id, entry) != null) {
                throw invalid("duplicate runtime scenario: " + id);
            }
        }
        return result;
    }

    private static Path artifact(JsonObject value, String key, Path directory) {
        Path file = Path.of(string(value, key));
        // Relative values resolve against the report directory. normalize removes "..", so
        // "checkpoints/../x.png" compares as "x.png".
        return (file.isAbsolute() ? file : directory.resolve(file)).toAbsolutePath().normalize();
    }

    private static String filename(String label) {
        // Each run of disallowed characters becomes one underscore; for example "Main menu!" gives
        // "Main_menu_". Only an empty result, "." or ".." falls back to "checkpoint".
        String value = label.replaceAll("[^A-Za-z0-9._-]+", "_");
        return value.isBlank() || value.equals(".") || value.equals("..") ? "checkpoint" : value;
    }

    /**
     * The name is cleaned, cut to 100 characters, and stripped of leading and trailing dots. If
     * the part before the first dot is a name Windows reserves for a device, the name is prefixed.
     * For example "nul.x" has base "NUL" and becomes "recording_nul.x".
     */
    private static String videoFilename(String label) {
        String value = label.replaceAll("[^A-Za-z0-9._-]+", "_");
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        value = value.replaceAll("^[.]+|[.]+$", "");
        String base = value.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
        return base.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]") ? "recording_" + value : value;
    }

    private static JsonObject read(Path file) throws IOException {
        // Files over 8 MiB (8,388,608 bytes) are refused before reading. A top-level value that is
        // not an object makes getAsJsonObject throw.
        if (!Files.isRegularFile(file) || Files.size(file) > 8L * 1024L * 1024L) {
            throw invalid("JSON input is missing or exceeds 8 MiB: " + file);
        }
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static JsonObject object(JsonObject value, String key) {
        JsonElement member = value.get(key);
        if (member == null || !member.isJsonObject()) {
            throw invalid("missing object: " + key);
        }
        return member.getAsJsonObject();
    }

    private static JsonArray array(JsonObject value, String key) {
        JsonElement member = value.get(key);
        if (member == null || !member.isJsonArray()) {
            throw invalid("missing inventory: " + key);
        }
        return member.getAsJsonArray();
    }

    private static String string(JsonObject value, String key) {
        JsonElement member = value.get(key);
        // Blank strings are rejected like missing ones.
        if (member == null || !member.isJsonPrimitive() || !member.getAsJsonPrimitive().isString()
                || member.getAsString().isBlank()) {
            throw invalid("missing string: " + key);
        }
        return member.getAsString();
    }

    private static int integer(JsonObject value, String key, int min, int max) {
        JsonElement member = value.get(key);
        if (member == null || !member.isJsonPrimitive() || !member.getAsJsonPrimitive().isNumber()) {
            throw invalid("missing integer: " + key);
        }
        double number = member.getAsDouble();
        // The cast test rejects fractions such as 2.5 and values outside the int range, because
        // the cast saturates; 3e9 becomes Integer.MAX_VALUE and fails. A value of 2.0 is accepted
        // as 2.
        if (number != (int) number || number < min || number > max) {
            throw invalid("invalid integer: " + key);
        }
        return (int) number;
    }

    private static String sha256(byte[] bytes) {
        try {
            // Yields 64 lowercase hex characters. Every Java platform must provide SHA-256, so the
            // checked exception is treated as impossible.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static IllegalStateException invalid(String message) {
        return new IllegalStateException("Independent scenario contract failed: " + message);
    }

    /**
     * ignoredRegions holds one entry per verified checkpoint, keyed "folder/NNN_label.png".
     * completeSuite is true only when the launch named no single scenario.
     */
    record Selection(String id, String sha256, JsonObject environment, String requestId,
                     boolean completeSuite, Map<String, List<IgnoreRegion>> ignoredRegions) {}

    /** Rectangle in framebuffer pixels; a checkpoint allows at most 32 of them. */
    record IgnoreRegion(int x, int y, int width, int height, String reason) {
        boolean contains(int pointX, int pointY) {
            // Bounds are half-open: a region with x 10 and width 5 contains columns 10 through 14
            // but not 15.
            return pointX >= x && pointY >= y && pointX < x + width && pointY < y + height;
        }
    }
}

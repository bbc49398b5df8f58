/*
 * Stand-in for the Minecraft client with RenderLib's in-client UI test kit (see README.md,
 * "Stand-ins"). It renders no game: it reads the launch request named by the system property
 * renderlib.ui.request and the fixture index it names, and writes into the request's
 * captureDirectory what the plugin's result checks read. Every image is filled with the request's
 * background colour (#AARRGGBB). In the game a provider's scenario script starts and stops
 * recordings; here the system property renderlib.standin.videos (comma-separated
 * "scenario label=video label" pairs, set on runClient) names the scenarios that record one video
 * while they wait their settle frames, encoded by the request's ffmpegExecutable.
 */
package com.lannonia.stubs;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class MinecraftClientStandIn {
    private record Entry(String id, boolean usable) {
    }

    private MinecraftClientStandIn() {
    }

    public static void main(String[] args) throws IOException {
        JsonObject request = read(Path.of(System.getProperty("renderlib.ui.request")));
        JsonObject index = read(Path.of(request.get("indexFile").getAsString()));
        Map<String, Entry> catalog = catalog(index, request.get("fixtureCategory").getAsString());
        String selector = text(request, "classSelector");
        switch (request.get("mode").getAsString()) {
            // Interactive mode prints the chosen id or the catalog and then returns, where the
            // game would open a window and keep running.
            case "interactive" -> {
                if (selector != null) {
                    System.out.println("RenderLib UI test: opening " + require(catalog, selector).id());
                } else {
                    System.out.println("RenderLib UI test catalog (" + request.get("fixtureCategory").getAsString() + "):");
                    catalog.values().forEach(entry -> System.out.println("  " + entry.id() + (entry.usable() ? "" : " [disabled]")));
                }
            }
            case "capture" -> capture(request, catalog, selector);
            case "scenario" -> scenario(request, index);
            default -> throw new IllegalArgumentException("Unknown mode " + request.get("mode"));
        }
    }

    /** hud: fixtures whose id starts with managed-hud: or immediate-hud:; gui: views and every other fixture; all: both. */
    private static Map<String, Entry> catalog(JsonObject index, String category) {
        Map<String, Entry> catalog = new LinkedHashMap<>();
        for (JsonElement value : index.getAsJsonArray("fixtures")) {
            JsonObject fixture = value.getAsJsonObject();
            String id = fixture.get("id").getAsString();
            boolean hud = id.startsWith("managed-hud:") || id.startsWith("immediate-hud:");
            if ("all".equals(category) || "hud".equals(category) == hud) {
                catalog.put(id, new Entry(id, fixture.get("usable").getAsBoolean()));
            }
        }
        if (!"hud".equals(category)) {
            for (JsonElement value : index.getAsJsonArray("views")) {
                JsonObject view = value.getAsJsonObject();
                catalog.putIfAbsent(view.get("className").getAsString(), new Entry(view.get("className").getAsString(),
                        view.get("publicType").getAsBoolean() && view.get("publicNoArgConstructor").getAsBoolean()));
            }
        }
        return catalog;
    }

    private static void capture(JsonObject request, Map<String, Entry> catalog, String selector) throws IOException {
        Path directory = Path.of(request.get("captureDirectory").getAsString());
        JsonArray crop = request.getAsJsonArray("cropInsets");
        int width = request.get("viewportWidth").getAsInt() - crop.get(0).getAsInt() - crop.get(2).getAsInt();
        int height = request.get("viewportHeight").getAsInt() - crop.get(1).getAsInt() - crop.get(3).getAsInt();
        List<Entry> usable = catalog.values().stream().filter(Entry::usable).toList();
        List<Entry> planned = selector == null ? usable : List.of(require(catalog, selector));
        JsonArray plan = new JsonArray();
        JsonArray captures = new JsonArray();
        for (Entry entry : planned) {
            if (!entry.usable()) throw new IllegalStateException(entry.id() + " needs a fixture provider");
            // Numbered by the place among all usable entries, so a partial run keeps a full run's names.
            String file = String.format(Locale.ROOT, "%03d_%s.png", usable.indexOf(entry) + 1, sanitize(entry.id()));
            image(request, width, height, directory.resolve(file));
            JsonObject item = new JsonObject();
            item.addProperty("id", entry.id());
            item.addProperty("file", file);
            item.addProperty("usable", true);
            plan.add(item);
            JsonObject result = new JsonObject();
            result.addProperty("id", entry.id());
            result.addProperty("file", file);
            result.addProperty("success", true);
            JsonObject environment = environment(request);
            environment.add("viewportWidth", request.get("viewportWidth"));
            environment.add("viewportHeight", request.get("viewportHeight"));
            environment.add("locale", request.get("locale"));
            result.add("actualEnvironment", environment);
            captures.add(result);
        }
        JsonObject report = header(request);
        report.add("fixtureCategory", request.get("fixtureCategory"));
        report.addProperty("allFixtures", selector == null);
        report.add("providerFailures", new JsonArray());
        for (String key : List.of("viewportWidth", "viewportHeight", "guiScale", "locale", "cropInsets")) {
            report.add(key, request.get(key));
        }
        report.add("plan", plan);
        report.add("captures", captures);
        write(directory.resolve("capture-report.json"), report);
    }

    /** Each scenario: wait the settle frames, assert that its fixture is indexed, take one checkpoint. */
    private static void scenario(JsonObject request, JsonObject index) throws IOException {
        Path directory = Path.of(request.get("captureDirectory").getAsString());
        String selector = text(request, "scenarioSelector");
        Map<String, Entry> known = catalog(index, "all");
        Map<String, String> recorded = new LinkedHashMap<>();
        for (String pair : System.getProperty("renderlib.standin.videos", "").split(",")) {
            if (pair.contains("=")) recorded.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        }
        JsonArray plan = new JsonArray();
        JsonArray results = new JsonArray();
        for (JsonElement value : index.getAsJsonArray("scenarios")) {
            JsonObject scenario = value.getAsJsonObject();
            String id = scenario.get("id").getAsString();
            if (selector != null && !selector.equals(scenario.get("label").getAsString())) continue;
            JsonObject planned = new JsonObject();
            planned.addProperty("id", id);
            planned.add("fixtureId", scenario.get("fixtureId"));
            // Every scenario gets the same plan of three steps, one assertion and one checkpoint,
            // and no part of a provider's scenario script is run.
            planned.addProperty("expectedStepCount", 3);
            planned.addProperty("expectedAssertionCount", 1);
            planned.addProperty("expectedCheckpointCount", 1);
            String video = recorded.get(scenario.get("label").getAsString());
            planned.addProperty("expectedVideoCount", video == null ? 0 : 1);
            plan.add(planned);

            boolean indexed = known.containsKey(scenario.get("fixtureId").getAsString());
            JsonArray steps = new JsonArray();
            steps.add(step("WAIT_FRAMES", null, true));
            steps.get(0).getAsJsonObject().add("frames", request.get("settleFrames"));
            steps.add(step("ASSERT", "fixture is indexed", indexed));
            JsonArray assertions = new JsonArray();
            assertions.add(step(null, "fixture is indexed", indexed));
            JsonArray checkpoints = new JsonArray();
            if (indexed) {
                steps.add(step("CHECKPOINT", "settled", true));
                String file = "checkpoints/" + folder(id) + "/002_settled.png";
                image(request, request.get("viewportWidth").getAsInt(), request.get("viewportHeight").getAsInt(),
                        directory.resolve(file));
                JsonObject checkpoint = step(null, "settled", true);
                checkpoint.addProperty("file", file);
                checkpoint.add("viewportWidth", request.get("viewportWidth"));
                checkpoint.add("viewportHeight", request.get("viewportHeight"));
                checkpoints.add(checkpoint);
            }
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            result.add("label", scenario.get("label"));
            result.add("fixtureId", scenario.get("fixtureId"));
            result.addProperty("success", indexed);
            if (!indexed) result.addProperty("error", "Fixture " + scenario.get("fixtureId") + " is not in the index.");
            result.add("steps", steps);
            result.add("assertions", assertions);
            result.add("checkpoints", checkpoints);
            JsonArray videos = new JsonArray();
            if (video != null) videos.add(record(request, directory, id, video));
            result.add("videos", videos);
            JsonObject environment = environment(request);
            environment.addProperty("coordinates", "GUI");
            result.add("actualEnvironment", environment);
            results.add(result);
        }
        if (selector != null && results.isEmpty()) throw new IllegalStateException("No scenario is labelled " + selector);
        JsonObject report = header(request);
        JsonObject requested = new JsonObject();
        for (String key : List.of("viewportWidth", "viewportHeight", "guiScale", "locale")) {
            requested.add(key, request.get(key));
        }
        report.add("requestedEnvironment", requested);
        report.add("plan", plan);
        report.add("scenarios", results);
        write(directory.resolve("scenario-report.json"), report);
    }

    /**
     * Records the settle frames (at least 1, at most videoMaxFrames) as PNGs and an H.264 MP4 in
     * videos/NAME/, with a manifest that holds exactly the returned report entry.
     */
    private static JsonObject record(JsonObject request, Path directory, String id, String label) throws IOException {
        String name = sanitize(folder(id) + "_" + label);
        name = name.substring(0, Math.min(100, name.length())).replaceAll("^[.]+|[.]+$", "");
        Path folder = directory.resolve("videos").resolve(name);
        int width = request.get("viewportWidth").getAsInt();
        int height = request.get("viewportHeight").getAsInt();
        int fps = request.get("videoFps").getAsInt();
        int count = Math.max(1, Math.min(request.get("settleFrames").getAsInt(), request.get("videoMaxFrames").getAsInt()));
        JsonArray frames = new JsonArray();
        long bytes = 0;
        for (int index = 0; index < count; index++) {
            Path png = folder.resolve(String.format(Locale.ROOT, "frames/%03d.png", index));
            image(request, width, height, png);
            bytes += Files.size(png);
            JsonObject frame = new JsonObject();
            frame.addProperty("index", index);
            frame.addProperty("file", directory.relativize(png).toString());
            frames.add(frame);
        }
        Path movie = folder.resolve(name + ".mp4");
        // H.264 in yuv420p needs even sides, so an odd viewport is padded by one pixel.
        Process ffmpeg = new ProcessBuilder(request.get("ffmpegExecutable").getAsString(), "-v", "error", "-y",
                "-framerate", String.valueOf(fps), "-i", folder.resolve("frames/%03d.png").toString(),
                "-vf", "pad=ceil(iw/2)*2:ceil(ih/2)*2", "-c:v", "libx264", "-pix_fmt", "yuv420p", movie.toString())
                .inheritIO().start();
        try {
            if (ffmpeg.waitFor() != 0) throw new IOException("ffmpeg failed with status " + ffmpeg.exitValue());
        } catch (InterruptedException interrupted) {
            throw new IOException("Interrupted while encoding " + movie, interrupted);
        }
        JsonObject video = step(null, label, true);
        video.addProperty("manifest", directory.relativize(folder.resolve(name + ".json")).toString());
        video.addProperty("video", directory.relativize(movie).toString());
        video.addProperty("framesDirectory", directory.relativize(folder.resolve("frames")).toString());
        video.add("frames", frames);
        video.addProperty("frameCount", count);
        video.addProperty("fps", fps);
        video.addProperty("durationSeconds", (double) count / fps);
        video.addProperty("width", width + width % 2);
        video.addProperty("height", height + height % 2);
        video.addProperty("viewportWidth", width);
        video.addProperty("viewportHeight", height);
        video.addProperty("codec", "avc1");
        video.addProperty("pngBytes", bytes);
        write(folder.resolve(name + ".json"), video);
        return video;
    }

    private static JsonObject header(JsonObject request) {
        JsonObject report = new JsonObject();
        report.addProperty("schemaVersion", 1);
        report.addProperty("completed", true);
        report.add("requestId", request.get("requestId"));
        report.add("requestCreatedAt", request.get("createdAt"));
        report.add("pluginVersion", request.get("pluginVersion"));
        return report;
    }

    /** The requested GUI scale, or 1 when the request leaves it automatic (0). */
    private static JsonObject environment(JsonObject request) {
        JsonObject environment = new JsonObject();
        environment.addProperty("guiScalePolicy", "requested");
        // Automatic scale (0) becomes 1 here, whereas Minecraft picks the largest scale that the
        // window fits.
        environment.addProperty("guiScale", Math.max(1, request.get("guiScale").getAsInt()));
        return environment;
    }

    private static JsonObject step(String action, String label, boolean success) {
        JsonObject step = new JsonObject();
        if (action != null) step.addProperty("action", action);
        if (label != null) step.addProperty("label", label);
        step.addProperty("success", success);
        return step;
    }

    private static Entry require(Map<String, Entry> catalog, String id) {
        Entry entry = catalog.get(id);
        if (entry == null) throw new IllegalStateException("No indexed entry has the id " + id);
        return entry;
    }

    private static void image(JsonObject request, int width, int height, Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new java.awt.Color(
                (int) Long.parseLong(request.get("background").getAsString().substring(1), 16), true));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    /** The checkpoint folder of a scenario id, as RenderLib's test kit names it. */
    private static String folder(String id) {
        String name = sanitize(id);
        return (name.isBlank() || name.equals(".") || name.equals("..") ? "checkpoint" : name)
                + "_" + Integer.toHexString(id.hashCode());
    }

    private static String sanitize(String value) {
        return value.replaceAll("[^A-Za-z0-9._-]+", "_");
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonObject read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    private static void write(Path file, JsonObject value) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(value));
    }
}

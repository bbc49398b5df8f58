/*
 * Serves release metadata from a temp folder over local HTTP and checks renderLibCheckUpdates end
 * to end through ModProject.run, reading the updates.json report each run writes. The main test
 * runs its steps in a fixed order: network, cache, failing check, offline cache, then no cache
 * with the server gone, since each step depends on the cache the previous run left. The other
 * tests call RenderLibVersion.compare and RenderLibReleaseClient directly to fix version ordering,
 * cache expiry and the errors for unusable responses.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannonia.shared.RenderLibVersion;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibCheckUpdates against release metadata served on 127.0.0.1, and the rules it rests on. */
class ReleaseTest {
    @TempDir
    Path dir;
    HttpServer server;

    @BeforeEach
    void serve() throws Exception {
        // Four entries: 1.0.0 is the current version, 1.1.0 is newer and stable, one is a beta and
        // one targets Minecraft 1.22, so only 1.1.0 should be offered.
        Files.writeString(Files.createDirectories(dir.resolve("server")).resolve("releases.json"), """
                {"releases": [
                  {"version": "1.0.0", "minecraft": "1.21.1"},
                  {"version": "1.1.0", "minecraft": "1.21.1", "channel": "stable", "summary": "New layout API"},
                  {"version": "1.2.0-beta.1", "minecraft": "1.21.1", "channel": "beta"},
                  {"version": "1.3.0", "minecraft": "1.22"}]}
                """);
        // A top-level JSON array, used to trigger the not-an-object error.
        Files.writeString(dir.resolve("server/list.json"), "[]");
        server = ModProject.serve(dir.resolve("server"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private JsonObject checkUpdates(ModProject mod, int exitCode, String... options) throws Exception {
        // The exit code is asserted with the output as message before the report is read, so a
        // failing run shows what it printed.
        assertEquals(exitCode, mod.run(options), mod.output);
        return mod.json("build/reports/renderlib/updates.json");
    }

    @Test
    void reportsNewerCompatibleStableReleasesAndExcludesTheRest() throws Exception {
        String script = """
                apply plugin: 'fabric-loom'
                apply plugin: 'com.lannonia.renderlib'
                renderLib { version = '1.0.0' }
                renderLibCheckUpdates { endpoint = '%sreleases.json' }
                """.formatted(ModProject.url(server));
        // minecraft_version 1.21.1 is why 1.3.0, listed for 1.22, is expected as incompatible.
        ModProject mod = new ModProject(dir.resolve("mod")).file("build.gradle", script)
                .file("gradle.properties", "minecraft_version=1.21.1\n");
        JsonObject report = checkUpdates(mod, 0, "renderLibCheckUpdates");
        assertEquals("update-available", report.get("status").getAsString());
        assertEquals("network", report.get("metadataSource").getAsString());
        // 1.0.0 is not newer than the current version, so it is neither offered nor listed as
        // excluded.
        assertEquals("1.1.0", report.getAsJsonArray("releases").get(0).getAsJsonObject().get("version").getAsString());
        assertEquals(1, report.getAsJsonArray("releases").size());
        assertEquals(List.of("1.2.0-beta.1 prerelease-channel", "1.3.0 incompatible-minecraft"),
                report.getAsJsonArray("excludedReleases").asList().stream().map(JsonElement::getAsJsonObject)
                        .map(release -> release.get("version").getAsString() + " " + release.get("reason").getAsString()).toList());
        // A second run within the cache lifetime must read saved metadata instead of the network.
        assertEquals("cache", checkUpdates(mod, 0, "renderLibCheckUpdates").get("metadataSource").getAsString());

        // failIfOutdated keeps the report but makes the run exit 1 with the newer version in its
        // output.
        mod.file("build.gradle", script + "renderLibCheckUpdates { failIfOutdated = true }\n");
        checkUpdates(mod, 1, "renderLibCheckUpdates");
        assertTrue(mod.output.contains("A newer RenderLib release is available: 1.1.0"), mod.output);

        mod.file("build.gradle", script);
        server.stop(0);
        // With the server stopped, --offline must still find the cached copy.
        assertEquals("offline-cache", checkUpdates(mod, 0, "--offline", "renderLibCheckUpdates").get("metadataSource").getAsString());
        // Deleting the cached files forces a network attempt, which now fails because the port is
        // closed.
        Files.walk(dir.resolve("mod/.gradle/renderlib/release-metadata")).filter(Files::isRegularFile).forEach(file -> file.toFile().delete());
        JsonObject unavailable = checkUpdates(mod, 0, "renderLibCheckUpdates");
        // An unreachable endpoint does not fail the build: exit 0, status unavailable, and the
        // cause appears in both the JSON and Markdown reports.
        assertEquals("unavailable", unavailable.get("status").getAsString());
        String cause = "from " + ModProject.url(server) + "releases.json: the connection was refused";
        assertTrue(unavailable.get("error").getAsString().contains(cause), unavailable.toString());
        assertTrue(mod.read("build/reports/renderlib/updates.md").contains(cause), mod.read("build/reports/renderlib/updates.md"));
    }

    @Test
    void releaseVersionsOrderNumericallyWithPreReleasesBelowTheirRelease() {
        // Missing trailing components count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, RenderLibVersion.compare("1.2", "1.2.0"));
        // Components compare as numbers: 10 beats 9 although "1.10" sorts before "1.9" as text.
        assertTrue(RenderLibVersion.compare("1.10.0", "1.9.0") > 0);
        assertTrue(RenderLibVersion.compare("1.3.0-beta.2", "1.3.0") < 0);
        // Numeric pre-release parts compare as numbers, so beta.2 is below beta.10.
        assertTrue(RenderLibVersion.compare("1.3.0-beta.2", "1.3.0-beta.10") < 0);
        // A numeric pre-release part sorts below an alphanumeric one.
        assertTrue(RenderLibVersion.compare("1.3.0-1", "1.3.0-alpha") < 0);
        // With equal leading parts, the shorter pre-release sorts lower.
        assertTrue(RenderLibVersion.compare("1.3.0-beta", "1.3.0-beta.1") < 0);
        // Build metadata after + is ignored in ordering.
        assertEquals(0, RenderLibVersion.compare("1.0.0+build.7", "1.0.0"));
    }

    @Test
    void metadataIsFetchedAgainAfterItsTtlAndRefusedWhenUnusable() throws Exception {
        String releases = ModProject.url(server) + "releases.json";
        // A zero TTL makes any cached entry already expired, so each load must fetch again.
        RenderLibReleaseClient expired = new RenderLibReleaseClient(dir.resolve("cache"), 0L);
        // An offline load with an empty cache has nothing to fall back on and must throw.
        Exception offline = assertThrows(IllegalStateException.class, () -> expired.load(releases, true));
        assertTrue(offline.getMessage().contains("no cached RenderLib release metadata"), offline.getMessage());
        assertEquals("network", expired.load(releases, false).source());
        // Two network loads in a row show an expired cache is never served.
        assertEquals("network", expired.load(releases, false).source());
        // All four entries in the file come back, with no filtering by channel or Minecraft
        // version.
        assertEquals(4, new RenderLibReleaseClient(dir.resolve("cache"), 0L, true).releases(releases).size());

        Exception missing = assertThrows(IllegalStateException.class, () -> expired.load(ModProject.url(server) + "none.json", false));
        // A missing file on the server must surface its status code in the message.
        assertTrue(missing.getMessage().contains("HTTP 404"), missing.getMessage());
        Exception array = assertThrows(IllegalStateException.class, () -> expired.load(ModProject.url(server) + "list.json", false));
        assertTrue(array.getMessage().contains("is not a JSON object"), array.getMessage());
    }
}

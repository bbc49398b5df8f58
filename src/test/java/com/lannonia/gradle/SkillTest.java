/*
 * Runs renderLibInstallSkill, renderLibSyncSkills and build on mod projects against skill zips
 * served by a local HttpServer, and checks what ends up in .agents/skills/use-renderlib. archive
 * writes one zip per version, holding SKILL.md and a release file that names the version. script
 * points every RenderLibSkillTask at the server's skill folder and turns global search off. The
 * first test takes one project through a sync before install, an install, an update through a
 * redirect, a downgrade over a locally edited SKILL.md, and an offline install. The second checks
 * that build also runs the update check and the skill sync.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibInstallSkill and renderLibSyncSkills against skill archives served on 127.0.0.1. */
class SkillTest {
    @TempDir
    Path dir;

    /**
     * SKILL.md names the version, so reading it back shows which archive was unpacked.
     */
    private static void archive(Path folder, String version) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(
                Files.createDirectories(folder).resolve("use-renderlib-" + version + ".zip")))) {
            zip.putNextEntry(new ZipEntry("SKILL.md"));
            zip.write(("Use RenderLib " + version).getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry(".renderlib-release.json"));
            zip.write(("{\"schemaVersion\": 1, \"renderLibVersion\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The download base ends in skill, and tests swap that suffix with replace to point the tasks
     * at other server contexts.
     */
    private String script(HttpServer server, String version) {
        return """
                apply plugin: 'fabric-loom'
                apply plugin: 'com.lannonia.renderlib'
                renderLib { version = '%s' }
                tasks.withType(com.lannonia.gradle.RenderLibSkillTask).configureEach {
                    downloadBaseUrl = '%sskill'
                    globalSearchEnabled = false
                }
                """.formatted(version, ModProject.url(server));
    }

    @Test
    void installsUpdatesAndPreservesLocalEdits() throws Exception {
        archive(dir.resolve("server/skill"), "1.0.0");
        archive(dir.resolve("server/skill"), "1.1.0");
        HttpServer server = ModProject.serve(dir.resolve("server"));
        // Archives that moved answer with a redirect to their new place.
        server.createContext("/moved/", exchange -> {
            // Drops the seven characters of /moved/ and keeps the file name, so
            // /moved/use-renderlib-1.1.0.zip goes to /skill/use-renderlib-1.1.0.zip; a length of
            // -1 sends no body.
            exchange.getResponseHeaders().set("Location", "/skill/" + exchange.getRequestURI().getPath().substring(7));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        try {
            ModProject mod = new ModProject(dir.resolve("mod")).file("build.gradle", script(server, "1.0.0"));
            // A sync before any install leaves no .agents folder, so sync does not create the
            // skill on its own.
            assertEquals(0, mod.run("renderLibSyncSkills"), mod.output);
            assertFalse(Files.exists(mod.dir.resolve(".agents")));
            assertEquals(0, mod.run("renderLibInstallSkill"), mod.output);
            assertEquals("Use RenderLib 1.0.0", mod.read(".agents/skills/use-renderlib/SKILL.md"));

            // Replacing skill' with moved' sends the 1.1.0 download through the redirecting
            // context, so the update must follow the 302.
            mod.file("build.gradle", script(server, "1.1.0").replace("skill'", "moved'"));
            assertEquals(0, mod.run("renderLibSyncSkills"), mod.output);
            assertEquals("Use RenderLib 1.1.0", mod.read(".agents/skills/use-renderlib/SKILL.md"));

            // After a local edit, syncing to 1.0.0 must leave the file as the user wrote it.
            mod.file(".agents/skills/use-renderlib/SKILL.md", "my notes");
            mod.file("build.gradle", script(server, "1.0.0"));
            assertEquals(0, mod.run("renderLibSyncSkills"), mod.output);
            assertEquals("my notes", mod.read(".agents/skills/use-renderlib/SKILL.md"));

            ModProject offline = new ModProject(dir.resolve("offline")).file("build.gradle", script(server, "1.0.0"));
            // With --offline the task still runs, as its task line shows, but it installs nothing.
            assertEquals(0, offline.run("--offline", "renderLibInstallSkill"), offline.output);
            assertFalse(Files.exists(offline.dir.resolve(".agents/skills/use-renderlib")));
            assertTrue(offline.output.contains("> Task :renderLibInstallSkill"), offline.output);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void buildRunsTheUpdateCheckAndSkillSyncAfterTheJar() throws Exception {
        archive(dir.resolve("server/skill"), "1.0.0");
        archive(dir.resolve("server/skill"), "1.1.0");
        // A published 1.1.0 artifact and a release list holding only 1.1.0 let the update check
        // report current for version 1.1.0.
        ModProject.publish(dir.resolve("server/maven"), "render-lib", "1.1.0", "{}");
        Files.writeString(dir.resolve("server/releases.json"), "{\"releases\": [{\"version\": \"1.1.0\"}]}");
        HttpServer server = ModProject.serve(dir.resolve("server"));
        try {
            String endpoints = """
                    repositories.getByName('RenderLib').url = uri('%1$smaven')
                    renderLibCheckUpdates { endpoint = '%1$sreleases.json' }
                    """.formatted(ModProject.url(server));
            ModProject mod = new ModProject(dir.resolve("mod")).file("build.gradle", script(server, "1.0.0"))
                    .file("src/main/java/m/A.java", "package m;\npublic class A {}\n");
            assertEquals(0, mod.run("renderLibInstallSkill"), mod.output);
            // The skill was installed at 1.0.0, so build with version 1.1.0 must bring SKILL.md up
            // to 1.1.0 through the sync.
            mod.file("build.gradle", script(server, "1.1.0") + endpoints);
            assertEquals(0, mod.run("build"), mod.output);
            assertTrue(Files.isRegularFile(mod.dir.resolve("build/libs/mod.jar")));
            assertEquals("current", mod.json("build/reports/renderlib/updates.json").get("status").getAsString());
            assertEquals("Use RenderLib 1.1.0", mod.read(".agents/skills/use-renderlib/SKILL.md"));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Publishes render-lib and renderlib-ui-testkit 1.1.0 to a local Maven directory, then builds Loom
 * projects that point the RenderLib repository at it. The tests check that renderLibDoctor always
 * exits 0 and records problems in doctor.json, while renderLibValidate exits 1 on the same
 * problems. Each project lives in its own subdirectory of the shared temporary directory.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibDoctor and renderLibValidate on projects whose render-lib resolves from a local repository. */
class DoctorTest {
    /**
     * A fresh directory per test holds both the Maven repository and the projects.
     */
    @TempDir
    Path dir;
    String repository;

    @BeforeEach
    void publish() throws Exception {
        // render-lib declares minecraft ~1.21 and java >=17, which the version-mismatch case below
        // relies on.
        ModProject.publish(dir.resolve("maven"), "render-lib", "1.1.0",
                "{\"id\": \"render-lib\", \"version\": \"1.1.0\", \"depends\": {\"minecraft\": \"~1.21\", \"java\": \">=17\"}}");
        ModProject.publish(dir.resolve("maven"), "renderlib-ui-testkit", "1.1.0",
                "{\"id\": \"renderlib-ui-testkit\", \"version\": \"1.1.0\", \"depends\": {\"minecraft\": \"*\", \"java\": \">=17\"}}");
        // This line is appended to every build script so that the repository named RenderLib
        // resolves from the local directory.
        repository = "repositories.getByName('RenderLib').url = uri('" + dir.resolve("maven").toUri() + "')\n";
    }

    /**
     * Asserts that the doctor task itself succeeds, even for an unhealthy project, and returns its
     * report.
     */
    private JsonObject doctor(String name, String script) throws Exception {
        ModProject mod = new ModProject(dir.resolve(name)).file("build.gradle", script + repository);
        assertEquals(0, mod.run("renderLibDoctor"), mod.output);
        return mod.json("build/reports/renderlib/doctor.json");
    }

    @Test
    void healthyWhenRenderLibResolvesAndFitsTheProject() throws Exception {
        String script = """
                apply plugin: 'fabric-loom'
                apply plugin: 'com.lannonia.renderlib'
                renderLib { version = '1.1.0' }
                dependencies { minecraft 'com.mojang:minecraft:1.21.1' }
                """;
        JsonObject report = doctor("healthy", script);
        assertTrue(report.get("healthy").getAsBoolean(), report.toString());
        // The healthy report lists two mods.
        assertEquals(2, report.getAsJsonArray("mods").size());

        // Runs against the same "healthy" directory the doctor run just used.
        ModProject mod = new ModProject(dir.resolve("healthy"));
        assertEquals(0, mod.run("renderLibValidate"), mod.output);
        assertTrue(mod.read("build/reports/renderlib/validation.json").contains("\"valid\": true"));

        // Minecraft 1.20.1 falls outside ~1.21, so the report turns unhealthy while the doctor
        // task still exits 0.
        JsonObject older = doctor("older", script.replace("1.21.1", "1.20.1"));
        assertEquals(false, older.get("healthy").getAsBoolean());
        // The quotes are escaped twice because the JSON array's toString escapes the quotes inside
        // the message.
        assertTrue(older.getAsJsonArray("errors").toString().contains("render-lib requires minecraft \\\"~1.21\\\"; configured value is 1.20.1"),
                older.toString());
    }

    @Test
    void reportsAMissingLoomOrVersion() throws Exception {
        JsonObject noLoom = doctor("no-loom", "apply plugin: 'com.lannonia.renderlib'\nrenderLib { version = '1.1.0' }\n");
        assertTrue(noLoom.getAsJsonArray("errors").toString().contains("Fabric Loom is not applied."), noLoom.toString());
        ModProject mod = new ModProject(dir.resolve("no-loom"));
        // Validation fails with status 1 where the doctor run above succeeded.
        assertEquals(1, mod.run("renderLibValidate"), mod.output);
        assertTrue(mod.output.contains("must be applied alongside Fabric Loom"), mod.output);

        // Loom is applied but renderLib.version is never set.
        JsonObject noVersion = doctor("no-version", "apply plugin: 'fabric-loom'\napply plugin: 'com.lannonia.renderlib'\n");
        assertTrue(noVersion.getAsJsonArray("errors").toString().contains("No RenderLib version is configured."), noVersion.toString());
        mod = new ModProject(dir.resolve("no-version"));
        assertEquals(1, mod.run("renderLibValidate"), mod.output);
        assertTrue(mod.output.contains("Set renderLib.version"), mod.output);
    }
}

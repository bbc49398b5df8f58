/*
 * Sets up a mod whose gradle.properties and build.gradle pin RenderLib 1.0.0, a local HTTP server
 * whose metadata offers 1.1.0, and a folder Maven repository with 1.1.0 jars. End-to-end tests run
 * the migration tasks through ModProject.run and check rewritten files, the migration.json report
 * and zip backups under .gradle/renderlib/backups. Other tests call RenderLibMigrationRewrite,
 * RenderLibMigrationScope, RenderLibMigrationBackup and RenderLibMigrationRestore directly to pin
 * their rules: exact version replacement, which files the inventory holds, and archive checks
 * before any write. The server started in setup is stopped after each test.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibMigrate and renderLibRestoreMigration from the start, and the rules they rest on. */
class MigrationTest {
    /**
     * Expected outcomes are derived from this text by swapping 1.0.0 for 1.1.0, so both pinned
     * versions must stay exactly 1.0.0.
     */
    private static final String PROPERTIES = "minecraft_version=1.21.1\nrenderlib_version=1.0.0\n";

    @TempDir
    Path dir;
    HttpServer server;
    ModProject mod;
    String script;

    @BeforeEach
    void project() throws Exception {
        // The metadata lists a single release, 1.1.0 for Minecraft 1.21.1, which the tests expect
        // a migration without --target to pick.
        Files.writeString(Files.createDirectories(dir.resolve("server")).resolve("releases.json"),
                "{\"releases\": [{\"version\": \"1.1.0\", \"minecraft\": \"1.21.1\"}]}");
        server = ModProject.serve(dir.resolve("server"));
        // Both artifacts are published at 1.1.0 so the migrated build can resolve them; "{}"
        // becomes the jar's fabric.mod.json.
        for (String name : List.of("render-lib", "renderlib-ui-testkit")) {
            ModProject.publish(dir.resolve("maven"), name, "1.1.0", "{}");
        }
        script = """
                apply plugin: 'fabric-loom'
                apply plugin: 'com.lannonia.renderlib'
                renderLib {
                    version = '1.0.0'
                }
                repositories.getByName('RenderLib').url = uri('%s')
                renderLibMigrate { releaseEndpoint = '%sreleases.json' }
                """.formatted(dir.resolve("maven").toUri(), ModProject.url(server));
        mod = new ModProject(dir.resolve("mod"))
                .file("build.gradle", script)
                .file("gradle.properties", PROPERTIES)
                .file("src/main/java/m/A.java", "package m;\npublic class A {}\n")
                .file("gradlew", "#!/usr/bin/env bash\nexec '" + Path.of("stubs/gradlew").toAbsolutePath() + "' -p \"$(dirname \"$0\")\" \"$@\"\n");
        // writeString creates files without the execute bit, so the wrapper script needs it set to
        // be runnable.
        mod.dir.resolve("gradlew").toFile().setExecutable(true);
    }

    @AfterEach
    void stop() {
        // Frees the ephemeral port with no grace period before the next test starts a new server.
        server.stop(0);
    }

    /**
     * The report is rewritten by each migration run, so this reads the latest run's result.
     */
    private JsonObject report() throws IOException {
        return mod.json("build/reports/renderlib/migration/migration.json");
    }

    private List<Path> backups() throws IOException {
        Path folder = mod.dir.resolve(".gradle/renderlib/backups");
        // With no backup folder yet the list is empty, which lets a test assert that no backup was
        // taken.
        if (!Files.isDirectory(folder)) return List.of();
        try (Stream<Path> files = Files.list(folder)) {
            // Only .zip archives count; the .changes.json record stored beside each archive is
            // filtered out.
            return files.filter(file -> file.toString().endsWith(".zip")).toList();
        }
    }

    @Test
    void migratesVerifiesAndRestoresTheDeclarations() throws Exception {
        // No --target is given, so the target version comes from the served release metadata.
        assertEquals(0, mod.run("renderLibMigrate"), mod.output);
        assertEquals(PROPERTIES.replace("renderlib_version=1.0.0", "renderlib_version=1.1.0"), mod.read("gradle.properties"));
        assertEquals(script.replace("version = '1.0.0'", "version = '1.1.0'"), mod.read("build.gradle"));
        assertEquals("VERIFIED", report().getAsJsonObject("compilation").get("state").getAsString());
        // One successful migration leaves exactly one archive plus its .changes.json change
        // record.
        assertEquals(1, backups().size());
        assertTrue(Files.isRegularFile(Path.of(backups().get(0) + ".changes.json")));

        // Migrating to the version already in place must change no files.
        assertEquals(0, mod.run("renderLibMigrate", "--target", "1.1.0"), mod.output);
        assertEquals(0, report().getAsJsonArray("changedFiles").size());

        // Restore with no --backup option must bring both files back to their 1.0.0 text.
        assertEquals(0, mod.run("renderLibRestoreMigration"), mod.output);
        assertEquals(PROPERTIES, mod.read("gradle.properties"));
        assertEquals(script, mod.read("build.gradle"));
    }

    @Test
    void keepsEditsOfAFailedCompileAndRestoresTheNamedBackup() throws Exception {
        // Broken.java refers to an undefined type, so the compile after the rewrite fails whatever
        // the RenderLib version.
        mod.file("src/main/java/m/Broken.java", "package m;\nclass Broken { Missing field; }\n");
        // Exit code 1, yet the rewritten version stays and the report must name the exact restore
        // command for this backup.
        assertEquals(1, mod.run("renderLibMigrate"), mod.output);
        JsonObject report = report();
        assertEquals("FAILED", report.getAsJsonObject("compilation").get("state").getAsString());
        String name = backups().get(0).getFileName().toString();
        assertTrue(report.getAsJsonArray("manualActions").toString().contains("renderLibRestoreMigration --backup " + name));
        assertTrue(mod.read("gradle.properties").contains("renderlib_version=1.1.0"));

        Path archive = backups().get(0);
        byte[] original = Files.readAllBytes(archive);
        // Appending bytes makes the archive differ from its change record; the restore must fail
        // and leave the migrated files untouched.
        Files.write(archive, "tampered".getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
        assertEquals(1, mod.run("renderLibRestoreMigration", "--backup", name), mod.output);
        assertTrue(mod.output.contains("does not match its change record"), mod.output);
        assertTrue(mod.read("gradle.properties").contains("renderlib_version=1.1.0"));

        // Writing the saved bytes back makes the archive match again, and the named restore then
        // succeeds.
        Files.write(archive, original);
        assertEquals(0, mod.run("renderLibRestoreMigration", "--backup", name), mod.output);
        assertEquals(PROPERTIES, mod.read("gradle.properties"));
    }

    @Test
    void refusesSourcesOutsideTheProjectBeforeAnyBackup() throws Exception {
        // A source directory outside the project must stop the migration before any backup is
        // written or any file edited.
        mod.file("build.gradle", script + "sourceSets.main.java.srcDir('" + dir.resolve("outside").toUri().getPath() + "')\n");
        assertEquals(1, mod.run("renderLibMigrate"), mod.output);
        assertTrue(mod.output.contains("cannot back up source directories outside the project"), mod.output);
        assertEquals(List.of(), backups());
        assertEquals(PROPERTIES, mod.read("gradle.properties"));
    }

    /** A nested block before RenderLib's version, with a version of its own that stays. */
    private static final String NESTED = "renderLib {\n    uiTesting { version = '1.0.1' }\n    version = '1.0.1'\n}\n";

    @Test
    void rewriteReplacesOnlyTheExactCurrentVersion() throws Exception {
        // Every file sits at 1.0.1: properties with an unrelated key of equal value, a Kotlin
        // script whose dependency is 1.0.10, and a Groovy script with a nested version.
        mod.file("gradle.properties", "renderlib_version=1.0.1\nother=1.0.1\n")
                .file("build.gradle.kts", "renderLib {\n    version.set(\"1.0.1\")\n}\ndependencies { implementation(\"com.lannonia:render-lib:1.0.10\") }\n")
                .file("build.gradle", NESTED + "dependencies { implementation 'com.lannonia:render-lib:1.0.1' }\n");
        // Files with no match are left out of the map, so a version found nowhere yields an empty
        // map, as checked last.
        Map<Path, String> changed = new RenderLibMigrationRewrite().replacements(mod.dir, "1.0.1", "2.0.0");
        // other=1.0.1 keeps its value; only the renderlib_version key moves although the numbers
        // are equal.
        assertEquals("renderlib_version=2.0.0\nother=1.0.1\n", changed.get(mod.dir.resolve("gradle.properties")));
        // 1.0.10 starts with 1.0.1 but stays intact, so matches are whole versions, not
        // substrings.
        assertEquals("renderLib {\n    version.set(\"2.0.0\")\n}\ndependencies { implementation(\"com.lannonia:render-lib:1.0.10\") }\n",
                changed.get(mod.dir.resolve("build.gradle.kts")));
        // Inside NESTED the uiTesting block keeps its 1.0.1, while the renderLib-level version and
        // the render-lib coordinate both move to 2.0.0.
        assertEquals(NESTED.replace("    version = '1.0.1'", "    version = '2.0.0'") + "dependencies { implementation 'com.lannonia:render-lib:2.0.0' }\n",
                changed.get(mod.dir.resolve("build.gradle")));
        assertEquals(Map.of(), new RenderLibMigrationRewrite().replacements(mod.dir, "9.9.9", "10.0.0"));
    }

    @Test
    void inventoryLeavesOutBuildOutputLinksAndExcludedFolders() throws Exception {
        // Root build, .git and .gradle folders and the excluded reports folder are all left out,
        // while a package folder named build under src stays in.
        mod.file("build/out.txt", "x").file(".git/HEAD", "x").file(".gradle/state", "x").file("reports/r.txt", "x")
                .file("src/main/java/m/build/B.java", "package m.build;\n");
        // A symbolic link, even to a project file, must not appear in the inventory.
        Files.createSymbolicLink(mod.dir.resolve("link.txt"), mod.dir.resolve("gradle.properties"));
        List<Path> files = RenderLibMigrationScope.inventory(mod.dir, List.of(mod.dir.resolve("reports")));
        // The expected order is by relative path, and gradlew from setup counts as an ordinary
        // project file.
        assertEquals(List.of("build.gradle", "gradle.properties", "gradlew", "src/main/java/m/A.java", "src/main/java/m/build/B.java"),
                files.stream().map(file -> mod.dir.relativize(file).toString()).toList());
    }

    @Test
    void restoreChecksTheArchiveBeforeWritingAndRemovesOnlyUnchangedCreatedFiles() throws Exception {
        // The inventory taken before any change is what the backup archives.
        List<Path> before = RenderLibMigrationScope.inventory(mod.dir, List.of());
        Path backups = dir.resolve("backups");
        Path backup = new RenderLibMigrationBackup().create(mod.dir, backups, before, "1.0.0", "1.1.0");
        // After the backup, created.txt and edited.txt are new files and gradle.properties is
        // altered.
        mod.file("created.txt", "new").file("edited.txt", "new").file("gradle.properties", "changed");
        Map<Path, byte[]> snapshot = new java.util.LinkedHashMap<>();
        // Each pre-existing file maps to empty bytes; passed with the later inventory, this lets
        // created.txt and edited.txt be recorded as created.
        for (Path file : before) snapshot.put(file, new byte[0]);
        new RenderLibMigrationBackup().recordCreated(mod.dir, backup, snapshot, RenderLibMigrationScope.inventory(mod.dir, List.of()));
        // edited.txt changes after being recorded, so the restore must keep it, while created.txt,
        // unchanged since recording, is removed.
        mod.file("edited.txt", "edited by hand");
        new RenderLibMigrationRestore().restore(mod.dir, backup);
        assertEquals(PROPERTIES, mod.read("gradle.properties"));
        assertFalse(Files.exists(mod.dir.resolve("created.txt")));
        assertEquals("edited by hand", mod.read("edited.txt"));

        Path escaping = backups.resolve("escaping.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(escaping))) {
            // An entry whose name climbs out of the project must make the restore throw before
            // writing anything.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write("x".getBytes(StandardCharsets.UTF_8));
        }
        assertThrows(IllegalStateException.class, () -> new RenderLibMigrationRestore().restore(mod.dir, escaping));
        assertFalse(Files.exists(dir.resolve("outside.txt")));

        Path corrupt = backups.resolve("corrupt.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(corrupt))) {
            // The recorded checksum does not match this entry's bytes, so the whole archive must
            // be refused and gradle.properties left as it is.
            zip.putNextEntry(new ZipEntry("gradle.properties"));
            zip.write("other".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("META-INF/renderlib-backup.json"));
            zip.write("{\"checksums\": {\"gradle.properties\": \"0\"}}".getBytes(StandardCharsets.UTF_8));
        }
        Exception refused = assertThrows(IllegalStateException.class, () -> new RenderLibMigrationRestore().restore(mod.dir, corrupt));
        assertTrue(refused.getMessage().contains("Backup is corrupt"), refused.getMessage());
        assertEquals(PROPERTIES, mod.read("gradle.properties"));
    }
}

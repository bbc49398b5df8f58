/*
 * Builds a project with a written view index, applies the plugins through GradleStart, and drives
 * the renderLibCaptureUi task in-process by running its actions by hand. Each prepare call sets a
 * --class selector, runs every action, then reads back the classSelector the task wrote to its
 * request file, so a test sees which indexed view a selector chose. The second test reuses one
 * task instance and moves its capture directory between calls to check where output may be
 * cleared.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.lannonia.stubs.GradleStart;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** --class resolution and output clearing in the launch task, against a written index. */
class LaunchTaskTest {
    /**
     * JUnit gives each test a fresh temporary folder, so every test starts from the same index and
     * no leftover output.
     */
    @TempDir
    Path dir;
    /**
     * Assigned in project() before each test; JUnit builds a new test instance per method, so
     * option changes do not carry over.
     */
    RenderLibUiLaunchTask capture;

    @BeforeEach
    void project() throws Exception {
        // The index holds two views sharing the simple name Menu in packages a and b, plus a
        // fixture whose id c.Settings carries another simple name, Options; these give the unique,
        // alias and ambiguous selector cases.
        new ModProject(dir)
                .file("build.gradle", "apply plugin: 'fabric-loom'\napply plugin: 'com.lannonia.renderlib'\n")
                .file("build/renderlib-ui/index.json", """
                        {"schemaVersion": 2, "providers": ["c.Fixtures"], "scenarios": [],
                          "fixtures": [{"id": "c.Settings", "simpleName": "Options", "packageName": "c", "sourceSet": "main", "usable": true, "detail": "GUI · provider factory"}], "views": [
                          {"className": "a.Menu", "simpleName": "Menu", "packageName": "a", "sourceSet": "main", "publicType": true, "publicNoArgConstructor": true},
                          {"className": "b.Menu", "simpleName": "Menu", "packageName": "b", "sourceSet": "main", "publicType": true, "publicNoArgConstructor": true},
                          {"className": "c.Settings", "simpleName": "Settings", "packageName": "c", "sourceSet": "main", "publicType": true, "publicNoArgConstructor": true}]}
                        """);
        Project project = GradleStart.project(dir, false);
        // The cast holds only while the plugin registers renderLibCaptureUi as a
        // RenderLibUiLaunchTask; otherwise setup fails with ClassCastException.
        capture = (RenderLibUiLaunchTask) project.getTasks().getByName("renderLibCaptureUi");
    }

    /**
     * Running the actions directly skips Gradle's up-to-date checks and task dependencies, and the
     * request file is read after each run, so the result always reflects this call's selector.
     */
    private String prepare(String selector) throws Exception {
        capture.classOption(selector);
        // An exception from any action propagates straight out of prepare, which is how bad
        // selectors reach assertThrows below.
        for (Action<? super Task> action : capture.getActions()) action.execute(capture);
        Path request = capture.getRequestFile().get().getAsFile().toPath();
        // Only the classSelector string is checked, e.g. "Options" goes in and "c.Settings" comes
        // out.
        return JsonParser.parseString(Files.readString(request)).getAsJsonObject().get("classSelector").getAsString();
    }

    @Test
    void classSelectorResolvesToOneIndexedEntry() throws Exception {
        // c.Settings is also registered by a provider as "Options": both names select it.
        assertEquals("c.Settings", prepare("Settings"));
        // No view has the simple name Options; it resolves through the fixture entry whose id is
        // c.Settings.
        assertEquals("c.Settings", prepare("Options"));
        assertEquals("c.Settings", prepare("c.Settings"));
        assertEquals("a.Menu", prepare("a.Menu"));
        // A misspelt name matches nothing, and the message must suggest the nearby c.Settings.
        Exception typo = assertThrows(Exception.class, () -> prepare("Setings"));
        assertTrue(typo.getMessage().contains("Closest matches: [c.Settings]"), typo.getMessage());
        // Two simple-name matches need the picker, and a test has no terminal.
        Exception several = assertThrows(Exception.class, () -> prepare("Menu"));
        // A fully qualified name such as a.Menu, accepted above, is how a caller avoids this
        // ambiguity.
        assertTrue(several.getMessage().contains("Pass --class <simple-or-fully-qualified-name>"), several.getMessage());
    }

    @Test
    void outputIsClearedOnlyInsideTheBuildDirectoryAndAwayFromTheInputs() throws Exception {
        // A leftover capture in the default output folder; one successful run must delete it.
        Path stale = dir.resolve("build/renderlib-ui/actual/gui/stale.png");
        Files.createDirectories(stale.getParent());
        Files.writeString(stale, "old");
        prepare("Settings");
        assertFalse(Files.exists(stale));

        // A captures folder beside build lies outside the build directory, so the task must refuse
        // before clearing anything.
        capture.getCaptureDirectory().set(dir.resolve("captures").toFile());
        Exception outside = assertThrows(Exception.class, () -> prepare("Settings"));
        assertTrue(outside.getMessage().contains("must lie inside the build directory"), outside.getMessage());

        // build/renderlib-ui is inside the build directory but holds index.json, the launch input,
        // so clearing it is refused too.
        capture.getCaptureDirectory().set(dir.resolve("build/renderlib-ui").toFile());
        Exception inputs = assertThrows(Exception.class, () -> prepare("Settings"));
        assertTrue(inputs.getMessage().contains("holds the launch input"), inputs.getMessage());
        // Proves the refusal came before any deletion: the index is still there.
        assertTrue(Files.isRegularFile(dir.resolve("build/renderlib-ui/index.json")));
    }
}

/*
 * Runs renderLibScaffoldUiTests through ModProject.run in a project with only this plugin applied
 * and checks the provider and example view it writes under src/renderlibUiTest/java. A second run
 * with the same package must fail instead of overwriting, and a package containing a Java keyword
 * must be rejected.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibScaffoldUiTests from the start. */
class ScaffoldTest {
    @TempDir
    Path dir;

    @Test
    void writesTheProviderAndViewOnceInAValidPackage() throws Exception {
        ModProject mod = new ModProject(dir).file("build.gradle", "apply plugin: 'com.lannonia.renderlib'\n");
        assertEquals(0, mod.run("renderLibScaffoldUiTests", "--package", "a.b"), mod.output);
        // The provider names the example view by its fully qualified name, a.b.ExampleView.
        assertTrue(mod.read("src/renderlibUiTest/java/a/b/RenderLibUiTestProvider.java").contains("\"a.b.ExampleView\""));
        assertTrue(mod.read("src/renderlibUiTest/java/a/b/ExampleView.java").startsWith("package a.b;"));

        // Both files now exist, so the same package is refused with exit code 1.
        assertEquals(1, mod.run("renderLibScaffoldUiTests", "--package", "a.b"), mod.output);
        assertTrue(mod.output.contains("Scaffold source already exists"), mod.output);
        // class is a Java keyword, so a.class is not a valid package name.
        assertEquals(1, mod.run("renderLibScaffoldUiTests", "--package", "a.class"), mod.output);
        assertTrue(mod.output.contains("Invalid Java package: a.class"), mod.output);
    }
}

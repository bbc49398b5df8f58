/*
 * Evaluates small build scripts through GradleStart.project, each in its own subfolder of the temp
 * dir, and inspects the resulting Project model without running tasks. Tests check that the plugin
 * alone registers its extension and tasks; that with fabric-loom applied it adds the
 * renderlibUiTest source set, a runClient JVM argument and dependencies, and chains tasks through
 * finalizedBy; and that managed RenderLib dependencies land in the right configurations for each
 * dependency mode, resolved from a local Maven folder.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lannonia.stubs.GradleStart;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.JavaExec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin as a build script applies it, alone and beside the Loom stand-in. */
class PluginTest {
    @TempDir
    Path dir;

    /**
     * Each name gets its own folder, so several projects in one test do not share a build.gradle.
     */
    private Project project(String name, String script) throws Exception {
        return GradleStart.project(new ModProject(dir.resolve(name)).file("build.gradle", script).dir, false);
    }

    private static Set<String> names(Set<? extends Task> tasks) {
        // Comparing names as a set ignores order and task identity.
        return tasks.stream().map(Task::getName).collect(Collectors.toSet());
    }

    private static Set<String> finalizers(Project project, String name) {
        Task task = project.getTasks().getByName(name);
        // getDependencies takes the task itself to resolve what finalizes it.
        return names(task.getFinalizedBy().getDependencies(task));
    }

    @Test
    void applyingThePluginAddsTheExtensionAndTasks() throws Exception {
        Project project = project("plain", "apply plugin: 'com.lannonia.renderlib'\n");
        assertNotNull(project.getExtensions().findByType(RenderLibExtension.class));
        for (String task : List.of("renderLibIndexUiViews", "renderLibUiTest", "renderLibHudTest", "renderLibCaptureUi",
                "renderLibCaptureHud", "renderLibTestUi", "renderLibVerifyUi", "renderLibAcceptUiBaselines",
                "renderLibScaffoldUiTests", "renderLibVerifyUiScenarios", "renderLibAcceptUiScenarioBaselines",
                "renderLibCheckUpdates", "renderLibSyncSkills", "renderLibInstallSkill", "renderLibDoctor",
                "renderLibValidate", "renderLibMigrate", "renderLibRestoreMigration")) {
            assertNotNull(project.getTasks().findByName(task), task);
        }
        // With only this plugin applied, the capture task must report that no client is
        // configured.
        assertEquals(false, ((RenderLibUiLaunchTask) project.getTasks().getByName("renderLibCaptureUi")).getClientConfigured().get());
    }

    @Test
    void loomWiresTheUiSourceSetRunClientAndTheClientChains() throws Exception {
        Project project = project("loom", "apply plugin: 'fabric-loom'\napply plugin: 'com.lannonia.renderlib'\nrenderLib { version = '1.1.0' }\n");
        assertNotNull(project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().findByName("renderlibUiTest"));
        JavaExec runClient = (JavaExec) project.getTasks().getByName("runClient");
        // The client is given the path of the launch request file under build/renderlib-ui as a
        // system property.
        assertTrue(runClient.getJvmArgs().contains("-Drenderlib.ui.request="
                + dir.resolve("loom/build/renderlib-ui/launch-request.json")), runClient.getJvmArgs().toString());
        assertTrue(names(runClient.getTaskDependencies().getDependencies(runClient))
                .containsAll(Set.of("renderlibUiTestClasses", "renderLibIndexUiViews")));
        // runClient is followed by cleanup and the update check, and the next three lines trace
        // the capture chain: capture, client, verify results, cleanup, each finalizing the one
        // before.
        assertEquals(Set.of("renderLibUiCleanup", "renderLibCheckUpdates"), finalizers(project, "runClient"));
        assertEquals(Set.of("renderLibCaptureUiClient"), finalizers(project, "renderLibCaptureUi"));
        assertEquals(Set.of("renderLibCaptureUiClientVerifyResults"), finalizers(project, "renderLibCaptureUiClient"));
        assertEquals(Set.of("renderLibCaptureUiClientCleanup"), finalizers(project, "renderLibCaptureUiClientVerifyResults"));
        Task check = project.getTasks().getByName("check");
        // renderLibValidate runs as part of check.
        assertTrue(names(check.getTaskDependencies().getDependencies(check)).contains("renderLibValidate"));
        // build is finalized by the update check and the skill sync.
        assertEquals(Set.of("renderLibCheckUpdates", "renderLibSyncSkills"), finalizers(project, "build"));
    }

    @Test
    void managedDependenciesFollowTheVersionAndMode() throws Exception {
        for (String name : List.of("render-lib", "renderlib-ui-testkit")) {
            // Both artifacts exist at 1.1.0 in the folder repository, matching the version in the
            // script.
            ModProject.publish(dir.resolve("maven"), name, "1.1.0", "{}");
        }
        // The repository named RenderLib is pointed at the local folder, so resolution needs no
        // network.
        String script = "apply plugin: 'fabric-loom'\napply plugin: 'com.lannonia.renderlib'\n"
                + "repositories.getByName('RenderLib').url = uri('" + dir.resolve("maven").toUri() + "')\n"
                + "renderLib { version = '1.1.0' }\n";
        Project embedded = project("embedded", script);
        // With no dependencyMode set, render-lib goes on the runtime classpath and into include,
        // and the testkit only on the UI test runtime classpath.
        assertEquals(List.of("render-lib-1.1.0.jar"), files(embedded, "runtimeClasspath"));
        assertEquals(List.of("render-lib-1.1.0.jar"), files(embedded, "include"));
        assertEquals(List.of("render-lib-1.1.0.jar", "renderlib-ui-testkit-1.1.0.jar"), files(embedded, "renderlibUiTestRuntimeClasspath"));

        // EXTERNAL still compiles against render-lib but puts nothing in include.
        Project external = project("external", script + "renderLib { dependencyMode = com.lannonia.gradle.RenderLibDependencyMode.EXTERNAL }\n");
        assertEquals(List.of("render-lib-1.1.0.jar"), files(external, "compileClasspath"));
        assertEquals(List.of(), files(external, "include"));
    }

    private static List<String> files(Project project, String configuration) {
        // getFiles resolves the configuration from the folder repository; names are sorted so
        // comparisons ignore order.
        return project.getConfigurations().getByName(configuration).getFiles().stream().map(File::getName).sorted().toList();
    }
}

/*
 * Gathers facts about the build environment into an ordered map and resolves up to three named
 * classpaths leniently to collect artifact paths. It passes the de-duplicated jar paths and the
 * configured versions to RenderLibDoctorInspection.inspect, then merges that result's errors,
 * warnings and mods into the map. Resolution failures become error strings instead of failing the
 * task. The finished map is pretty-printed once as JSON, written to doctor.json, wrapped in a
 * Markdown code block in doctor.md, and logged at lifecycle level.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Diagnostics describe the current local Gradle environment.")
public abstract class RenderLibDoctorTask extends DefaultTask {
    /**
     * These two properties come from the project's ObjectFactory rather than abstract managed
     * getters; the getters further down hand out these same instances.
     */
    private final Property<String> minecraftVersion = getProject().getObjects().property(String.class);
    private final Property<Integer> toolchainJavaFeature = getProject().getObjects().property(Integer.class);

    public RenderLibDoctorTask() {
        // Returning false makes Gradle treat the outputs as stale on every build, so the action
        // runs even when no input changed.
        getOutputs().upToDateWhen(task -> false);
    }

    @Input @Optional public abstract Property<String> getRenderLibVersion();
    @Input public abstract Property<Boolean> getLoomApplied();
    @Input public abstract Property<String> getDependencyMode();
    @Input public abstract Property<String> getGradleVersion();
    @Input public abstract Property<String> getJavaVersion();
    @OutputDirectory public abstract DirectoryProperty getReportDirectory();
    @Input @Optional public Property<String> getMinecraftVersion() { return minecraftVersion; }
    @Input public Property<Integer> getToolchainJavaFeature() { return toolchainJavaFeature; }

    @TaskAction
    public void diagnose() throws Exception {
        // LinkedHashMap keeps insertion order, so the keys appear in the JSON in the order they
        // are put here.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 2);
        report.put("pluginVersion", RenderLibPlugin.PLUGIN_VERSION);
        report.put("renderLibVersion", getRenderLibVersion().getOrNull());
        report.put("loomApplied", getLoomApplied().get());
        report.put("dependencyMode", getDependencyMode().get());
        report.put("gradleVersion", getGradleVersion().get());
        report.put("javaVersion", getJavaVersion().get());
        report.put("minecraftVersion", getMinecraftVersion().getOrNull());
        // get() fails when a property has no value, so the required inputs must be set before the
        // action runs; the two read with getOrNull may be absent and are stored as null.
        report.put("toolchainJavaFeature", getToolchainJavaFeature().get());

        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();
        List<Map<String, Object>> artifacts = new ArrayList<>();
        // Keyed by normalized absolute path, so a jar that appears in several configurations is
        // inspected once, while the artifacts list still records one entry per configuration and
        // path.
        LinkedHashSet<Path> jarPaths = new LinkedHashSet<>();
        for (String name : List.of("runtimeClasspath", "clientRuntimeClasspath", "renderlibUiTestRuntimeClasspath")) {
            Configuration configuration = getProject().getConfigurations().findByName(name);
            // Configurations that are missing or not resolvable are skipped without an error, so a
            // project without one of these names still gets a report.
            if (configuration == null || !configuration.isCanBeResolved()) continue;
            try {
                // Lenient view: resolution failures are collected instead of aborting the report.
                org.gradle.api.artifacts.ArtifactCollection resolved =
                        configuration.getIncoming().artifactView(view -> view.setLenient(true)).getArtifacts();
                // Each failure is prefixed with the configuration name, for example
                // "runtimeClasspath: <message>".
                resolved.getFailures().forEach(failure -> errors.add(name + ": " + failure.getMessage()));
                for (org.gradle.api.artifacts.result.ResolvedArtifactResult artifact : resolved.getArtifacts()) {
                    Path path = artifact.getFile().toPath().toAbsolutePath().normalize();
                    artifacts.add(Map.of(
                            "configuration", name,
                            "component", artifact.getId().getComponentIdentifier().getDisplayName(),
                            "path", path.toString()));
                    jarPaths.add(path);
                }
            } catch (RuntimeException failure) {
                errors.add(name + ": " + failure.getMessage());
            }
        }
        RenderLibDoctorInspection.Result inspection = RenderLibDoctorInspection.inspect(jarPaths,
                getRenderLibVersion().getOrNull(), getMinecraftVersion().getOrNull(),
                getToolchainJavaFeature().get());
        errors.addAll(inspection.errors());
        warnings.addAll(inspection.warnings());
        // These two checks run after the inspection results are merged, so their messages come
        // last in the errors list.
        if (!getLoomApplied().get()) errors.add("Fabric Loom is not applied.");
        if (!getRenderLibVersion().isPresent()) errors.add("No RenderLib version is configured.");
        report.put("resolvedArtifacts", artifacts);
        report.put("mods", inspection.mods());
        report.put("errors", errors);
        report.put("warnings", warnings);
        report.put("runtimeRendererProbe", "Not available in Gradle; use a real client compatibility capture.");
        // Healthy requires both an empty error list and a verified inspection; warnings alone
        // never make the report unhealthy.
        report.put("healthy", errors.isEmpty() && inspection.verified());

        Path directory = getReportDirectory().get().getAsFile().toPath();
        // The directory is created before the writes; each run replaces both report files.
        Files.createDirectories(directory);
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(report);
        Files.writeString(directory.resolve("doctor.json"), json);
        Files.writeString(directory.resolve("doctor.md"), "# RenderLib doctor\n\n```json\n" + json + "\n```\n");
        getLogger().lifecycle(json);
    }
}

/*
 * Records whether Loom is applied and whether a RenderLib version is set in a pretty-printed
 * validation.json under the report directory. It then fails the task if either is missing, and
 * only warns when the version looks dynamic.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/** Validates consumer configuration and writes a validation report. */
@DisableCachingByDefault(because = "Validation inspects the live consumer project configuration.")
public abstract class RenderLibValidateTask extends DefaultTask {
    @Input public abstract Property<Boolean> getLoomApplied();
    /**
     * Optional, so an unset version reaches the task as absent instead of failing Gradle's input
     * validation.
     */
    @Input @Optional public abstract Property<String> getRenderLibVersion();
    @OutputDirectory public abstract DirectoryProperty getReportDirectory();

    @TaskAction
    public void validateConfiguration() throws Exception {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("loomApplied", getLoomApplied().get());
        report.put("renderLibVersion", getRenderLibVersion().getOrNull());
        // valid is true only when both checks below would pass.
        report.put("valid", getLoomApplied().get() && getRenderLibVersion().isPresent());
        Path directory = getReportDirectory().get().getAsFile().toPath();
        Files.createDirectories(directory);
        Files.writeString(directory.resolve("validation.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));

        // The report is written first, so a failing build still leaves validation.json on disk
        // describing why.
        if (!getLoomApplied().get()) {
            throw new IllegalStateException("The com.lannonia.renderlib plugin must be applied alongside Fabric Loom.");
        }
        if (!getRenderLibVersion().isPresent()) {
            throw new IllegalStateException("Set renderLib.version or declare a com.lannonia:render-lib dependency before using RenderLib tooling.");
        }
        String version = getRenderLibVersion().get();
        // A version such as "1.2.+" or "[1.0,2.0)" matches here and is logged, but the task still
        // passes.
        if (version.contains("+") || version.contains("[") || version.contains("(") || version.equalsIgnoreCase("latest.release")) {
            getLogger().warn("Dynamic RenderLib version '{}' reduces migration and skill reproducibility.", version);
        }
    }
}

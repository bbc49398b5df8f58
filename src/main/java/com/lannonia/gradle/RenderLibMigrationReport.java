/*
 * Writes migration.json and migration.md into the report directory; Files.writeString truncates
 * any earlier report. The JSON holds versions, backup path, changed and categorized files, manual
 * actions, the compilation result and any failure. The Markdown gives a short header followed by
 * the manual actions.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Writes both a human-readable migration report and a stable machine-readable result.
final class RenderLibMigrationReport {
    void write(
            Path root,
            Path directory,
            String from,
            String to,
            Path backup,
            List<String> changed,
            List<String> manual,
            RenderLibMigrationCompilation.Result compilation,
            Map<String, List<String>> changes,
            String failure
    ) throws Exception {
        Files.createDirectories(directory);
        // A LinkedHashMap keeps the keys in this order in the JSON output.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("schemaVersion", 2);
        json.put("fromVersion", from);
        json.put("toVersion", to);
        json.put("backup", backup == null ? null : backup.toAbsolutePath().toString());
        json.put("changedFiles", changed);
        json.put("manualActions", manual);
        // "compiled" is true only for VERIFIED; the full state and reason are in "compilation".
        json.put("compiled", compilation.verified());
        json.put("compilation", compilation);
        json.put("changes", changes);
        json.put("failure", failure);
        Files.writeString(directory.resolve("migration.json"), new GsonBuilder().setPrettyPrinting().create().toJson(json));

        StringBuilder markdown = new StringBuilder()
                .append("# RenderLib migration\n\n")
                .append("- From: `").append(from).append("`\n")
                .append("- To: `").append(to).append("`\n")
                .append("- Compilation: `").append(compilation.state()).append("`\n")
                .append("- Backup: `").append(backup == null ? "none" : root.relativize(backup.toAbsolutePath())).append("`\n\n");
        // Manual actions follow the header one per line; with none, only a newline is added.
        Files.writeString(directory.resolve("migration.md"), markdown + String.join("\n", manual) + "\n");
    }
}

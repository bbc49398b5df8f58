/*
 * Moves a project's RenderLib dependency from its current version to a selected target by editing
 * files in place, and leaves a zip backup and a report behind. migrate() first resolves the target
 * through RenderLibVersionSelection and checks Minecraft compatibility. It then computes text
 * replacements, preflights and snapshots the tracked files, writes the backup, optionally runs an
 * OpenRewrite recipe, writes the replacements and optionally compiles. On every exit, including
 * the early return when nothing needs changing and any thrown exception, the finally block
 * inventories files again, diffs them against the snapshot, records created files beside the
 * backup and writes the report. The snapshot and backup are taken before any write, so the diff
 * and restore hint describe the pre-edit tree.
 */
package com.lannonia.gradle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;
import org.gradle.work.DisableCachingByDefault;

/// Migrates RenderLib after creating a restorable backup.
@DisableCachingByDefault(because = "The task intentionally edits consumer sources and build metadata.")
public abstract class RenderLibMigrateTask extends DefaultTask {
    /**
     * These properties come from the project's object factory instead of abstract getters, and
     * their defaults are set as conventions in the constructor.
     */
    private final Property<Boolean> offline = getProject().getObjects().property(Boolean.class);
    private final Property<String> minecraftVersion = getProject().getObjects().property(String.class);
    private final ListProperty<String> compilationTasks = getProject().getObjects().listProperty(String.class);
    private final Property<String> migrationProjectPath = getProject().getObjects().property(String.class);
    private final ConfigurableFileCollection sourceDirectories = getProject().getObjects().fileCollection();
    private final DirectoryProperty wrapperRoot = getProject().getObjects().directoryProperty();

    @Input public abstract Property<String> getCurrentVersion();
    @Input @Optional public abstract Property<String> getTargetVersion();
    @Input public abstract Property<String> getReleaseEndpoint();
    @Input public abstract Property<Boolean> getVerifyCompilation();
    @Input public Property<Boolean> getOffline() { return offline; }
    @Input @Optional public Property<String> getMinecraftVersion() { return minecraftVersion; }
    @Input public ListProperty<String> getCompilationTasks() { return compilationTasks; }
    @Input public Property<String> getMigrationProjectPath() { return migrationProjectPath; }
    @Internal public ConfigurableFileCollection getSourceDirectories() { return sourceDirectories; }
    @Internal public DirectoryProperty getWrapperRoot() { return wrapperRoot; }

    public RenderLibMigrateTask() {
        // By default verification runs classes and testClasses in the root project (":"). The
        // wrapper root lazily follows the project root unless it is set separately.
        compilationTasks.convention(List.of("classes", "testClasses"));
        offline.convention(false);
        migrationProjectPath.convention(":");
        wrapperRoot.convention(getProjectRoot());
        // Never up to date: the migration is re-evaluated on every run.
        getOutputs().upToDateWhen(task -> false);
    }

    /**
     * Setting this option replaces the convention list entirely. For example, "classes,
     * ,:app:test" becomes ["classes", ":app:test"].
     */
    @Option(option = "compile-tasks", description = "Comma-separated Gradle tasks for migration verification.")
    public void compilationTasksOption(String tasks) {
        // Splitting "a,,b" yields an empty element, and the filter drops it after trimming.
        compilationTasks.set(Arrays.stream(tasks.split(",")).map(String::trim).filter(task -> !task.isEmpty()).toList());
    }

    /**
     * The project root and backup directory are not fingerprinted; the report directory is the
     * only declared output.
     */
    @Internal public abstract DirectoryProperty getProjectRoot();
    @Internal public abstract DirectoryProperty getBackupDirectory();
    @OutputDirectory public abstract DirectoryProperty getReportDirectory();

    /**
     * When this is unset, requestedTarget stays null and RenderLibVersionSelection picks the
     * target itself.
     */
    @Option(option = "target", description = "Exact target RenderLib version. Defaults to the latest compatible stable release.")
    public void targetOption(String targetVersion) { getTargetVersion().set(targetVersion); }

    @TaskAction
    public void migrate() throws Exception {
        // The root is made absolute and normalized so the relativize and startsWith checks here
        // and in the backup code compare like with like.
        Path root = getProjectRoot().get().getAsFile().toPath().toAbsolutePath().normalize();
        Path reportDirectory = getReportDirectory().get().getAsFile().toPath();
        String current = getCurrentVersion().get();
        String requestedTarget = getTargetVersion().isPresent() ? getTargetVersion().get() : null;
        // This starts as the requested version or the current one, so the report still names a
        // target if selection throws.
        String targetVersion = requestedTarget == null ? current : requestedTarget;
        String projectPath = getMigrationProjectPath().get();
        // Relative task names are qualified with the migration project. With ":app", "classes"
        // becomes ":app:classes"; with ":" it becomes ":classes"; ":other:test" is kept as is.
        List<String> verificationTasks = compilationTasks.get().stream()
                .map(task -> task.startsWith(":") ? task : (projectPath.equals(":") ? ":" : projectPath + ":") + task)
                .toList();
        // These are initialized before the try block because the finally block reads them on every
        // path. A null backup means no archive exists, and an empty snapshot makes changes()
        // report nothing.
        Path backup = null;
        Map<Path, byte[]> before = Map.of();
        List<String> manual = new ArrayList<>();
        String error = null;
        RenderLibMigrationCompilation.Result compilation = new RenderLibMigrationCompilation.Result(RenderLibMigrationCompilation.State.SKIPPED, verificationTasks, "No edits applied.");
        RenderLibMigrationRewrite rewrite = new RenderLibMigrationRewrite();
        try {
            // Runs before release lookup and any file access, so a rejected source layout stops
            // the task with nothing touched.
            RenderLibMigrationScope.requireLocalSources(root, sourceDirectories.getFiles().stream().map(File::toPath).toList());
            // An explicit minecraftVersion wins; otherwise minecraft_version is read from
            // gradle.properties. A missing file or key gives "", which the next line turns into
            // null.
            String minecraft = getMinecraftVersion().getOrElse(Objects.toString(readProperty(root.resolve("gradle.properties"), "minecraft_version"), ""));
            if (minecraft.isEmpty()) minecraft = null;
            // Release metadata is kept under .gradle/renderlib/release-metadata, and the offline
            // flag is passed through to the client.
            var target = new RenderLibVersionSelection(new RenderLibReleaseClient(root.resolve(".gradle/renderlib/release-metadata"), 900L, offline.get()))
                    .select(getReleaseEndpoint().get(), current, requestedTarget, minecraft, getLogger());
            targetVersion = target.version();
            // The early return still runs the finally block, which writes a report with empty
            // change lists because the snapshot is still empty.
            if (target.version().equals(current)) {
                getLogger().lifecycle("RenderLib is already at {}.", current);
                return;
            }
            // Checked before any backup or edit, so a mismatch leaves the tree unchanged and gives
            // no restore hint.
            verifyMinecraftCompatibility(target, minecraft);
            Map<Path, String> replacements = rewrite.replacements(root, current, target.version());
            // Fails only when there are no text replacements and no recipe. This happens before
            // the backup, so nothing has been written yet.
            if (replacements.isEmpty() && target.recipe() == null) throw new IllegalStateException("No recognized RenderLib version declaration was found.");
            List<Path> files = trackedFiles(root);
            // Preflight runs before the snapshot, so unsafe or oversized files abort the run
            // before every file is read into memory.
            RenderLibMigrationBackup.preflight(root, files);
            // The snapshot holds absolute paths and bytes as they were before any edit; changes()
            // and recordCreated() compare against it.
            before = snapshot(files);
            backup = new RenderLibMigrationBackup().create(root, getBackupDirectory().get().getAsFile().toPath(), files, current, target.version());
            // The recipe runs only after the backup exists. Replacements are then recomputed from
            // the files as the recipe left them, so the first pass's contents do not overwrite the
            // recipe's output.
            if (target.recipe() != null) {
                rewrite.runOpenRewrite(root, getWrapperRoot().get().getAsFile().toPath(), getMigrationProjectPath().get(), target);
                replacements = rewrite.replacements(root, current, target.version());
            }
            for (var replacement : replacements.entrySet()) {
                Files.writeString(replacement.getKey(), replacement.getValue());
            }
            // Verification uses the wrapper under wrapperRoot; when it is disabled, the result is
            // SKIPPED with its own reason.
            compilation = getVerifyCompilation().get() ? new RenderLibMigrationCompilation().verify(getWrapperRoot().get().getAsFile().toPath(), verificationTasks, getLogger()) : new RenderLibMigrationCompilation.Result(RenderLibMigrationCompilation.State.SKIPPED, verificationTasks, "Verification was explicitly disabled.");
            // With verification enabled, any state but VERIFIED fails the task, including SKIPPED
            // for a missing wrapper or empty task list. The edits stay on disk.
            if (getVerifyCompilation().get() && !compilation.verified()) {
                throw new IllegalStateException("Migration edits were kept; compilation " + compilation.state() + ": " + compilation.reason());
            }
            getLogger().lifecycle("Migrated RenderLib {} to {}. Backup: {}", current, target.version(), backup);
        } catch (Exception exception) {
            error = exception.toString();
            manual.add("Migration did not finish: " + exception.getMessage());
            if (backup != null) manual.add("Edits were kept. Restore with renderLibRestoreMigration --backup " + backup.getFileName());
            throw exception;
        } finally {
            // An inventory failure here is noted but does not replace an earlier error in the
            // report.
            List<Path> after;
            try {
                after = trackedFiles(root);
            } catch (IOException exception) {
                after = List.of();
                manual.add("Could not inventory final files: " + exception.getMessage());
                if (error == null) {
                    error = exception.toString();
                }
            }
            // With an empty snapshot (early return or failure before the snapshot), every category
            // comes back empty.
            Map<String, List<String>> changes = changes(root, before, after);
            if (backup != null) {
                // The created-files sidecar is written only when an archive exists to sit beside.
                new RenderLibMigrationBackup().recordCreated(root, backup, before, after);
            }
            // All three categories are flattened into one alphabetically sorted list of relative
            // paths.
            List<String> changed = changes.values().stream()
                    .flatMap(List::stream)
                    .sorted()
                    .toList();
            new RenderLibMigrationReport().write(root, reportDirectory, current, targetVersion, backup, changed, manual, compilation, changes, error);
        }
    }

    /**
     * Passes when either side is unknown or both match. For example, a target for 1.21.1 in a
     * project on 1.20.1 throws.
     */
    private static void verifyMinecraftCompatibility(RenderLibReleaseTarget target, String minecraft) {
        if (target.minecraft() == null || minecraft == null || target.minecraft().equals(minecraft)) {
            return;
        }
        throw new IllegalStateException("RenderLib " + target.version() + " targets Minecraft "
                + target.minecraft() + ", but this project targets " + minecraft
                + ". This migration intentionally does not change the Minecraft/Fabric stack.");
    }

    /**
     * A LinkedHashMap keeps inventory order. Every file is held in memory, bounded by the
     * preflight limits checked just before.
     */
    private static Map<Path, byte[]> snapshot(Iterable<Path> files) throws IOException {
        Map<Path, byte[]> result = new LinkedHashMap<>();
        for (Path file : files) result.put(file, Files.readAllBytes(file));
        return result;
    }

    /**
     * Detection is by exact byte comparison against the snapshot, with paths relativized and
     * written with forward slashes. Created files are listed only when a snapshot exists, so an
     * early exit never reports the whole tree as new.
     */
    private static Map<String, List<String>> changes(Path root, Map<Path, byte[]> before, List<Path> after) throws IOException {
        List<String> modified = new ArrayList<>();
        List<String> deleted = new ArrayList<>();
        List<String> created = new ArrayList<>();
        for (var entry : before.entrySet()) {
            String relative = root.relativize(entry.getKey()).toString().replace('\\', '/');
            // A snapshot file that is missing now counts as deleted; one whose bytes differ counts
            // as modified.
            if (!Files.exists(entry.getKey())) deleted.add(relative);
            else if (!Arrays.equals(entry.getValue(), Files.readAllBytes(entry.getKey()))) modified.add(relative);
        }
        if (!before.isEmpty()) {
            for (Path file : after) {
                if (!before.containsKey(file)) {
                    created.add(root.relativize(file).toString().replace('\\', '/'));
                }
            }
        }
        // Map.of has unspecified iteration order and is immutable; the flat list built from it is
        // sorted afterwards.
        return Map.of("modified", modified, "deleted", deleted, "created", created);
    }

    /**
     * The backup and report directories are passed to the inventory alongside the root.
     */
    private List<Path> trackedFiles(Path root) throws IOException {
        return RenderLibMigrationScope.inventory(root, List.of(
                getBackupDirectory().get().getAsFile().toPath(),
                getReportDirectory().get().getAsFile().toPath()
        ));
    }

    /**
     * Returns null when the file is absent or the key is missing; Properties.load handles escapes
     * and continuation lines.
     */
    private static String readProperty(Path path, String key) throws IOException {
        if (!Files.isRegularFile(path)) return null;
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(path)) {
            properties.load(reader);
        }
        return properties.getProperty(key);
    }
}

/*
 * Picks one migration backup zip and passes it, with the project root, to
 * RenderLibMigrationRestore to restore the project's files. The backup is either the name given
 * through the backup property or the --backup option, or else the newest .zip in the backup
 * directory. Either way, the chosen path must lie inside the backup directory and be a regular
 * file before the restore runs.
 */
package com.lannonia.gradle;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Comparator;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;
import org.gradle.work.DisableCachingByDefault;

/** Restores a consumer project from a RenderLib migration backup. */
@DisableCachingByDefault(because = "The task intentionally restores consumer files.")
public abstract class RenderLibRestoreMigrationTask extends DefaultTask {
    /**
     * Optional, so leaving it unset selects the newest backup rather than failing.
     */
    @Input
    @Optional
    public abstract Property<String> getBackupName();

    @Internal
    public abstract DirectoryProperty getProjectRoot();

    @Internal
    public abstract DirectoryProperty getBackupDirectory();

    @Option(option = "backup", description = "Backup filename. Defaults to the newest migration backup.")
    public void backupOption(String backupName) {
        getBackupName().set(backupName);
    }

    @TaskAction
    public void restore() throws IOException {
        // Both paths are made absolute and normalized so the startsWith containment check below
        // compares like with like.
        Path root = getProjectRoot().get().getAsFile().toPath().toAbsolutePath().normalize();
        Path backups = getBackupDirectory().get().getAsFile().toPath().toAbsolutePath().normalize();
        Path backup;
        if (getBackupName().isPresent()) {
            // A name such as "../other.zip" normalizes to a path outside the backup directory, and
            // the check below rejects it.
            backup = backups.resolve(getBackupName().get()).normalize();
        } else {
            // Files.list looks only at direct children, and the try block closes the directory
            // stream.
            try (Stream<Path> stream = Files.list(backups)) {
                // The newest modification time wins, and the file name breaks ties: "a.zip" and
                // "b.zip" with equal times yield "b.zip". An empty listing throws.
                backup = stream.filter(path -> path.toString().endsWith(".zip"))
                    .max(Comparator.comparing(RenderLibRestoreMigrationTask::modified)
                        .thenComparing(path -> path.getFileName().toString()))
                    .orElseThrow(() -> new IllegalStateException("No RenderLib migration backups exist."));
            }
        }
        // Rejects explicit names that escape the directory, name a missing file or name a
        // directory.
        if (!backup.startsWith(backups) || !Files.isRegularFile(backup)) {
            throw new IllegalStateException("Invalid RenderLib migration backup: " + backup);
        }

        new RenderLibMigrationRestore().restore(root, backup);
        getLogger().lifecycle("Restored RenderLib migration backup {}.", backup);
    }

    /**
     * Wraps IOException as unchecked so it can be thrown from inside the comparator lambda.
     */
    private static FileTime modified(Path path) {
        try {
            return Files.getLastModifiedTime(path);
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }
}

package com.lannonia.gradle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

/// Decides which project files a migration may touch and therefore backs up.
final class RenderLibMigrationScope {
    private static final Set<String> SKIPPED = Set.of(".git", ".gradle", "build");

    private RenderLibMigrationScope() {
    }

    /// Refuses source directories outside the project root, whose files a backup could not restore.
    static void requireLocalSources(Path root, List<Path> sourceDirectories) {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        List<Path> outside = sourceDirectories.stream()
                .map(directory -> directory.toAbsolutePath().normalize())
                .filter(directory -> !directory.startsWith(normalizedRoot))
                .toList();
        if (!outside.isEmpty()) {
            throw new IllegalStateException("RenderLib migration cannot back up source directories outside the project "
                    + normalizedRoot + ": " + outside);
        }
    }

    /// The sorted regular files under root, without symbolic links, the root's .git, .gradle and
    /// build directories, or any excluded directory.
    static List<Path> inventory(Path root, List<Path> excluded) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        List<Path> skipped = Stream.concat(
                SKIPPED.stream().map(normalizedRoot::resolve),
                excluded.stream().map(path -> path.toAbsolutePath().normalize())).toList();
        try (Stream<Path> files = Files.walk(normalizedRoot)) {
            return files.filter(file -> skipped.stream().noneMatch(file::startsWith))
                    .filter(file -> Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS))
                    .sorted()
                    .toList();
        }
    }
}

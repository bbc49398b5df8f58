package com.lannonia.gradle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** Removes a UI run's previous output so no stale image or report survives into the next run. */
final class UiScenarioOutput {
    private UiScenarioOutput() {
    }

    static void clear(Path captureDirectory, Path sessionBuildDirectory, Path request, Path index) throws IOException {
        Path capture = captureDirectory.toAbsolutePath().normalize();
        Path build = sessionBuildDirectory.toAbsolutePath().normalize();
        // Both refusals come before the first deletion.
        if (!capture.startsWith(build) || capture.equals(build)) {
            throw new IllegalStateException("RenderLib UI output must lie inside the build directory " + build + ": " + capture);
        }
        for (Path input : new Path[]{request, index}) {
            if (input.toAbsolutePath().normalize().startsWith(capture)) {
                throw new IllegalStateException("RenderLib UI output directory " + capture + " holds the launch input " + input);
            }
        }
        if (!Files.exists(capture)) return;
        try (Stream<Path> files = Files.walk(capture)) {
            // Children are deleted before their directories.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        }
    }
}

/*
 * Runs the selected Gradle tasks through the project's wrapper in a child process with inherited
 * console output, and maps the outcome to VERIFIED, SKIPPED or FAILED with a reason. A missing
 * wrapper or empty task list skips the run, a timeout or non-zero exit fails it, and exit status 0
 * verifies it.
 */
package com.lannonia.gradle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.gradle.api.logging.Logger;

/// Runs a real consumer compile after source migration and reports the result explicitly.
final class RenderLibMigrationCompilation {
    enum State { VERIFIED, SKIPPED, FAILED }

    record Result(State state, List<String> tasks, String reason) {
        boolean verified() { return state == State.VERIFIED; }
    }

    Result verify(Path root, List<String> tasks, Logger logger) throws Exception {
        // os.name chooses between gradlew.bat and the gradlew shell script.
        boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
        Path wrapper = root.resolve(windows ? "gradlew.bat" : "gradlew");
        if (!Files.isRegularFile(wrapper)) {
            logger.warn("No Gradle wrapper was found; post-migration compilation was skipped.");
            return new Result(
                    State.SKIPPED,
                    tasks,
                    "No Gradle wrapper was found."
            );
        }
        // Returning here is required, because tasks.get(0) below would throw on an empty list.
        if (tasks.isEmpty()) {
            return new Result(
                    State.SKIPPED,
                    tasks,
                    "No compilation tasks were selected."
            );
        }

        // wrapperCommand builds the launch with the first task; the remaining tasks and
        // --no-daemon are appended after it.
        List<String> command = RenderLibMigrationRewrite.wrapperCommand(root, wrapper, windows, tasks.get(0));
        command.addAll(tasks.subList(1, tasks.size()));
        command.add("--no-daemon");
        Process process = new ProcessBuilder(command)
                .directory(root.toFile())
                .inheritIO()
                .start();
        // Bound the wait so a hung build cannot block the task indefinitely.
        if (!process.waitFor(10L, TimeUnit.MINUTES)) {
            // Descendants are killed first, since destroying only the wrapper process can leave
            // the build it started running.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            return new Result(State.FAILED, tasks, "Compilation exceeded ten minutes.");
        }
        return new Result(
                process.exitValue() == 0 ? State.VERIFIED : State.FAILED,
                tasks,
                "Gradle exited with status " + process.exitValue() + "."
        );
    }
}

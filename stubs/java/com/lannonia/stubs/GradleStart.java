/*
 * Stand-in for Gradle's command line (see README.md, "Stand-ins"). No Gradle distribution can be
 * had here, so this runs tasks of a mod project through ProjectBuilder from Gradle's served
 * runtime, as shared/DESIGN.md ("The start") describes. stubs/gradlew starts it.
 */
package com.lannonia.stubs;

import java.io.File;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.project.ProjectStateInternal;
import org.gradle.api.tasks.Copy;
import org.gradle.api.tasks.bundling.AbstractArchiveTask;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.api.tasks.options.Option;
import org.gradle.api.tasks.testing.Test;
import org.gradle.testfixtures.ProjectBuilder;

public final class GradleStart {
    private final PrintStream out;
    private final Set<Task> started = new HashSet<>();
    private final Map<Task, Throwable> failed = new HashMap<>();

    private GradleStart(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    /** Runs `[-p DIR] [--offline] TASK [--option value]...` and returns the exit code. */
    public static int run(String[] args, PrintStream out) {
        try {
            new GradleStart(out).start(args);
            out.println("BUILD SUCCESSFUL");
            return 0;
        } catch (Throwable failure) {
            out.println();
            out.println("FAILURE: Build failed with an exception.");
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                if (cause.getMessage() != null) out.println("> " + cause.getMessage());
            }
            out.println();
            out.println("BUILD FAILED");
            return 1;
        }
    }

    private void start(String[] args) throws Throwable {
        Path directory = Path.of(".");
        boolean offline = false;
        List<String> rest = new ArrayList<>();
        for (int index = 0; index < args.length; index++) {
            switch (args[index]) {
                case "-p", "--project-dir" -> directory = Path.of(args[++index]);
                case "--offline" -> offline = true;
                // The option is accepted and ignored, since everything here already runs in this
                // one JVM.
                case "--no-daemon" -> { }
                default -> rest.add(args[index]);
            }
        }
        Project project = project(directory.toAbsolutePath().normalize(), offline);
        List<Task> requested = new ArrayList<>();
        for (int index = 0; index < rest.size(); index++) {
            String argument = rest.get(index);
            if (!argument.startsWith("--")) {
                // Only an exact task name is found, with one leading colon dropped; Gradle also
                // matches camel-case abbreviations, which here fail in getByName.
                requested.add(project.getTasks().getByName(argument.replaceFirst("^:", "")));
                continue;
            }
            if (requested.isEmpty()) throw new GradleException("Unknown command-line option '" + argument + "'.");
            String name = argument.substring(2);
            String value = null;
            if (name.contains("=")) {
                value = name.substring(name.indexOf('=') + 1);
                name = name.substring(0, name.indexOf('='));
            }
            Task task = requested.get(requested.size() - 1);
            Method method = option(task, name);
            boolean flag = method.getParameterTypes()[0] == boolean.class;
            if (value == null && !flag) value = rest.get(++index);
            invoke(method, task, flag ? (Object) Boolean.TRUE : value);
        }
        if (requested.isEmpty()) throw new GradleException("No task was named.");
        for (Task task : requested) execute(task);
    }

    /** A project for the directory with its gradle.properties, build.gradle applied and evaluated. */
    public static Project project(Path directory, boolean offline) throws Exception {
        // Each run gets a new, empty Gradle user home, so nothing is cached between runs as it is
        // in Gradle's shared user home.
        Project project = ProjectBuilder.builder()
                .withProjectDir(directory.toFile())
                .withName(directory.getFileName().toString())
                .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
                .build();
        project.getGradle().getStartParameter().setOffline(offline);
        Path properties = directory.resolve("gradle.properties");
        if (Files.isRegularFile(properties)) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(properties, StandardCharsets.UTF_8)) {
                values.load(reader);
            }
            values.forEach((key, value) -> project.getExtensions().getExtraProperties().set(key.toString(), value));
        }
        project.apply(Map.of("from", "build.gradle"));
        ((ProjectInternal) project).getProjectEvaluationBroadcaster()
                .afterEvaluate(project, (ProjectStateInternal) project.getState());
        return project;
    }

    /**
     * Runs a task after its dependencies, once, then its finalizers, also when it failed. A task
     * whose dependency failed does not run, finalizer or not.
     */
    private void execute(Task task) throws Throwable {
        if (!started.add(task)) {
            if (failed.containsKey(task)) throw failed.get(task);
            return;
        }
        // Only task dependencies decide the order; mustRunAfter and shouldRunAfter, which Gradle
        // honours, are ignored here.
        for (Task dependency : sorted(task.getTaskDependencies().getDependencies(task))) execute(dependency);
        Throwable failure = null;
        try {
            // Every task's actions run each time, without Gradle's up-to-date or build cache
            // checks.
            perform(task);
        } catch (Throwable error) {
            failure = new GradleException("Execution failed for task '" + task.getPath() + "'.", error);
            failed.put(task, failure);
        }
        for (Task finalizer : sorted(task.getFinalizedBy().getDependencies(task))) {
            try {
                execute(finalizer);
            } catch (Throwable error) {
                if (failure == null) failure = error;
            }
        }
        if (failure != null) throw failure;
    }

    private void perform(Task task) throws Throwable {
        TaskInternal internal = (TaskInternal) task;
        if (!internal.getOnlyIf().isSatisfiedBy(internal)) {
            out.println("> Task " + task.getPath() + " SKIPPED");
            return;
        }
        // The start runs no unit tests; a project without test classes has nothing to run, as in Gradle.
        if (task instanceof Test test && test.getTestClassesDirs().getAsFileTree().isEmpty()) {
            out.println("> Task " + task.getPath() + " NO-SOURCE");
            return;
        }
        out.println("> Task " + task.getPath());
        if (task instanceof AbstractArchiveTask archive) {
            Files.createDirectories(archive.getDestinationDirectory().get().getAsFile().toPath());
        }
        if (task instanceof JavaCompile compile) {
            compile(compile);
        } else if (task instanceof Copy copy) {
            task.getProject().copy(spec -> spec.with(copy).into(copy.getDestinationDir()));
        } else {
            for (Action<? super Task> action : task.getActions()) action.execute(task);
        }
    }

    private static void compile(JavaCompile task) throws Exception {
        Set<File> sources = task.getSource().getFiles();
        if (sources.isEmpty()) return;
        File destination = task.getDestinationDirectory().get().getAsFile();
        // A full recompilation, so no class of a deleted source survives.
        task.getProject().delete(destination);
        Files.createDirectories(destination.toPath());
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        try (StandardJavaFileManager files = compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8)) {
            List<String> options = List.of("-d", destination.getPath(), "-classpath", task.getClasspath().getAsPath());
            if (!compiler.getTask(null, files, null, options, null, files.getJavaFileObjectsFromFiles(sources)).call()) {
                throw new GradleException("Compilation failed; see the compiler error output for details.");
            }
        }
    }

    private static Method option(Task task, String name) {
        for (Class<?> type = task.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                Option option = method.getAnnotation(Option.class);
                if (option != null && option.option().equals(name)) return method;
            }
        }
        throw new GradleException("Unknown command-line option '--" + name + "' for task '" + task.getPath() + "'.");
    }

    private static void invoke(Method method, Task task, Object value) throws Throwable {
        try {
            method.invoke(task, value);
        } catch (InvocationTargetException failure) {
            throw failure.getCause();
        }
    }

    private static List<Task> sorted(Set<? extends Task> tasks) {
        return tasks.stream().<Task>map(task -> task).sorted(Comparator.comparing(Task::getPath)).toList();
    }
}

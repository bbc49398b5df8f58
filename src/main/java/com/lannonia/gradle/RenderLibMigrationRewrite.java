package com.lannonia.gradle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Rewrites the RenderLib version declarations and runs a release's OpenRewrite recipe.
final class RenderLibMigrationRewrite {
    /// Nothing that may continue a version may follow it, so 1.0.1 never matches inside 1.0.10.
    private static final String END = "(?![0-9A-Za-z.+-])";

    /// The new text of each file whose declaration of current changes to target; the same three
    /// declarations that RenderLibVersions.declaredVersion reads.
    Map<Path, String> replacements(Path root, String current, String target) throws Exception {
        String version = Pattern.quote(current);
        Map<Path, List<Pattern>> declarations = new LinkedHashMap<>();
        declarations.put(root.resolve("gradle.properties"),
                List.of(Pattern.compile("(?m)^(\\s*renderlib_version\\s*[=:]\\s*)" + version + END)));
        List<Pattern> scripts = List.of(
                // A block nested one level deep, such as uiTesting { }, is passed over whole, so a
                // version inside it is never taken for RenderLib's.
                Pattern.compile("(renderLib\\s*\\{(?:[^{}]|\\{[^{}]*\\})*?\\bversion\\b(?:\\s*=|\\s*\\.set\\s*\\(|\\s*\\()?\\s*[\"'])"
                        + version + "(?=[\"'])"),
                Pattern.compile("(com\\.lannonia:render-lib:)" + version + END));
        declarations.put(root.resolve("build.gradle"), scripts);
        declarations.put(root.resolve("build.gradle.kts"), scripts);
        Map<Path, String> result = new LinkedHashMap<>();
        for (Map.Entry<Path, List<Pattern>> declaration : declarations.entrySet()) {
            if (!Files.isRegularFile(declaration.getKey())) continue;
            String original = Files.readString(declaration.getKey());
            String text = original;
            for (Pattern pattern : declaration.getValue()) {
                text = pattern.matcher(text).replaceAll("$1" + Matcher.quoteReplacement(target));
            }
            if (!text.equals(original)) result.put(declaration.getKey(), text);
        }
        return result;
    }

    /// Runs the target's recipe through the project's wrapper, with an init script kept outside the
    /// project that applies the OpenRewrite plugin to the project at projectPath.
    void runOpenRewrite(Path root, Path wrapperRoot, String projectPath, RenderLibReleaseTarget target) throws Exception {
        boolean windows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");
        Path wrapper = wrapperRoot.resolve(windows ? "gradlew.bat" : "gradlew");
        if (!Files.isRegularFile(wrapper)) {
            throw new IllegalStateException("RenderLib " + target.version() + " needs its OpenRewrite recipe, but no Gradle wrapper exists: " + wrapper);
        }
        Path initScript = Files.createTempFile("renderlib-openrewrite", ".gradle");
        try {
            Files.writeString(initScript, """
                    initscript {
                        repositories { gradlePluginPortal() }
                        dependencies { classpath 'org.openrewrite:plugin:latest.release' }
                    }
                    allprojects {
                        if (path == '%s') {
                            apply plugin: org.openrewrite.gradle.RewritePlugin
                            repositories { mavenCentral() }
                            dependencies { rewrite '%s' }
                            rewrite { activeRecipe('%s') }
                        }
                    }
                    """.formatted(projectPath, target.recipe().artifact(), target.recipe().name()));
            List<String> command = wrapperCommand(wrapperRoot, wrapper, windows, "--init-script");
            command.add(initScript.toString());
            command.add((projectPath.equals(":") ? ":" : projectPath + ":") + "rewriteRun");
            command.add("--no-daemon");
            Process process = new ProcessBuilder(command).directory(wrapperRoot.toFile()).inheritIO().start();
            if (!process.waitFor(10L, TimeUnit.MINUTES)) {
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                throw new IllegalStateException("OpenRewrite recipe " + target.recipe().name() + " exceeded ten minutes.");
            }
            if (process.exitValue() != 0) {
                throw new IllegalStateException("OpenRewrite recipe " + target.recipe().name()
                        + " failed with status " + process.exitValue() + " in " + root);
            }
        } finally {
            Files.deleteIfExists(initScript);
        }
    }

    /// A command list the caller may extend: the wrapper with its first argument, through cmd.exe
    /// on Windows.
    static List<String> wrapperCommand(Path root, Path wrapper, boolean windows, String first) {
        String script = root.resolve(wrapper).toAbsolutePath().toString();
        return new ArrayList<>(windows ? List.of("cmd.exe", "/c", script, first) : List.of(script, first));
    }
}

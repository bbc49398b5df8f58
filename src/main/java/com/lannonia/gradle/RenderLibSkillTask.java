/*
 * Keeps "use-renderlib" skill directories in coding-harness skill roots in line with the
 * configured RenderLib version. synchronize gathers the roots and chooses targets, then uses each
 * target's marker file, which records the installed version and a SHA-256 digest of the tree, to
 * sort it as pending, conflicting or current. If anything is pending and the task is not offline,
 * the versioned zip is downloaded once and installed into every pending target. installArchive
 * extracts into a staging directory beside the target, validates SKILL.md and the release
 * manifest, writes the marker and then swaps staging in by moving directories. It keeps a backup
 * of an adopted unmanaged directory and moves the old copy back if the swap fails.
 */
package com.lannonia.gradle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(
        because = "The task manages external coding-harness skill directories.")
public abstract class RenderLibSkillTask extends DefaultTask {
    private static final String SKILL_NAME = "use-renderlib";
    /**
     * Must ship inside the archive with schemaVersion 1 and the requested renderLibVersion.
     */
    private static final String RELEASE_MANIFEST = ".renderlib-release.json";
    /**
     * Written into each installed target, and its presence is what marks a directory as managed.
     */
    private static final String MARKER = ".renderlib-managed.json";

    /**
     * Created through the project's ObjectFactory rather than as an abstract getter. Its default
     * of false is set in the constructor.
     */
    private final Property<Boolean> adoptUnmanaged =
            getProject().getObjects().property(Boolean.class);

    public RenderLibSkillTask() {
        getAdoptUnmanaged().convention(false);
    }

    @Input
    public Property<Boolean> getAdoptUnmanaged() {
        return adoptUnmanaged;
    }

    @Option(
            option = "adopt-unmanaged",
            description = "Backs up and adopts existing unmarked use-renderlib skills.")
    public void adoptUnmanaged(boolean adopt) {
        getAdoptUnmanaged().set(adopt);
    }

    @Input
    public abstract Property<String> getRenderLibVersion();

    @Input
    public abstract Property<String> getDownloadBaseUrl();

    @Input
    public abstract Property<Boolean> getInstallMissing();

    @Input
    public abstract Property<Boolean> getOffline();

    @Input
    public abstract Property<Boolean> getGlobalSearchEnabled();

    @Internal
    public abstract DirectoryProperty getProjectRoot();

    @TaskAction
    public void synchronize() throws Exception {
        Path project = getProjectRoot().get().getAsFile().toPath().toAbsolutePath().normalize();
        List<Path> roots = skillRoots(project);
        List<Path> targets = new ArrayList<>();
        for (Path root : roots) {
            Path target = root.resolve(SKILL_NAME);
            // When installing missing skills, a root is used if it already exists or lies inside
            // the project, so absent roots outside the project, such as ones in the home
            // directory, are not created. Otherwise only targets that already carry a marker are
            // kept.
            if (getInstallMissing().get()) {
                if (!Files.isDirectory(root) && !root.startsWith(project)) {
                    continue;
                }
                targets.add(target);
            } else if (Files.isRegularFile(target.resolve(MARKER))) {
                targets.add(target);
            }
        }
        if (targets.isEmpty() && getInstallMissing().get()) {
            targets.add(project.resolve(".agents/skills").resolve(SKILL_NAME));
        }
        if (targets.isEmpty()) {
            getLogger().info("No managed RenderLib skill installations were found.");
            return;
        }

        String renderLibVersion = getRenderLibVersion().get();
        // The version goes into the archive file name and the download URL, so only letters,
        // digits, '.', '+' and '-' are allowed: "1.2.0+mc1.20" passes, while "../x" fails.
        if (!renderLibVersion.matches("[0-9A-Za-z.+-]+")) {
            throw new IllegalArgumentException("Invalid RenderLib skill version: " + renderLibVersion);
        }
        List<Path> pending = new ArrayList<>();
        List<String> conflicts = new ArrayList<>();
        for (Path target : targets) {
            Path marker = target.resolve(MARKER);
            // A target with no marker that exists, including as a symlink that is not followed, is
            // a conflict unless adoption is on. An absent one is installed fresh.
            if (!Files.isRegularFile(marker)) {
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                        && !getAdoptUnmanaged().get()) {
                    conflicts.add(target + " (unmanaged; use --adopt-unmanaged to preserve a backup and adopt)");
                } else {
                    pending.add(target);
                }
                continue;
            }
            // A digest that no longer matches means local edits, so the directory is reported and
            // left untouched.
            if (modifiedSinceInstall(target)) {
                conflicts.add(target.toString());
                continue;
            }
            // A current version is skipped. A different or missing recorded version makes the
            // target pending.
            if (!renderLibVersion.equals(managedVersion(marker))) {
                pending.add(target);
            }
        }
        for (String path : conflicts) {
            getLogger().warn("Preserved conflicting RenderLib skill: {}", path);
        }
        if (pending.isEmpty()) {
            getLogger().info("Managed RenderLib skills already target version {}.", renderLibVersion);
            return;
        }
        // Checked only after classification, so conflicts are still reported when offline.
        if (getOffline().get()) {
            getLogger().warn("Offline mode: RenderLib skill synchronization skipped.");
            return;
        }

        // One download in the task's temporary directory serves every pending target.
        Path archive = getTemporaryDir().toPath().resolve(SKILL_NAME + "-" + renderLibVersion + ".zip");
        download(archive);
        List<String> updated = new ArrayList<>();
        for (Path target : pending) {
            installArchive(archive, target);
            updated.add(target.toString());
        }
        for (String path : updated) {
            getLogger().lifecycle("RenderLib skill {}: {}", renderLibVersion, path);
        }
    }

    /**
     * The LinkedHashSet keeps search order and drops exact duplicates. The final realOrAbsolute
     * plus distinct also merges roots that are symlinks to the same directory.
     */
    private List<Path> skillRoots(Path project) {
        Set<Path> roots = new LinkedHashSet<>();
        for (String relative : List.of(
                ".agents/skills",
                ".codex/skills",
                ".claude/skills",
                ".github/skills",
                ".gemini/skills")) {
            roots.add(project.resolve(relative).normalize());
        }
        if (getGlobalSearchEnabled().get()) {
            Path home = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize();
            // A non-blank CODEX_HOME replaces ~/.codex as the base of the Codex skills root.
            String codexHome = System.getenv("CODEX_HOME");
            roots.add((codexHome == null || codexHome.isBlank()
                    ? home.resolve(".codex")
                    : Path.of(codexHome)).resolve("skills").normalize());
            for (String relative : List.of(
                    ".agents/skills", ".claude/skills", ".copilot/skills", ".gemini/skills")) {
                roots.add(home.resolve(relative).normalize());
            }
            String copilotRoots = System.getenv("COPILOT_SKILLS_DIRS");
            if (copilotRoots != null) {
                // Entries are split on the platform path separator (':' or ';'), blank entries are
                // ignored, and relative ones are made absolute against the working directory.
                for (String value : copilotRoots.split(File.pathSeparator)) {
                    if (!value.isBlank()) {
                        roots.add(Path.of(value).toAbsolutePath().normalize());
                    }
                }
            }
        }
        return roots.stream().map(RenderLibSkillTask::realOrAbsolute).distinct().toList();
    }

    private void download(Path archive) throws Exception {
        String url = getDownloadBaseUrl().get();
        // A base "x" and version 1.0 yield "x/use-renderlib-1.0.zip", with exactly one slash
        // whether or not the base ends with one.
        if (!url.endsWith("/")) {
            url += "/";
        }
        url += SKILL_NAME + "-" + getRenderLibVersion().get() + ".zip";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(10))
                .GET()
                .build();
        // Redirect.NORMAL follows redirects except from HTTPS to HTTP. The body is streamed
        // straight into the archive file.
        HttpResponse<Path> response = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build()
                .send(request, HttpResponse.BodyHandlers.ofFile(archive));
        // The body has already been written for error statuses too, so the file is removed before
        // failing.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            Files.deleteIfExists(archive);
            throw new IllegalStateException("RenderLib skill download returned HTTP " + response.statusCode());
        }
    }

    private void installArchive(Path archive, Path target) throws Exception {
        // Staging is created under the same parent so the final Files.move stays a move within one
        // directory. A target with no parent cannot be installed.
        Path parent = target.toAbsolutePath().normalize().getParent();
        if (parent == null) {
            throw new IllegalStateException("Invalid skill target: " + target);
        }
        Files.createDirectories(parent);
        Path staging = Files.createTempDirectory(parent, ".use-renderlib-staging-");
        try {
            try (ZipInputStream zip = new ZipInputStream(
                    new BufferedInputStream(Files.newInputStream(archive)))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // An entry such as "../evil" normalizes outside staging and aborts the whole
                    // install.
                    Path output = staging.resolve(entry.getName()).normalize();
                    if (!output.startsWith(staging)) {
                        throw new IllegalStateException("Skill archive contains an unsafe path: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        Files.createDirectories(output);
                    } else {
                        // Parents are created because archives may omit directory entries.
                        // REPLACE_EXISTING lets a repeated entry overwrite the earlier one.
                        Files.createDirectories(output.getParent());
                        Files.copy(zip, output, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            Path manifestPath = staging.resolve(RELEASE_MANIFEST);
            if (!Files.isRegularFile(staging.resolve("SKILL.md"))
                    || !Files.isRegularFile(manifestPath)) {
                throw new IllegalStateException(
                        "RenderLib skill archive is missing SKILL.md or its release manifest");
            }
            // This guards against the server returning a different release than requested. A
            // missing or non-numeric schemaVersion, or a mismatched renderLibVersion, fails the
            // install.
            JsonObject manifest = new Gson().fromJson(
                    Files.readString(manifestPath), JsonObject.class);
            if (manifest == null
                    || !manifest.has("schemaVersion")
                    || manifest.get("schemaVersion").getAsInt() != 1
                    || !manifest.has("renderLibVersion")
                    || !getRenderLibVersion().get().equals(
                            manifest.get("renderLibVersion").getAsString())) {
                throw new IllegalStateException(
                        "RenderLib skill archive does not match requested version "
                                + getRenderLibVersion().get());
            }
            // treeDigest skips the marker, so the digest taken here before the marker exists
            // equals the one later checks compute on the installed tree.
            String digest = treeDigest(staging);
            Files.writeString(staging.resolve(MARKER), new GsonBuilder().setPrettyPrinting().create()
                    .toJson(Map.of(
                            "schemaVersion", 1,
                            "renderLibVersion", getRenderLibVersion().get(),
                            "treeDigest", digest)));
            // The target is re-examined because time has passed since classification. Something
            // created or edited during the download is preserved instead of replaced.
            boolean existing = Files.exists(target, LinkOption.NOFOLLOW_LINKS);
            boolean unmanaged = existing && !Files.isRegularFile(target.resolve(MARKER));
            if (unmanaged && !getAdoptUnmanaged().get()) {
                throw new IllegalStateException(
                        "Preserved unmanaged skill created during installation: " + target);
            }
            if (existing && !unmanaged && modifiedSinceInstall(target)) {
                throw new IllegalStateException(
                        "Preserved skill modified during installation: " + target);
            }
            // A random name keeps repeated or parallel installs from clashing on the backup
            // directory.
            Path previous = parent.resolve(".use-renderlib-backup-" + UUID.randomUUID());
            if (existing) {
                moveDirectory(target, previous);
            }
            try {
                moveDirectory(staging, target);
                // An adopted unmanaged directory stays as a logged backup. A managed old copy is
                // deleted.
                if (unmanaged) {
                    getLogger().lifecycle("Preserved unmanaged skill backup: {}", previous);
                } else {
                    deleteTree(previous);
                }
            } catch (Exception error) {
                // The old copy returns only if the target slot is still empty, which is the case
                // when moving staging into place failed.
                if (Files.exists(previous) && !Files.exists(target)) {
                    moveDirectory(previous, target);
                }
                throw error;
            }
        } finally {
            // After a successful swap, staging no longer exists and deleteTree returns
            // immediately.
            deleteTree(staging);
        }
    }

    /**
     * A marker without treeDigest yields "", which never equals a 64-character hex digest, so the
     * directory counts as modified.
     */
    private static boolean modifiedSinceInstall(Path target) throws Exception {
        JsonObject marker = new Gson().fromJson(Files.readString(target.resolve(MARKER)), JsonObject.class);
        String expected = marker.has("treeDigest") ? marker.get("treeDigest").getAsString() : "";
        return !expected.equals(treeDigest(target));
    }

    private static void moveDirectory(Path source, Path target)
            throws IOException, InterruptedException {
        // Only AccessDeniedException is retried, with waits of 100, 200 and 300 ms. The fourth
        // failure is rethrown, and any other IOException propagates at once.
        for (int attempt = 0; ; attempt++) {
            try {
                Files.move(source, target);
                return;
            } catch (AccessDeniedException error) {
                if (attempt == 3) {
                    throw error;
                }
                Thread.sleep(100L * (attempt + 1));
            }
        }
    }

    /**
     * A missing version yields "", which differs from every version allowed by the earlier
     * pattern, so the target becomes pending.
     */
    private static String managedVersion(Path markerPath) throws IOException {
        JsonObject marker = new Gson().fromJson(Files.readString(markerPath), JsonObject.class);
        return marker.has("renderLibVersion") ? marker.get("renderLibVersion").getAsString() : "";
    }

    /**
     * Files are sorted by relative path written with '/' so the same tree gives the same digest on
     * Windows and Unix. Each file feeds its path bytes and then its content, and the marker is
     * excluded.
     */
    private static String treeDigest(Path directory) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (Stream<Path> stream = Files.walk(directory)) {
            for (Path path : stream
                    .filter(Files::isRegularFile)
                    .filter(file -> !file.getFileName().toString().equals(MARKER))
                    .sorted(Comparator.comparing(file -> directory.relativize(file).toString().replace('\\', '/')))
                    .toList()) {
                digest.update(directory.relativize(path).toString()
                        .replace('\\', '/')
                        .getBytes(StandardCharsets.UTF_8));
                digest.update(Files.readAllBytes(path));
            }
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) {
            // Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256.
            result.append(String.format("%02x", value));
        }
        return result.toString();
    }

    /**
     * Existing paths resolve symlinks so aliases compare equal. Missing paths, or ones whose
     * resolution fails, fall back to the normalized absolute path.
     */
    private static Path realOrAbsolute(Path path) {
        try {
            return Files.exists(path)
                    ? path.toRealPath()
                    : path.toAbsolutePath().normalize();
        } catch (IOException ignored) {
            return path.toAbsolutePath().normalize();
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> stream = Files.walk(path)) {
            // Reverse order visits children before their parents, for example a/b/c.txt, then a/b,
            // then a, so each directory is empty when it is deleted.
            for (Path child : stream.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(child);
            }
        }
    }
}

/*
 * Builds an update report by comparing the installed RenderLib version with release metadata that
 * RenderLibReleaseClient loads, using a cache directory and a time-to-live. Newer releases are
 * split into compatible stable ones and excluded ones, then sorted, summarised and written as
 * updates.json and updates.md. A failed lookup is recorded in the report and does not fail the
 * build. The build fails only when failIfOutdated is set and a compatible newer release exists,
 * and the task reruns on every build.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lannonia.shared.RenderLibVersion;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.LocalState;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/** Checks release metadata for newer RenderLib versions and writes an update report. */
@DisableCachingByDefault(
        because = "Release information is intentionally checked on every online build.")
public abstract class RenderLibCheckUpdatesTask extends DefaultTask {
    @Input
    @Optional
    public abstract Property<String> getInstalledVersion();

    @Input
    public abstract Property<String> getEndpoint();

    @Input
    public abstract Property<Boolean> getOffline();

    @Input
    public abstract Property<Boolean> getFailIfOutdated();

    /** Filters renderer releases by the declared Minecraft version. */
    private final Property<String> minecraftVersion;

    /**
     * Cache lifetime in seconds passed to RenderLibReleaseClient; the constructor sets its default
     * to 900, which is 15 minutes.
     */
    private final Property<Long> metadataTtlSeconds;

    /**
     * Defaults to .gradle/renderlib/release-metadata under the project directory, and is declared
     * as local state rather than as an output.
     */
    private final DirectoryProperty metadataCacheDirectory;

    @Input
    @Optional
    public Property<String> getMinecraftVersion() {
        return minecraftVersion;
    }

    @Input
    public Property<Long> getMetadataTtlSeconds() {
        return metadataTtlSeconds;
    }

    @LocalState
    public DirectoryProperty getMetadataCacheDirectory() {
        return metadataCacheDirectory;
    }

    public RenderLibCheckUpdatesTask() {
        // Never up to date, so release metadata is evaluated again on every run, even when the
        // inputs are unchanged.
        getOutputs().upToDateWhen(task -> false);
        minecraftVersion =
                getProject().getObjects().property(String.class);
        metadataTtlSeconds =
                getProject().getObjects().property(Long.class);
        metadataCacheDirectory =
                getProject().getObjects().directoryProperty();
        getMetadataTtlSeconds().convention(900L);
        getMetadataCacheDirectory().convention(
                getProject().getLayout().getProjectDirectory()
                        .dir(".gradle/renderlib/release-metadata"));
    }

    @OutputDirectory
    public abstract DirectoryProperty getReportDirectory();

    @TaskAction
    public void check() throws Exception {
        java.nio.file.Path reportDirectory =
                getReportDirectory().get().getAsFile().toPath();
        Files.createDirectories(reportDirectory);
        String installed = getInstalledVersion().getOrNull();
        // LinkedHashMap keeps the keys in insertion order, so the written JSON lists fields in the
        // order they are put.
        java.util.Map<String, Object> report = new java.util.LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("installedVersion", installed);
        // Without a detected installed version nothing is fetched; an unconfigured report is
        // written and the task succeeds.
        if (installed == null) {
            report.put("status", "unconfigured");
            write(
                    reportDirectory,
                    report,
                    "RenderLib dependency could not be detected.");
            return;
        }

        String outdatedVersion = null;
        try {
            RenderLibReleaseClient.Snapshot metadata =
                    new RenderLibReleaseClient(
                            getMetadataCacheDirectory().get().getAsFile().toPath(),
                            getMetadataTtlSeconds().get())
                            .load(getEndpoint().get(), getOffline().get());
            JsonObject root = metadata.metadata();
            report.put("metadataSource", metadata.source());
            report.put("metadataFetchedAt", metadata.fetchedAt());
            report.put("minecraftVersion", getMinecraftVersion().getOrNull());
            report.put("channel", "stable");
            // A missing releases array counts as no releases, which gives status current.
            JsonArray releases =
                    root.has("releases") ? root.getAsJsonArray("releases") : new JsonArray();
            List<java.util.Map<String, Object>> newer = new ArrayList<>();
            List<java.util.Map<String, Object>> excluded = new ArrayList<>();
            for (JsonElement element : releases) {
                JsonObject release = element.getAsJsonObject();
                String version = release.get("version").getAsString();
                // Only releases strictly newer than the installed version are considered; equal or
                // older ones appear in neither list.
                if (RenderLibVersion.compare(version, installed) > 0) {
                    RenderLibReleaseTarget target =
                            RenderLibReleaseClient.target(release);
                    if (RenderLibVersionSelection.compatibleStable(
                            target, getMinecraftVersion().getOrNull())) {
                        newer.add(toMap(release));
                    } else {
                        // A newer release that compatibleStable rejects is labelled
                        // incompatible-minecraft when its target is stable, and prerelease-channel
                        // otherwise.
                        excluded.add(java.util.Map.of(
                                "version",
                                version,
                                "reason",
                                target.stable()
                                        ? "incompatible-minecraft"
                                        : "prerelease-channel"));
                    }
                }
            }
            // Sorted ascending by RenderLibVersion.compare, so the last entry is the highest. For
            // installed 1.2.0 with newer 1.4.0 and 1.3.0, the order becomes 1.3.0, 1.4.0, and
            // latest is 1.4.0.
            newer.sort((left, right) -> RenderLibVersion.compare(
                    String.valueOf(left.get("version")), String.valueOf(right.get("version"))));
            String latest =
                    newer.isEmpty() ? installed : String.valueOf(newer.get(newer.size() - 1).get("version"));
            report.put("status", newer.isEmpty() ? "current" : "update-available");
            report.put("latestVersion", latest);
            report.put("releases", newer);
            report.put("excludedReleases", excluded);

            String summary = newer.isEmpty()
                    ? "RenderLib " + installed + " is current."
                    : "RenderLib " + latest + " is available. Changes since " + installed + ": "
                            + summarize(newer);
            write(reportDirectory, report, summary);
            getLogger().lifecycle(summary);
            // The version is only recorded here and thrown after the try block, because an
            // exception thrown inside would be caught below and turn an outdated result into an
            // unavailable report.
            if (!newer.isEmpty() && getFailIfOutdated().get()) {
                outdatedVersion = latest;
            }
        } catch (Exception error) {
            // Any failure, including a release without a version field, is reported as offline or
            // unavailable according to the offline flag, and the task still succeeds. Keys added
            // before the failure stay in the report.
            report.put("status", getOffline().get() ? "offline" : "unavailable");
            report.put("error", error.getMessage());
            write(
                    reportDirectory,
                    report,
                    "RenderLib update service unavailable: " + error.getMessage());
            getLogger().warn("RenderLib update check could not complete: {}", error.getMessage());
        }
        if (outdatedVersion != null) {
            throw new GradleException(
                    "A newer RenderLib release is available: " + outdatedVersion);
        }
    }

    private static java.util.Map<String, Object> toMap(JsonObject release) {
        // Gson maps a JSON object onto a raw Map and turns nested arrays into lists, which
        // summarize relies on when it tests breakingChanges.
        @SuppressWarnings("unchecked")
        java.util.Map<String, Object> result =
                new com.google.gson.Gson().fromJson(release, java.util.Map.class);
        return result;
    }

    @SuppressWarnings("unchecked")
    private static String summarize(List<java.util.Map<String, Object>> releases) {
        // Each entry has the form version, then [BREAKING] when breakingChanges is a non-empty
        // list, then a dash and the summary when present. Entries are joined with "; ", e.g.
        // "1.3.0 — Fixes; 1.4.0 [BREAKING] — New API".
        List<String> values = new ArrayList<>();
        for (java.util.Map<String, Object> release : releases) {
            Object summary = release.get("summary");
            Object breaking = release.get("breakingChanges");
            boolean hasBreaking = breaking instanceof List<?> && !((List<?>) breaking).isEmpty();
            values.add(release.get("version")
                    + (hasBreaking ? " [BREAKING]" : "") + (summary == null ? "" : " — " + summary));
        }
        return String.join("; ", values);
    }

    private static void write(
            java.nio.file.Path directory,
            java.util.Map<String, Object> report,
            String summary)
            throws Exception {
        // Both files are overwritten on every call, so they reflect only the latest check.
        Files.writeString(
                directory.resolve("updates.json"),
                new GsonBuilder().setPrettyPrinting().create().toJson(report));
        Files.writeString(directory.resolve("updates.md"), "# RenderLib updates\n\n" + summary + "\n");
    }
}

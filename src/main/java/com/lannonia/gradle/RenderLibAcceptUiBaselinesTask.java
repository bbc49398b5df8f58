/*
 * Copies newly captured PNG checkpoint images from the actual-image directory into the baseline
 * directory, and picks the images in one of two ways. When a scenario report is set, the folder
 * names it yields decide which folders are synced; with a contract file, the contract also checks
 * baseline metadata and can widen the sync to the whole tree. Without a scenario report, capture
 * reports are passed to UiCaptureArtifacts, which returns whole folders and single images to
 * promote. The task is never up to date, and I/O failures surface as build exceptions.
 */
package com.lannonia.gradle;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.FileSystemOperations;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.tasks.InputDirectory;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

/** Promotes captured checkpoint images into the baseline corpus. */
@DisableCachingByDefault(
        because = "This task intentionally replaces checked-in baseline files.")
public abstract class RenderLibAcceptUiBaselinesTask extends DefaultTask {
    /**
     * This property and the capture reports are marked internal, so Gradle does not track changes
     * to them as task inputs.
     */
    private final RegularFileProperty scenarioReportFile =
            getProject().getObjects().fileProperty();
    private final RegularFileProperty scenarioContractFile =
            getProject().getObjects().fileProperty();
    private final ConfigurableFileCollection captureReportFiles =
            getProject().getObjects().fileCollection();

    public RenderLibAcceptUiBaselinesTask() {
        // Forcing the outputs to be stale makes every invocation promote images, even when neither
        // directory has changed since the last run.
        getOutputs()
                .upToDateWhen(
                        task -> false);
    }

    @Inject
    protected abstract FileSystemOperations getFileSystemOperations();

    @InputDirectory
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract DirectoryProperty getActualDirectory();

    @OutputDirectory
    public abstract DirectoryProperty getBaselineDirectory();

    @org.gradle.api.tasks.Internal
    public RegularFileProperty getScenarioReportFile() {
        return scenarioReportFile;
    }

    @InputFile
    @Optional
    @PathSensitive(PathSensitivity.RELATIVE)
    public RegularFileProperty getScenarioContractFile() {
        return scenarioContractFile;
    }

    @org.gradle.api.tasks.Internal
    public ConfigurableFileCollection getCaptureReportFiles() {
        return captureReportFiles;
    }

    @TaskAction
    public void accept() {
        try {
            // Only IOException is wrapped here; the IllegalStateException from the empty-image
            // check and other runtime failures propagate unwrapped.
            acceptValidated();
        } catch (IOException failure) {
            throw new GradleException(
                    "Unable to validate or accept RenderLib UI baselines.",
                    failure);
        }
    }

    private void acceptValidated() throws IOException {
        if (getScenarioReportFile().isPresent()) {
            java.util.Set<String> folders =
                    UiScenarioArtifacts.requireSuccessfulRun(
                            getScenarioReportFile().get().getAsFile().toPath());
            // Stays null without a contract file, which selects per-folder syncing and skips
            // writing baseline metadata.
            UiScenarioContract.Selection contract = null;
            if (getScenarioContractFile().isPresent()) {
                contract = UiScenarioContract.require(
                        getScenarioContractFile().get().getAsFile().toPath(),
                        getScenarioReportFile().get().getAsFile().toPath());
                // Runs before any sync, so it sees the baseline directory exactly as it was before
                // this run.
                UiScenarioContract.requireBaselineMetadata(
                        getBaselineDirectory().get().getAsFile().toPath(),
                        contract,
                        true);
            }
            // Files.walk holds directory handles, so the stream is closed by try-with-resources;
            // the walk includes the root itself, and noneMatch stops at the first regular .png
            // file.
            try (java.util.stream.Stream<java.nio.file.Path> images =
                    java.nio.file.Files.walk(
                            getActualDirectory().get().getAsFile().toPath())) {
                if (images.noneMatch(path -> java.nio.file.Files.isRegularFile(path)
                        && path.toString().endsWith(".png"))) {
                    throw new IllegalStateException(
                            "Scenario run produced no checkpoint images to accept");
                }
            }
            // Gradle's sync deletes destination files it did not copy, so a complete suite drops
            // baselines for scenarios no longer captured, while a partial run touches only the
            // reported folders.
            if (contract != null && contract.completeSuite()) {
                getFileSystemOperations().sync(spec -> {
                    spec.from(getActualDirectory());
                    spec.into(getBaselineDirectory());
                    spec.include("**/*.png");
                });
            } else {
                for (String folder : folders) {
                    getFileSystemOperations().sync(spec -> {
                        spec.from(getActualDirectory().dir(folder));
                        spec.into(getBaselineDirectory().dir(folder));
                        spec.include("**/*.png");
                    });
                }
            }
            // Written after the syncs, since the complete-suite sync into the baseline root would
            // otherwise delete this file.
            if (contract != null) {
                UiScenarioContract.writeBaselineMetadata(
                        getBaselineDirectory().get().getAsFile().toPath(), contract);
            }
        } else {
            java.nio.file.Path actual =
                    getActualDirectory().get().getAsFile().toPath();
            // With no capture reports configured, a single capture-report.json at the root of the
            // actual directory is used.
            List<java.nio.file.Path> reports = getCaptureReportFiles().isEmpty()
                    ? List.of(actual.resolve("capture-report.json"))
                    : getCaptureReportFiles().getFiles().stream().map(File::toPath).toList();
            UiCaptureArtifacts.Selection selection =
                    UiCaptureArtifacts.select(
                            actual,
                            reports);
            for (java.nio.file.Path folder : selection.completeFolders()) {
                getFileSystemOperations().sync(spec -> {
                    spec.from(actual.resolve(folder));
                    spec.into(getBaselineDirectory()
                            .get()
                            .getAsFile()
                            .toPath()
                            .resolve(folder));
                    spec.include("**/*.png");
                });
            }
            for (java.nio.file.Path image : selection.images()) {
                // Path.startsWith compares whole name components, so an image under a synced
                // folder a/b is skipped but one under a/b2 is still copied. Unlike sync, copy
                // leaves neighbouring baseline files in place.
                if (selection.completeFolders().stream().noneMatch(image::startsWith)) {
                    getFileSystemOperations().copy(spec -> {
                        spec.from(actual.resolve(image));
                        spec.into(getBaselineDirectory()
                                .get()
                                .getAsFile()
                                .toPath()
                                .resolve(image)
                                .getParent());
                    });
                }
            }
        }
        getLogger().lifecycle(
                "Accepted RenderLib UI baselines in {}.",
                getBaselineDirectory().get().getAsFile());
    }
}

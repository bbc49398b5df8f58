/*
 * Compares every baseline PNG with the capture at the same relative path, pixel by pixel, and
 * fails the build when any baseline is missing, differs too much, or when a capture has no
 * baseline. verify runs its steps in a fixed order: it narrows the set through the capture
 * reports, checks the scenario report and contract, checks that both directories exist, validates
 * the thresholds, walks the baselines, then walks the captures. compare produces each pixel
 * verdict and writes a diff image under the report directory. writeReports writes the JSON,
 * Markdown and HTML summaries on success and on every early failure before the exception is
 * thrown, except when the threshold check fails.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.ConfigurableFileCollection;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.work.DisableCachingByDefault;

@DisableCachingByDefault(because = "Verification reports include external PNG capture files.")
public abstract class RenderLibVerifyUiTask extends DefaultTask {
    private final RegularFileProperty scenarioReportFile =
            getProject().getObjects().fileProperty();
    private final RegularFileProperty scenarioContractFile =
            getProject().getObjects().fileProperty();
    private final ConfigurableFileCollection captureReportFiles =
            getProject().getObjects().fileCollection();

    public RenderLibVerifyUiTask() {
        // The task is never considered up to date and always reruns.
        getOutputs().upToDateWhen(task -> false);
    }

    @Internal
    public abstract DirectoryProperty getBaselineDirectory();

    @Internal
    public abstract DirectoryProperty getActualDirectory();

    @Internal
    public RegularFileProperty getScenarioReportFile() {
        return scenarioReportFile;
    }

    @InputFile
    @Optional
    @PathSensitive(PathSensitivity.RELATIVE)
    public RegularFileProperty getScenarioContractFile() {
        return scenarioContractFile;
    }

    @Internal
    public ConfigurableFileCollection getCaptureReportFiles() {
        return captureReportFiles;
    }

    /**
     * verify creates this directory before anything else, because every report and diff image is
     * written beneath it.
     */
    @OutputDirectory
    public abstract DirectoryProperty getReportDirectory();

    /**
     * The largest per-channel difference, from 0 to 255, at which a pixel still counts as
     * matching. 0 means any difference at all is a mismatch.
     */
    @Input
    public abstract Property<Integer> getChannelTolerance();

    /**
     * The fraction of compared pixels, between 0 and 1, that may mismatch while the image still
     * passes. For example, 0.01 allows 100 bad pixels out of 10,000.
     */
    @Input
    public abstract Property<Double> getAllowedMismatchRatio();

    @TaskAction
    public void verify() throws IOException {
        Path baselines = getBaselineDirectory().get().getAsFile().toPath();
        Path actuals = getActualDirectory().get().getAsFile().toPath();
        Path reports = getReportDirectory().get().getAsFile().toPath();
        // This runs first so that the early failure paths below can always write their
        // single-failure report.
        Files.createDirectories(reports);
        List<Map<String, Object>> entries = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // Stays null when no scenario report is configured, and is passed as is to
        // UiScenarioArtifacts.includes for every path.
        Set<String> selectedScenarioFolders = null;
        UiScenarioContract.Selection scenarioContract = null;
        UiCaptureArtifacts.Selection captureSelection = null;
        // Any I/O or state error while reading the capture reports ends the task. A report is
        // written with an empty entry list and that one message, then the error is rethrown with
        // the original as its cause.
        if (!captureReportFiles.isEmpty()) {
            try {
                captureSelection = UiCaptureArtifacts.select(
                        actuals, captureReportFiles.getFiles().stream()
                                .map(File::toPath)
                                .toList());
            } catch (IOException | IllegalStateException error) {
                writeReports(reports, entries, List.of(error.getMessage()));
                throw new IllegalStateException(
                        "RenderLib capture verification cannot proceed: " + error.getMessage(),
                        error);
            }
        }
        // The contract is read only when a scenario report is also set, so a contract file on its
        // own has no effect. Errors here are reported and rethrown just like capture selection
        // errors.
        if (scenarioReportFile.isPresent()) {
            try {
                selectedScenarioFolders = UiScenarioArtifacts.requireSuccessfulRun(
                        scenarioReportFile.get().getAsFile().toPath());
                if (scenarioContractFile.isPresent()) {
                    scenarioContract = UiScenarioContract.require(
                            scenarioContractFile.get().getAsFile().toPath(),
                            scenarioReportFile.get().getAsFile().toPath());
                    UiScenarioContract.requireBaselineMetadata(baselines, scenarioContract, false);
                }
            } catch (IOException | IllegalStateException error) {
                writeReports(reports, entries, List.of(error.getMessage()));
                throw new IllegalStateException(
                        "RenderLib scenario checkpoint verification cannot proceed: "
                                + error.getMessage(),
                        error);
            }
        }
        // The directories are checked only after selection, so a bad scenario or capture report is
        // reported ahead of a missing directory.
        if (!Files.isDirectory(baselines)) {
            writeReports(reports, entries, List.of("Baseline directory does not exist: " + baselines));
            throw new IllegalStateException("RenderLib UI baselines do not exist: " + baselines);
        }
        if (!Files.isDirectory(actuals)) {
            writeReports(reports, entries, List.of("Capture directory does not exist: " + actuals));
            throw new IllegalStateException(
                    "RenderLib captures do not exist. Run renderLibCaptureUi and/or renderLibCaptureHud first.");
        }
        int tolerance = getChannelTolerance().get();
        double allowedRatio = getAllowedMismatchRatio().get();
        // The thresholds must satisfy tolerance 0 to 255 and a finite ratio from 0 to 1. This
        // throws before any report is written.
        if (tolerance < 0 || tolerance > 255 || !Double.isFinite(allowedRatio) || allowedRatio < 0 || allowedRatio > 1) {
            throw new IllegalArgumentException("Screenshot tolerance and mismatch ratio are outside their valid range");
        }
        // Sorting fixes the order of the report entries. Only the .png suffix decides what counts
        // as a baseline.
        try (var stream = Files.walk(baselines)) {
            for (Path baseline : stream.filter(path -> path.toString().endsWith(".png"))
                    .sorted()
                    .toList()) {
                // The relative path is the key for filtering, for locating the capture, for the
                // diff image location and for the report entry.
                Path relative = baselines.relativize(baseline);
                if (!UiScenarioArtifacts.includes(selectedScenarioFolders, relative)) continue;
                if (captureSelection != null && !captureSelection.includes(relative)) continue;
                Path actual = actuals.resolve(relative);
                Map<String, Object> entry = new LinkedHashMap<>();
                // Backslashes become forward slashes so that report paths and the ignore-region
                // lookup below use the same key on every platform.
                entry.put("path", relative.toString().replace('\\', '/'));
                // A missing capture is recorded with no ratio or delta fields.
                if (!Files.isRegularFile(actual)) {
                    entry.put("matches", false);
                    entry.put("reason", "missing actual");
                    failures.add(relative + " is missing");
                } else {
                    // Ignore regions are looked up by the slash-normalized path. There are none
                    // without a contract or when the path has no entry.
                    List<UiScenarioContract.IgnoreRegion> ignoredRegions =
                            scenarioContract == null
                                    ? List.of()
                                    : scenarioContract.ignoredRegions()
                                            .getOrDefault(
                                                    relative.toString().replace('\\', '/'),
                                                    List.of());
                    entry.put("ignoredRegions", ignoredRegions);
                    // The diff image mirrors the baseline's relative path under reports/diff.
                    DiffResult result = compare(
                            baseline,
                            actual,
                            reports.resolve("diff").resolve(relative),
                            getChannelTolerance().get(),
                            getAllowedMismatchRatio().get(),
                            ignoredRegions);
                    entry.put("matches", result.matches);
                    entry.put("mismatchRatio", result.ratio);
                    entry.put("maximumChannelDelta", result.maximumDelta);
                    if (!result.matches) {
                        failures.add(relative + " mismatch ratio " + result.ratio);
                    }
                }
                entries.add(entry);
            }
        }
        // entries is also empty when the scenario or capture filters skipped every baseline, so
        // that case fails too.
        if (entries.isEmpty()) failures.add("Baseline directory contains no PNG fixtures");
        // This second walk applies the same filters to the captures and flags any capture whose
        // path has no baseline file.
        try (var files = Files.walk(actuals)) {
            for (Path actual : files.filter(Files::isRegularFile)
                    .filter(path -> path.toString().endsWith(".png"))
                    .sorted()
                    .toList()) {
                Path relative = actuals.relativize(actual);
                if (!UiScenarioArtifacts.includes(selectedScenarioFolders, relative)) continue;
                if (captureSelection != null && !captureSelection.includes(relative)) continue;
                Path baseline = baselines.resolve(relative);
                if (!Files.isRegularFile(baseline)) failures.add(relative + " has no baseline");
            }
        }
        // The reports are written on both outcomes before the failure list decides whether the
        // task throws.
        writeReports(reports, entries, failures);
        if (!failures.isEmpty()) {
            throw new IllegalStateException("RenderLib UI screenshot verification failed: " + failures);
        }
    }

    /**
     * Returns a ratio of 1.0 and a delta of 255, without writing a diff image, when either file
     * cannot be decoded or the sizes differ. Otherwise each pixel is either ignored, mismatched or
     * matched. Only non-ignored pixels count toward the ratio, and every pixel is painted into the
     * diff image.
     */
    private static DiffResult compare(
            Path expectedPath,
            Path actualPath,
            Path diffPath,
            int tolerance,
            double allowedRatio,
            List<UiScenarioContract.IgnoreRegion> ignoredRegions)
            throws IOException {
        BufferedImage expected = ImageIO.read(expectedPath.toFile());
        BufferedImage actual = ImageIO.read(actualPath.toFile());
        if (expected == null || actual == null) return new DiffResult(false, 1.0, 255);
        if (expected.getWidth() != actual.getWidth() || expected.getHeight() != actual.getHeight()) {
            return new DiffResult(false, 1.0, 255);
        }
        BufferedImage diff =
                new BufferedImage(expected.getWidth(), expected.getHeight(), BufferedImage.TYPE_INT_ARGB);
        long mismatches = 0;
        long compared = 0;
        int maximum = 0;
        for (int y = 0; y < expected.getHeight(); y++) {
            for (int x = 0; x < expected.getWidth(); x++) {
                boolean ignored = false;
                for (UiScenarioContract.IgnoreRegion region : ignoredRegions) {
                    if (region.contains(x, y)) {
                        ignored = true;
                        break;
                    }
                }
                if (ignored) {
                    // Ignored pixels are painted translucent amber and are left out of both
                    // counts.
                    diff.setRGB(x, y, new Color(255, 191, 0, 128).getRGB());
                    continue;
                }
                compared++;
                int left = expected.getRGB(x, y);
                int right = actual.getRGB(x, y);
                int delta = maximumChannelDelta(left, right);
                maximum = Math.max(maximum, delta);
                if (delta > tolerance) {
                    mismatches++;
                    // Mismatched pixels are opaque red, and the larger the delta the stronger the
                    // red. For example, a delta of 200 gives the colour (255, 55, 55).
                    diff.setRGB(
                            x,
                            y,
                            new Color(
                                            255,
                                            Math.max(0, 255 - delta),
                                            Math.max(0, 255 - delta),
                                            255)
                                    .getRGB());
                } else {
                    // Matching pixels show the plain average of the capture's RGB as faint gray
                    // with alpha 72. For example, (30, 60, 90) becomes 60.
                    int gray = (((right >>> 16) & 0xff) + ((right >>> 8) & 0xff) + (right & 0xff)) / 3;
                    diff.setRGB(x, y, new Color(gray, gray, gray, 72).getRGB());
                }
            }
        }
        Files.createDirectories(diffPath.getParent());
        ImageIO.write(diff, "png", diffPath.toFile());
        // For example, 50 mismatches out of 10,000 compared pixels give 0.005, which passes with
        // an allowed ratio of 0.01. If every pixel is ignored, the double division 0/0 yields NaN,
        // and NaN <= allowedRatio is false, so the image fails.
        double ratio = (double) mismatches / compared;
        return new DiffResult(ratio <= allowedRatio, ratio, maximum);
    }

    /**
     * Compares the blue, green, red and alpha bytes and returns the largest absolute difference.
     * For example, 0xFF102030 against 0xFF102A30 differ only in green, 0x20 against 0x2A, so the
     * result is 10.
     */
    private static int maximumChannelDelta(int left, int right) {
        int result = 0;
        for (int shift : new int[] {0, 8, 16, 24}) {
            result = Math.max(
                    result, Math.abs(((left >>> shift) & 0xff) - ((right >>> shift) & 0xff)));
        }
        return result;
    }

    /**
     * Overwrites report.json, report.md and index.html in the report directory. The top-level
     * matches flag is true exactly when the failure list is empty.
     */
    private static void writeReports(
            Path reports, List<Map<String, Object>> entries, List<String> failures) throws IOException {
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("schemaVersion", 1);
        report.put("matches", failures.isEmpty());
        report.put("entries", entries);
        report.put("failures", failures);
        Files.writeString(reports.resolve("report.json"), new GsonBuilder().setPrettyPrinting().create().toJson(report));
        StringBuilder markdown = new StringBuilder("# RenderLib UI screenshot report\n\n");
        markdown.append(failures.isEmpty() ? "All baselines match.\n" : "Failures:\n\n");
        for (String failure : failures) {
            markdown.append("- ").append(failure).append('\n');
        }
        Files.writeString(reports.resolve("report.md"), markdown);
        // The ampersand is replaced first so that the entities added for < and > are not escaped a
        // second time.
        String escaped = markdown.toString()
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        Files.writeString(
                reports.resolve("index.html"),
                "<!doctype html><meta charset=\"utf-8\"><pre>" + escaped + "</pre>");
    }

    /**
     * ratio is 1.0 and maximumDelta is 255 for unreadable or differently sized images.
     */
    private record DiffResult(boolean matches, double ratio, int maximumDelta) {
    }
}

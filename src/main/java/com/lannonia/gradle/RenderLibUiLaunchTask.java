/*
 * Gradle task that checks the UI launch settings and writes a JSON launch request file for an
 * external client to read. prepare runs validateRequest first. It then resolves a class selector
 * against the fixture index, clears earlier output for scenario and capture modes, and writes the
 * request. In those two modes it also copies the request and the index into the capture directory.
 * Values come from constructor conventions, command-line options or the build script, and each run
 * stamps a new request id and timestamp.
 */
package com.lannonia.gradle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.ListProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;
import org.gradle.work.DisableCachingByDefault;

/**
 * Properties created through the object factory in field initialisers carry the defaults set in
 * the constructor, while the abstract managed properties must be set by the build configuration.
 */
@DisableCachingByDefault(
    because = "The request is consumed by an interactive external client launch.")
public abstract class RenderLibUiLaunchTask extends DefaultTask {
  /**
   * Defaults to true; when false, validateRequest fails before anything is cleared or written.
   */
  private final Property<Boolean> clientConfigured =
      getProject().getObjects().property(Boolean.class);
  /**
   * Checked to lie in 1..3600 before the request is written.
   */
  private final Property<Integer> startupTimeoutSeconds =
      getProject().getObjects().property(Integer.class);
  /**
   * Checked to lie in 1..300.
   */
  private final Property<Integer> readbackTimeoutSeconds =
      getProject().getObjects().property(Integer.class);
  /**
   * Checked to lie in 1..86400.
   */
  private final Property<Integer> clientTimeoutSeconds =
      getProject().getObjects().property(Integer.class);
  private final Property<String> scenarioSelector =
      getProject().getObjects().property(String.class);
  /**
   * Checked to lie in 1..120 frames per second.
   */
  private final Property<Integer> videoFps =
      getProject().getObjects().property(Integer.class);
  /**
   * Checked to lie in 1..1800 frames.
   */
  private final Property<Integer> videoMaxFrames =
      getProject().getObjects().property(Integer.class);
  /**
   * Must be nonblank and free of NUL characters.
   */
  private final Property<String> ffmpegExecutable =
      getProject().getObjects().property(String.class);
  /**
   * Used only as an argument to UiScenarioOutput.clear in scenario and capture modes.
   */
  private final DirectoryProperty sessionBuildDirectory =
      getProject().getObjects().directoryProperty();

  /**
   * Conventions apply only while nothing else sets the property, so options or build-script values
   * override them.
   */
  public RenderLibUiLaunchTask() {
    videoFps.convention(30);
    videoMaxFrames.convention(300);
    ffmpegExecutable.convention("ffmpeg");
    clientConfigured.convention(true);
    startupTimeoutSeconds.convention(120);
    readbackTimeoutSeconds.convention(30);
    clientTimeoutSeconds.convention(1800);
    // Never up to date: every launch needs a fresh request.
    getOutputs().upToDateWhen(task -> false);
  }

  /**
   * Must be interactive, capture or scenario; capture and scenario also clear old output and copy
   * evidence files.
   */
  @Input
  public abstract Property<String> getMode();

  /**
   * "hud" limits selection to HUD fixtures and drops views, "all" keeps every fixture and view,
   * and any other value keeps non-HUD fixtures plus views.
   */
  @Input
  public abstract Property<String> getFixtureCategory();

  @Input
  public Property<Boolean> getClientConfigured() {
    return clientConfigured;
  }

  @Input
  public Property<Integer> getStartupTimeoutSeconds() {
    return startupTimeoutSeconds;
  }

  @Input
  public Property<Integer> getReadbackTimeoutSeconds() {
    return readbackTimeoutSeconds;
  }

  @Input
  public Property<Integer> getClientTimeoutSeconds() {
    return clientTimeoutSeconds;
  }

  /**
   * Rejected in scenario mode; when present, it is replaced by a resolved index id before being
   * written.
   */
  @Input
  @Optional
  public abstract Property<String> getClassSelector();

  /**
   * Allowed only in scenario mode and must be nonblank.
   */
  @Input
  @Optional
  public Property<String> getScenarioSelector() {
    return scenarioSelector;
  }

  @Input
  public Property<Integer> getVideoFps() {
    return videoFps;
  }

  @Input
  public Property<Integer> getVideoMaxFrames() {
    return videoMaxFrames;
  }

  @Input
  public Property<String> getFfmpegExecutable() {
    return ffmpegExecutable;
  }

  /**
   * Width and height must each lie in 1..16384.
   */
  @Input
  public abstract Property<Integer> getViewportWidth();

  @Input
  public abstract Property<Integer> getViewportHeight();

  /**
   * Checked to lie in 0..16.
   */
  @Input
  public abstract Property<Integer> getGuiScale();

  @Input
  public abstract Property<String> getLocale();

  @Input
  public abstract Property<String> getBackground();

  /**
   * Checked to lie in 0..600.
   */
  @Input
  public abstract Property<Integer> getSettleFrames();

  /**
   * When set, it must be finite and nonnegative.
   */
  @Input
  @Optional
  public abstract Property<Double> getAnimationTimeSeconds();

  /**
   * Exactly four nonnegative values: entries 0 and 2 are subtracted from the width, entries 1 and
   * 3 from the height.
   */
  @Input
  public abstract ListProperty<Integer> getCropInsets();

  @Input
  public abstract Property<Boolean> getTransparentHud();

  @Input
  public abstract ListProperty<String> getProviders();

  /**
   * Read by resolveClass and copied as fixture-index.json into the capture directory.
   */
  @InputFile
  @PathSensitive(PathSensitivity.RELATIVE)
  public abstract RegularFileProperty getIndexFile();

  @OutputFile
  public abstract RegularFileProperty getRequestFile();

  /**
   * Cleared in scenario and capture modes, then receives the evidence copies; its absolute path
   * goes into the request.
   */
  @Internal
  public abstract DirectoryProperty getCaptureDirectory();

  @Internal
  public DirectoryProperty getSessionBuildDirectory() {
    return sessionBuildDirectory;
  }

  /**
   * Options only store values; range checks happen later, at execution, in validateRequest.
   */
  @Option(option = "class", description = "Simple/FQCN GuiView name or named HUD fixture.")
  public void classOption(String classSelector) {
    getClassSelector().set(classSelector);
  }

  @Option(
      option = "scenario",
      description = "Exact registered scenario label; omitted runs every scenario.")
  public void scenarioOption(String scenarioSelector) {
    getScenarioSelector().set(scenarioSelector);
  }

  @Option(option = "video-fps", description = "Scenario recording frame rate, between 1 and 120.")
  public void videoFpsOption(String value) {
    // Integer.parseInt throws NumberFormatException on non-numeric text while the option is
    // parsed.
    getVideoFps().set(Integer.parseInt(value));
  }

  @Option(
      option = "video-max-frames",
      description = "Maximum frames per scenario recording, between 1 and 1800.")
  public void videoMaxFramesOption(String value) {
    getVideoMaxFrames().set(Integer.parseInt(value));
  }

  @Option(
      option = "ffmpeg-executable",
      description = "Executable or absolute path used for scenario MP4 encoding.")
  public void ffmpegExecutableOption(String value) {
    getFfmpegExecutable().set(value);
  }

  @Option(option = "viewport-width", description = "Requested capture width in device pixels.")
  public void widthOption(String value) {
    getViewportWidth().set(Integer.parseInt(value));
  }

  @Option(option = "viewport-height", description = "Requested capture height in device pixels.")
  public void heightOption(String value) {
    getViewportHeight().set(Integer.parseInt(value));
  }

  @Option(
      option = "gui-scale",
      description = "Minecraft GUI scale; zero keeps the current automatic setting.")
  public void guiScaleOption(String value) {
    getGuiScale().set(Integer.parseInt(value));
  }

  @Option(option = "locale", description = "Minecraft language code for this client session.")
  public void localeOption(String value) {
    getLocale().set(value);
  }

  /**
   * Double.parseDouble accepts text such as NaN or Infinity; validateRequest then rejects them
   * through Double.isFinite.
   */
  @Option(option = "animation-time", description = "Fixed nonnegative animation time in seconds.")
  public void animationTimeOption(String value) {
    getAnimationTimeSeconds().set(Double.parseDouble(value));
  }

  /**
   * Validation and class resolution run before any clearing, so a bad value or a failed lookup
   * leaves earlier output in place.
   */
  @TaskAction
  public void prepare() throws IOException {
    validateRequest();
    String classSelector = getClassSelector().getOrNull();
    if (classSelector != null) {
      classSelector = resolveClass(classSelector);
    }
    Path request = getRequestFile().get().getAsFile().toPath();
    // Interactive mode skips clearing and keeps any earlier capture output.
    if (Set.of("scenario", "capture").contains(getMode().get())) {
      UiScenarioOutput.clear(
          getCaptureDirectory().get().getAsFile().toPath(),
          getSessionBuildDirectory().get().getAsFile().toPath(),
          request,
          getIndexFile().get().getAsFile().toPath());
    }
    Files.createDirectories(request.getParent());

    // LinkedHashMap keeps insertion order, so JSON keys appear in this order.
    Map<String, Object> value = new LinkedHashMap<>();
    value.put("schemaVersion", 1);
    // A fresh UUID and timestamp on every run let the client tell one request from the previous
    // one.
    value.put("requestId", UUID.randomUUID().toString());
    value.put("createdAt", Instant.now().toString());
    value.put("pluginVersion", RenderLibPlugin.PLUGIN_VERSION);
    value.put("mode", getMode().get());
    value.put("startupTimeoutSeconds", getStartupTimeoutSeconds().get());
    value.put("readbackTimeoutSeconds", getReadbackTimeoutSeconds().get());
    value.put("fixtureCategory", getFixtureCategory().get());
    // Holds the resolved id, not the raw --class text.
    value.put("classSelector", classSelector);
    value.put("scenarioSelector", getScenarioSelector().getOrNull());
    value.put("videoFps", getVideoFps().get());
    value.put("videoMaxFrames", getVideoMaxFrames().get());
    value.put("ffmpegExecutable", getFfmpegExecutable().get());
    // Absolute paths let the client find the files without knowing the project directory.
    value.put("indexFile", getIndexFile().get().getAsFile().getAbsolutePath());
    value.put("captureDirectory", getCaptureDirectory().get().getAsFile().getAbsolutePath());
    value.put("viewportWidth", getViewportWidth().get());
    value.put("viewportHeight", getViewportHeight().get());
    value.put("guiScale", getGuiScale().get());
    value.put("locale", getLocale().get());
    value.put("background", getBackground().get());
    value.put("settleFrames", getSettleFrames().get());
    value.put("animationTimeSeconds", getAnimationTimeSeconds().getOrNull());
    value.put("cropInsets", getCropInsets().get());
    value.put("transparentHud", getTransparentHud().get());
    value.put("providers", getProviders().get());
    // Files.writeString truncates an existing request file, so nothing from an earlier request
    // remains.
    Files.writeString(request,
        new GsonBuilder().setPrettyPrinting().create().toJson(value));
    // Copies are taken after writing, so the evidence matches the request exactly;
    // REPLACE_EXISTING overwrites copies from earlier runs.
    if (Set.of("scenario", "capture").contains(getMode().get())) {
      Path evidence = getCaptureDirectory().get().getAsFile().toPath();
      Files.createDirectories(evidence);
      Files.copy(request, evidence.resolve("launch-request.json"),
          StandardCopyOption.REPLACE_EXISTING);
      Files.copy(getIndexFile().get().getAsFile().toPath(),
          evidence.resolve("fixture-index.json"), StandardCopyOption.REPLACE_EXISTING);
    }
    getLogger().lifecycle("Prepared RenderLib UI {} request{}.", getMode().get(),
        classSelector == null ? "" : " for " + classSelector);
  }

  /**
   * Resolves --class against the index entries of this task's fixture category: an exact id or a
   * single simple-name match is taken, several matches open the terminal picker.
   */
  private String resolveClass(String selector) throws IOException {
    // Parses the whole index file into UiClassIndex on every resolution.
    UiClassIndex index = new Gson().fromJson(
        Files.readString(getIndexFile().get().getAsFile().toPath()), UiClassIndex.class);
    String category = getFixtureCategory().get();
    // Keyed by id so a view that a provider also registers is listed once, as the provider's
    // fixture; the selector is matched against both names, its label and its class's simple name.
    Map<String, UiClassIndex.CatalogEntry> entries = new LinkedHashMap<>();
    List<UiClassIndex.CatalogEntry> named = new ArrayList<>();
    for (UiClassIndex.FixtureEntry fixture : index.fixtures()) {
      // HUD fixtures are recognised only by their id prefix.
      boolean hud = fixture.id().startsWith("managed-hud:") || fixture.id().startsWith("immediate-hud:");
      // Example: with category "gui", a fixture with id managed-hud:x gives hud true, and false ==
      // true fails, so it is skipped.
      if ("all".equals(category) || "hud".equals(category) == hud) {
        entries.put(fixture.id(), fixture);
        named.add(fixture);
      }
    }
    // Views are candidates for every category except "hud".
    if (!"hud".equals(category)) {
      for (UiClassIndex.ViewEntry view : index.views()) {
        entries.putIfAbsent(view.id(), view);
        named.add(view);
      }
    }
    // Each match is mapped back through entries by id, so a view and a fixture with the same id
    // both become the fixture, and distinct collapses them into one entry.
    List<UiClassIndex.CatalogEntry> matches = RenderLibUiTerminalSelector.matches(named, selector)
        .stream().map(entry -> entries.get(entry.id())).distinct().toList();
    // An empty match list stops the build with a message built from all named candidates.
    if (matches.isEmpty()) {
      throw new GradleException(RenderLibUiTerminalSelector.missingMessage(named, selector));
    }
    // One match returns its id directly; two or more hand the choice to the terminal picker.
    return matches.size() == 1 ? matches.get(0).id()
        : RenderLibUiTerminalSelector.select(matches, "Several entries match '" + selector + "':");
  }

  /**
   * Throws GradleException when no client is configured and IllegalArgumentException for any bad
   * value; it writes nothing itself.
   */
  private void validateRequest() {
    if (!getClientConfigured().get()) {
      throw new GradleException(
          "RenderLib UI launch requires Fabric Loom and its runClient task.");
    }
    String mode = getMode().get();
    // All three deadlines are checked together, so one message covers any of them.
    if (getStartupTimeoutSeconds().get() < 1 || getStartupTimeoutSeconds().get() > 3600
        || getReadbackTimeoutSeconds().get() < 1 || getReadbackTimeoutSeconds().get() > 300
        || getClientTimeoutSeconds().get() < 1 || getClientTimeoutSeconds().get() > 86400) {
      throw new IllegalArgumentException(
          "UI deadlines require startup 1..3600, readback 1..300, and client 1..86400 seconds.");
    }
    if (!Set.of("interactive", "capture", "scenario").contains(mode)) {
      throw new IllegalArgumentException("Unknown UI launch mode: " + mode);
    }
    String scenario = getScenarioSelector().getOrNull();
    // A scenario label outside scenario mode, or a blank one, is rejected.
    if (scenario != null && (!"scenario".equals(mode) || scenario.isBlank())) {
      throw new IllegalArgumentException(
          "--scenario requires scenario mode and a nonblank registered label.");
    }
    // In scenario mode, selection goes only through the scenario label.
    if ("scenario".equals(mode) && getClassSelector().isPresent()) {
      throw new IllegalArgumentException(
          "Use --scenario to select a scenario; --class selects GUI/HUD fixtures.");
    }
    // The NUL check rejects an executable string holding a NUL character.
    if (getVideoFps().get() < 1 || getVideoFps().get() > 120
        || getVideoMaxFrames().get() < 1 || getVideoMaxFrames().get() > 1_800
        || getFfmpegExecutable().get().isBlank()
        || getFfmpegExecutable().get().indexOf('\0') >= 0) {
      throw new IllegalArgumentException(
          "Video requires 1..120 fps, 1..1800 frames, and a nonblank ffmpeg executable.");
    }
    int width = getViewportWidth().get();
    int height = getViewportHeight().get();
    // Example: width 0 or 16385 is rejected, while 16384 passes.
    if (width < 1 || height < 1 || width > 16_384 || height > 16_384) {
      throw new IllegalArgumentException(
          "Viewport dimensions must be between 1 and 16384 device pixels.");
    }
    // Zero is allowed and means the current automatic setting is kept.
    if (getGuiScale().get() < 0 || getGuiScale().get() > 16
        || getLocale().get().isBlank()) {
      throw new IllegalArgumentException(
          "GUI scale must be between 0 and 16 and locale must be nonblank.");
    }
    if (getSettleFrames().get() < 0 || getSettleFrames().get() > 600) {
      throw new IllegalArgumentException("Settle frames must be between 0 and 600.");
    }
    Double time = getAnimationTimeSeconds().getOrNull();
    if (time != null && (!Double.isFinite(time) || time < 0.0D)) {
      throw new IllegalArgumentException("Animation time must be finite and nonnegative.");
    }
    List<Integer> crop = getCropInsets().get();
    // The null test runs before the comparison, so a null entry cannot fail with a
    // NullPointerException. The long casts stop two large insets from overflowing int. Example:
    // width 100 with insets 10, 0, 90, 0 gives 100 >= 100 and is rejected, while 10, 0, 89, 0
    // leaves one pixel.
    if (crop.size() != 4 || crop.stream().anyMatch(value -> value == null || value < 0)
        || (long) crop.get(0) + crop.get(2) >= width
        || (long) crop.get(1) + crop.get(3) >= height) {
      throw new IllegalArgumentException(
          "Crop needs four nonnegative insets and must preserve a nonempty viewport.");
    }
  }
}

/*
 * Registers the `renderLib` extension, a Maven repository limited to the com.lannonia group, and
 * the RenderLib Gradle tasks: UI indexing, launching and capture, baseline verification and
 * acceptance, update checks, skill sync and install, diagnostics, validation, and migration with
 * restore. UI tasks share fixed paths under the build directory, so that launch, verify and accept
 * tasks agree on where requests, captures and scenario checkpoints live. When either Loom plugin
 * id is applied, `configureLoom` runs once. It adds a `renderlibUiTest` source set and managed
 * dependencies, wires `runClient`, and gives each launch task a dedicated JavaExec client, a
 * result check and a cleanup. After evaluation, the declared RenderLib version is pushed into the
 * version-aware tasks, and `check` and `build` are hooked to validation, update checks and skill
 * sync.
 */
package com.lannonia.gradle;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Dependency;
import org.gradle.api.file.Directory;
import org.gradle.api.file.RegularFile;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.provider.Provider;
import org.gradle.api.tasks.Delete;
import org.gradle.api.tasks.JavaExec;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.jvm.toolchain.JavaLanguageVersion;

@SuppressWarnings("unchecked")
public final class RenderLibPlugin implements Plugin<Project> {
    public static final String PLUGIN_VERSION = "1.1.4";
    /**
     * Release metadata endpoint, used as the default for both the update check and the migration
     * task, so both read the same release list unless one is overridden.
     */
    private static final String RELEASE_ENDPOINT =
        "https://downloads.example/metadata/releases.json";

    /**
     * Runs at plugin application. Everything here is registered lazily through providers and task
     * configuration actions, so extension values set later in the build script are still seen when
     * tasks read them.
     */
    @Override
    public void apply(Project project) {
        // The ObjectFactory is passed as the extension's constructor argument. Later code reads
        // extension values only through providers or inside deferred callbacks, never eagerly at
        // this point.
        RenderLibExtension extension = project.getExtensions().create(
            "renderLib",
            RenderLibExtension.class,
            project.getObjects()
        );
        configureRepository(project);

        // One shared report directory for the update check, doctor and validate tasks. Migration
        // and UI verification use their own subdirectories instead.
        Provider<Directory> reports = project.getLayout().getBuildDirectory()
            .dir("reports/renderlib");

        // Request file used only by the plain `runClient` path: it is passed as a JVM argument
        // there and deleted by `renderLibUiCleanup`. The dedicated clients each use their launch
        // task's own request file.
        Provider<RegularFile> uiLaunchRequest =
            project.getLayout().getBuildDirectory().file("renderlib-ui/launch-request.json");
        Provider<RegularFile> uiIndex =
            project.getLayout().getBuildDirectory().file("renderlib-ui/index.json");
        // Parent capture directory: GUI and HUD captures go to its `gui` and `hud` children, and
        // the GUI verify and accept tasks treat the whole parent as their actual directory.
        Provider<Directory> uiCapture =
            project.getLayout().getBuildDirectory().dir("renderlib-ui/actual");
        // Derived with `map`, so a changed build directory still flows through to both children
        // without eager resolution.
        Provider<Directory> guiCapture = uiCapture.map(directory -> directory.dir("gui"));
        Provider<Directory> hudCapture = uiCapture.map(directory -> directory.dir("hud"));
        // Scenario output root; the scenario verify and accept tasks read its `checkpoints`
        // subdirectory and its `scenario-report.json`.
        Provider<Directory> uiScenario =
            project.getLayout().getBuildDirectory().dir("renderlib-ui/scenarios");
        // The index task's output file is fed to every launch task. Its class directories and
        // classpath inputs are only attached in `configureLoom`, so without Loom it has no classes
        // to scan.
        TaskProvider<RenderLibIndexUiViewsTask> indexUiViews =
            project.getTasks().register("renderLibIndexUiViews", RenderLibIndexUiViewsTask.class,
                task -> {
                    task.setGroup("renderlib");
                    task.setDescription("Indexes consumer GuiView subclasses and provider HUD fixtures without loading them.");
                    task.getOutputFile().set(uiIndex);
                });
        // Each launch task gets its own request file, so the interactive, capture and scenario
        // launches do not overwrite each other's request. The GUI interactive and GUI capture
        // launches share the `gui` capture directory.
        TaskProvider<RenderLibUiLaunchTask> uiTest = registerLaunch(
            project, extension, indexUiViews,
            project.getLayout().getBuildDirectory().file("renderlib-ui/gui-interactive-request.json"),
            guiCapture, "renderLibUiTest", "interactive", "gui",
            "Opens the in-client RenderLib GUI catalog or launches a selected view directly."
        );
        TaskProvider<RenderLibUiLaunchTask> hudTest = registerLaunch(
            project, extension, indexUiViews,
            project.getLayout().getBuildDirectory().file("renderlib-ui/hud-interactive-request.json"),
            hudCapture, "renderLibHudTest", "interactive", "hud",
            "Opens the in-client RenderLib managed/immediate HUD fixture catalog."
        );
        TaskProvider<RenderLibUiLaunchTask> captureUi = registerLaunch(
            project, extension, indexUiViews,
            project.getLayout().getBuildDirectory().file("renderlib-ui/gui-capture-request.json"),
            guiCapture, "renderLibCaptureUi", "capture", "gui",
            "Captures screenshots of consumer RenderLib GUI views."
        );
        TaskProvider<RenderLibUiLaunchTask> captureHud = registerLaunch(
            project, extension, indexUiViews,
            project.getLayout().getBuildDirectory().file("renderlib-ui/hud-capture-request.json"),
            hudCapture, "renderLibCaptureHud", "capture", "hud",
            "Captures screenshots of consumer RenderLib managed/immediate HUD fixtures."
        );
        // The scenario launch uses category `all` and writes into the scenario directory rather
        // than the GUI/HUD capture directories. Its checkpoints are therefore checked by the
        // scenario verify task, not by `renderLibVerifyUi`.
        TaskProvider<RenderLibUiLaunchTask> testUi = registerLaunch(
            project, extension, indexUiViews,
            project.getLayout().getBuildDirectory().file("renderlib-ui/scenario-request.json"),
            uiScenario, "renderLibTestUi", "scenario", "all",
            "Runs consumer interaction/animation scenarios with real-client assertions, checkpoints, and recordings."
        );
        // Compares the whole capture parent against the GUI/HUD baselines, reading both capture
        // reports. The accept task below uses the same three locations, so accepted images land
        // exactly where this task looks.
        project.getTasks().register("renderLibVerifyUi", RenderLibVerifyUiTask.class, task -> {
            task.setGroup("verification");
            task.setDescription("Compares RenderLib UI captures with checked-in baselines.");
            task.getBaselineDirectory().set(project.getLayout().getProjectDirectory()
                .dir("src/renderlibUiTest/resources/renderlib-ui-baselines"));
            task.getActualDirectory().set(uiCapture);
            task.getCaptureReportFiles().from(
                guiCapture.map(dir -> dir.file("capture-report.json")),
                hudCapture.map(dir -> dir.file("capture-report.json"))
            );
            task.getReportDirectory().set(project.getLayout().getBuildDirectory().dir("reports/renderlib/ui"));
            // Tolerances are conventions rather than fixed values, so a build script can override
            // the per-channel tolerance of 3 and the mismatch ratio of 0.001 on the task.
            task.getChannelTolerance().convention(3);
            task.getAllowedMismatchRatio().convention(0.001D);
        });
        project.getTasks().register("renderLibAcceptUiBaselines", RenderLibAcceptUiBaselinesTask.class, task -> {
            task.setGroup("renderlib");
            task.setDescription("Accepts the latest RenderLib UI captures as checked-in baselines.");
            task.getActualDirectory().set(uiCapture);
            task.getCaptureReportFiles().from(
                guiCapture.map(dir -> dir.file("capture-report.json")),
                hudCapture.map(dir -> dir.file("capture-report.json"))
            );
            task.getBaselineDirectory().set(project.getLayout().getProjectDirectory()
                .dir("src/renderlibUiTest/resources/renderlib-ui-baselines"));
        });
        project.getTasks().register("renderLibScaffoldUiTests", RenderLibScaffoldUiTestsTask.class, task -> {
            task.setGroup("renderlib");
            task.setDescription("Creates a test-only RenderLib UI fixture provider.");
            task.getProjectRoot().set(project.getLayout().getProjectDirectory());
        });
        // Reuses the same verify task type for scenarios, but supplies a scenario report and
        // contract file instead of capture reports, and a separate baseline directory.
        project.getTasks().register("renderLibVerifyUiScenarios", RenderLibVerifyUiTask.class, task -> {
            task.setGroup("verification");
            task.setDescription("Compares successful scenario checkpoints with checked-in PNG baselines.");
            task.getBaselineDirectory().set(project.getLayout().getProjectDirectory()
                .dir("src/renderlibUiTest/resources/renderlib-ui-scenario-baselines"));
            task.getActualDirectory().set(uiScenario.map(directory -> directory.dir("checkpoints")));
            task.getScenarioReportFile().set(uiScenario.map(directory -> directory.file("scenario-report.json")));
            // Convention from the extension, so the contract file set in `uiTesting` applies
            // unless the task is configured directly.
            task.getScenarioContractFile().convention(extension.getUiTesting().getScenarioContractFile());
            task.getReportDirectory().set(project.getLayout().getBuildDirectory()
                .dir("reports/renderlib/ui-scenarios"));
            task.getChannelTolerance().convention(3);
            task.getAllowedMismatchRatio().convention(0.001D);
        });
        project.getTasks().register("renderLibAcceptUiScenarioBaselines", RenderLibAcceptUiBaselinesTask.class, task -> {
            task.setGroup("renderlib");
            task.setDescription("Accepts checkpoints from successful UI scenarios as checked-in PNG baselines.");
            task.getActualDirectory().set(uiScenario.map(directory -> directory.dir("checkpoints")));
            task.getScenarioReportFile().set(uiScenario.map(directory -> directory.file("scenario-report.json")));
            task.getScenarioContractFile().convention(extension.getUiTesting().getScenarioContractFile());
            task.getBaselineDirectory().set(project.getLayout().getProjectDirectory()
                .dir("src/renderlibUiTest/resources/renderlib-ui-scenario-baselines"));
        });

        // Its installed version is only filled in `afterEvaluate`, and only when a RenderLib
        // version can be determined. It is attached to `build` only while update notifications are
        // enabled.
        TaskProvider<RenderLibCheckUpdatesTask> checkUpdates = project.getTasks().register(
            "renderLibCheckUpdates",
            RenderLibCheckUpdatesTask.class,
            task -> {
                task.setGroup("renderlib");
                task.setDescription("Checks for RenderLib releases and reports their changes.");
                task.getEndpoint().convention(RELEASE_ENDPOINT);
                // Follows Gradle's `--offline` start parameter by default, so an offline build
                // skips network lookups unless the task is told otherwise.
                task.getOffline().convention(
                    project.getGradle().getStartParameter().isOffline()
                );
                task.getFailIfOutdated().convention(false);
                // Wrapped in `project.provider` so the version lookup runs when the property is
                // read, after the build script has been evaluated, not at plugin application.
                task.getMinecraftVersion().convention(
                    project.provider(() -> RenderLibVersions.minecraftVersion(project))
                );
                task.getReportDirectory().set(reports);
            }
        );
        // With `installMissing` set to false, this task only updates skills that already exist.
        // The `onlyIf` reads `automaticSkillUpdates` at execution time, so disabling it skips the
        // task even when it was scheduled.
        TaskProvider<RenderLibSkillTask> syncSkills = project.getTasks().register(
            "renderLibSyncSkills",
            RenderLibSkillTask.class,
            task -> {
                task.setGroup("renderlib");
                task.setDescription("Updates existing plugin-managed RenderLib skills.");
                task.getInstallMissing().set(false);
                task.getOffline().convention(project.getGradle().getStartParameter().isOffline());
                task.getGlobalSearchEnabled().convention(true);
                task.getDownloadBaseUrl().convention("https://downloads.example/skill");
                task.getProjectRoot().set(project.getLayout().getProjectDirectory());
                task.onlyIf(ignored -> extension.getAutomaticSkillUpdates().get());
            }
        );
        // Same task type as the sync task but with `installMissing` true and no `onlyIf`, so it
        // runs whenever it is requested, regardless of `automaticSkillUpdates`.
        TaskProvider<RenderLibSkillTask> installSkill = project.getTasks().register(
            "renderLibInstallSkill",
            RenderLibSkillTask.class,
            task -> {
                task.setGroup("renderlib");
                task.setDescription("Explicitly installs the RenderLib consumer skill in detected coding harnesses.");
                task.getInstallMissing().set(true);
                task.getOffline().convention(project.getGradle().getStartParameter().isOffline());
                task.getGlobalSearchEnabled().convention(true);
                task.getDownloadBaseUrl().convention("https://downloads.example/skill");
                task.getProjectRoot().set(project.getLayout().getProjectDirectory());
            }
        );
        TaskProvider<RenderLibDoctorTask> doctor = project.getTasks().register(
            "renderLibDoctor",
            RenderLibDoctorTask.class,
            task -> {
                task.setGroup("renderlib");
                task.setDescription("Writes human and JSON diagnostics for RenderLib tooling.");
                task.getLoomApplied().convention(project.provider(() -> hasLoom(project)));
                task.getDependencyMode().convention(extension.getDependencyMode().map(Enum::name));
                task.getGradleVersion().convention(project.getGradle().getGradleVersion());
                task.getJavaVersion().convention(System.getProperty("java.version"));
                task.getMinecraftVersion().convention(
                    project.provider(() -> RenderLibVersions.minecraftVersion(project))
                );
                // Uses the toolchain's requested language version when the Java extension exists
                // and a toolchain version is set. Otherwise it falls back to the feature number of
                // the JVM running Gradle; for example, a build run on a Java 21 JVM with no
                // toolchain reports 21.
                task.getToolchainJavaFeature().convention(project.provider(() -> {
                    JavaPluginExtension java =
                        project.getExtensions().findByType(JavaPluginExtension.class);
                    JavaLanguageVersion requested = java == null ? null :
                        java.getToolchain().getLanguageVersion().getOrNull();
                    return requested == null ? Runtime.version().feature() : requested.asInt();
                }));
                // Declared incompatible because its inputs come from live project configurations;
                // Gradle then runs the build without storing a configuration cache entry.
                task.notCompatibleWithConfigurationCache(
                    "Doctor inspects live resolved project configurations."
                );
                task.getReportDirectory().set(reports);
            }
        );
        // Hooked as a dependency of `check` in `afterEvaluate`, so `gradle check` also validates
        // the RenderLib and Loom setup.
        TaskProvider<RenderLibValidateTask> validate = project.getTasks().register(
            "renderLibValidate",
            RenderLibValidateTask.class,
            task -> {
                task.setGroup("verification");
                task.setDescription("Validates the consumer RenderLib and Loom configuration.");
                task.getLoomApplied().convention(project.provider(() -> hasLoom(project)));
                task.getReportDirectory().set(reports);
            }
        );
        TaskProvider<RenderLibMigrateTask> migrate = project.getTasks().register(
            "renderLibMigrate",
            RenderLibMigrateTask.class,
            task -> {
                task.setGroup("renderlib");
                task.setDescription("Backs up and migrates the project to a compatible RenderLib version.");
                task.getReleaseEndpoint().convention(RELEASE_ENDPOINT);
                task.getVerifyCompilation().convention(true);
                task.getOffline().convention(project.getGradle().getStartParameter().isOffline());
                task.getMinecraftVersion().convention(
                    project.provider(() -> RenderLibVersions.minecraftVersion(project))
                );
                // Collects the `classes` task name of every source set, sorted so the list is
                // stable. For example, with `main` and `renderlibUiTest` it gives `classes`,
                // `renderlibUiTestClasses`. `getByType` throws if the Java extension is absent
                // when this is read.
                task.getCompilationTasks().convention(project.provider(() ->
                    project.getExtensions().getByType(JavaPluginExtension.class)
                        .getSourceSets().stream()
                        .map(set -> set.getClassesTaskName())
                        .sorted()
                        .toList()
                ));
                task.getProjectRoot().set(project.getLayout().getProjectDirectory());
                task.getBackupDirectory().set(project.getLayout().getProjectDirectory()
                    .dir(".gradle/renderlib/backups"));
                // The wrapper root is the root project's directory, while the project root is this
                // project's directory. These differ in multi-project builds, and the migration
                // project path identifies which subproject is migrated.
                task.getWrapperRoot().set(project.getRootProject().getLayout().getProjectDirectory());
                task.getMigrationProjectPath().set(project.getPath());
                // Flattens the source directories of every source set, including ones added later
                // such as `renderlibUiTest`, because the provider is evaluated only when read.
                task.getSourceDirectories().from(project.provider(() ->
                    project.getExtensions().getByType(JavaPluginExtension.class)
                        .getSourceSets().stream()
                        .flatMap(sourceSet -> sourceSet.getAllSource().getSrcDirs().stream())
                        .toList()
                ));
                task.getReportDirectory().set(project.getLayout().getBuildDirectory()
                    .dir("reports/renderlib/migration"));
            }
        );
        // Shares the backup directory with `renderLibMigrate`, which is how it finds the backups
        // the migration created.
        project.getTasks().register("renderLibRestoreMigration", RenderLibRestoreMigrationTask.class, task -> {
            task.setGroup("renderlib");
            task.setDescription("Restores the latest or selected RenderLib migration backup.");
            task.getProjectRoot().set(project.getLayout().getProjectDirectory());
            task.getBackupDirectory().set(project.getLayout().getProjectDirectory()
                .dir(".gradle/renderlib/backups"));
        });

        // Loom may be applied under either plugin id; the flag keeps configuration to a single pass.
        AtomicBoolean loomConfigured = new AtomicBoolean();
        // Both plugin-id callbacks below run this same closure. The shared flag makes only the
        // first of them do any configuring.
        Runnable configureLoom = () -> configureLoom(
            project,
            extension,
            indexUiViews,
            uiTest,
            hudTest,
            captureUi,
            captureHud,
            testUi,
            uiLaunchRequest,
            loomConfigured
        );
        // `withPlugin` fires immediately if the plugin is already applied, or later when it is
        // applied, so the order of plugin declarations in the build script does not matter.
        project.getPluginManager().withPlugin("fabric-loom", plugin -> configureLoom.run());
        project.getPluginManager().withPlugin(
            "net.fabricmc.fabric-loom",
            plugin -> configureLoom.run()
        );

        // Deferred until the build script has run, so a version set in the `renderLib` block or
        // declared as a dependency is visible to `declaredVersion`.
        project.afterEvaluate(evaluated -> {
            String version = RenderLibVersions.declaredVersion(project, extension);
            // With no determinable version, the version properties stay unset and skill sync is
            // not attached to `build` below.
            if (version != null) {
                checkUpdates.configure(task ->
                    task.getInstalledVersion().set(version));
                syncSkills.configure(task -> task.getRenderLibVersion().set(version));
                installSkill.configure(task -> task.getRenderLibVersion().set(version));
                doctor.configure(task -> task.getRenderLibVersion().set(version));
                validate.configure(task -> task.getRenderLibVersion().set(version));
                migrate.configure(task -> task.getCurrentVersion().set(version));
            }
            // Matching by name is lazy: if no plugin ever creates `check` or `build`, nothing is
            // wired, and no error is raised.
            project.getTasks().matching(task -> task.getName().equals("check"))
                .configureEach(task -> task.dependsOn(validate));
            project.getTasks().matching(task -> task.getName().equals("build"))
                .configureEach(task -> {
                    // The extension flags are read when the `build` task is configured, not when
                    // the callback was registered, so settings made in the build script apply.
                    if (extension.getUpdateNotifications().get()) {
                        task.finalizedBy(checkUpdates);
                    }
                    // Requires both a known version and automatic updates. The sync task's own
                    // `onlyIf` checks the flag again at execution time.
                    if (version != null && extension.getAutomaticSkillUpdates().get()) {
                        task.finalizedBy(syncSkills);
                    }
                });
        });
    }

    /**
     * Builds one launch task. Every launch depends on the index task and takes its `uiTesting`
     * settings as conventions, so per-task overrides still win. `clientConfigured` stays false
     * until `configureLoom` flips it, which tells the task whether a client session was wired.
     */
    private static TaskProvider<RenderLibUiLaunchTask> registerLaunch(
        Project project,
        RenderLibExtension extension,
        TaskProvider<RenderLibIndexUiViewsTask> index,
        Provider<RegularFile> request,
        Provider<Directory> capture,
        String name,
        String mode,
        String fixtureCategory,
        String description
    ) {
        return project.getTasks().register(name, RenderLibUiLaunchTask.class, task -> {
            task.setGroup("renderlib");
            task.setDescription(description);
            task.dependsOn(index);
            task.getMode().set(mode);
            task.getClientConfigured().set(false);
            task.getFixtureCategory().set(fixtureCategory);
            task.getViewportWidth().convention(extension.getUiTesting().getViewportWidth());
            task.getViewportHeight().convention(extension.getUiTesting().getViewportHeight());
            task.getGuiScale().convention(extension.getUiTesting().getGuiScale());
            task.getLocale().convention(extension.getUiTesting().getLocale());
            task.getBackground().convention(extension.getUiTesting().getBackground());
            task.getSettleFrames().convention(extension.getUiTesting().getSettleFrames());
            task.getAnimationTimeSeconds().convention(extension.getUiTesting().getAnimationTimeSeconds());
            task.getCropInsets().convention(extension.getUiTesting().getCropInsets());
            task.getTransparentHud().convention(extension.getUiTesting().getTransparentHud());
            task.getVideoFps().convention(extension.getUiTesting().getVideoFps());
            task.getVideoMaxFrames().convention(extension.getUiTesting().getVideoMaxFrames());
            task.getFfmpegExecutable().convention(extension.getUiTesting().getFfmpegExecutable());
            task.getStartupTimeoutSeconds().convention(extension.getUiTesting().getStartupTimeoutSeconds());
            task.getReadbackTimeoutSeconds().convention(extension.getUiTesting().getReadbackTimeoutSeconds());
            task.getClientTimeoutSeconds().convention(extension.getUiTesting().getClientTimeoutSeconds());
            task.getProviders().convention(extension.getUiTesting().getProviders());
            // `flatMap` from the index task provider carries the task dependency along with the
            // file location, as well as the explicit `dependsOn` above.
            task.getIndexFile().set(index.flatMap(RenderLibIndexUiViewsTask::getOutputFile));
            task.getRequestFile().set(request);
            task.getCaptureDirectory().set(capture);
            task.getSessionBuildDirectory().set(project.getLayout().getBuildDirectory());
        });
    }

    /**
     * Runs at most once per project. It sets up the UI test source set and dependencies, feeds
     * class output to the index task, wires `runClient`, and creates a dedicated client chain for
     * each launch task with a fixed relative order.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void configureLoom(
        Project project,
        RenderLibExtension extension,
        TaskProvider<RenderLibIndexUiViewsTask> index,
        TaskProvider<RenderLibUiLaunchTask> uiTest,
        TaskProvider<RenderLibUiLaunchTask> hudTest,
        TaskProvider<RenderLibUiLaunchTask> captureUi,
        TaskProvider<RenderLibUiLaunchTask> captureHud,
        TaskProvider<RenderLibUiLaunchTask> testUi,
        Provider<RegularFile> request,
        AtomicBoolean configured
    ) {
        // `compareAndSet` lets only the first caller proceed. For example, if both `fabric-loom`
        // and `net.fabricmc.fabric-loom` are applied, the second callback returns here instead of
        // registering duplicate tasks.
        if (!configured.compareAndSet(false, true)) {
            return;
        }

        // `getByType` and `getByName("main")` throw if the Java extension or the main source set
        // is missing, which fails the build during configuration.
        JavaPluginExtension java = project.getExtensions().getByType(JavaPluginExtension.class);
        SourceSetContainer sourceSets = java.getSourceSets();
        SourceSet main = sourceSets.getByName("main");
        // Reuses a `renderlibUiTest` source set the build script already declared, instead of
        // creating a second one.
        SourceSet renderLibUiTest = sourceSets.findByName("renderlibUiTest");
        if (renderLibUiTest == null) {
            renderLibUiTest = sourceSets.create("renderlibUiTest");
        }
        SourceSet uiSourceSet = renderLibUiTest;
        // Main output is added to both classpaths so UI test fixtures compile and run against the
        // project's own classes.
        uiSourceSet.setCompileClasspath(
            uiSourceSet.getCompileClasspath().plus(main.getOutput())
        );
        uiSourceSet.setRuntimeClasspath(
            uiSourceSet.getRuntimeClasspath().plus(main.getOutput())
        );
        // Extending from main's implementation and runtimeOnly configurations gives the UI source
        // set every library the main code declares, without redeclaring them.
        project.getConfigurations().getByName(uiSourceSet.getImplementationConfigurationName())
            .extendsFrom(project.getConfigurations().getByName(
                main.getImplementationConfigurationName()
            ));
        project.getConfigurations().getByName(uiSourceSet.getRuntimeOnlyConfigurationName())
            .extendsFrom(project.getConfigurations().getByName(
                main.getRuntimeOnlyConfigurationName()
            ));
        configureManagedDependencies(project, extension, uiSourceSet);
        // Marks all five launch tasks as client-configured, since from here on each has a
        // dedicated client task.
        for (TaskProvider<RenderLibUiLaunchTask> task : List.of(
            uiTest, hudTest, captureUi, captureHud, testUi
        )) {
            task.configure(launch -> launch.getClientConfigured().set(true));
        }

        // The index task scans the class directories of both main and UI test outputs, resolving
        // supertypes against both runtime classpaths. It depends on both `classes` tasks so those
        // directories exist when it runs.
        index.configure(task -> {
            task.dependsOn(main.getClassesTaskName(), uiSourceSet.getClassesTaskName());
            task.getClassDirectories().from(
                main.getOutput().getClassesDirs(),
                uiSourceSet.getOutput().getClassesDirs()
            );
            task.getHierarchyClasspath().from(
                main.getRuntimeClasspath(),
                uiSourceSet.getRuntimeClasspath()
            );
        });

        // Deletes the shared `runClient` request file. It is attached as a finalizer, so it runs
        // after `runClient` whether or not the client succeeded.
        TaskProvider<Delete> cleanup = project.getTasks().register(
            "renderLibUiCleanup",
            Delete.class,
            task -> {
                task.setGroup("renderlib");
                task.delete(request);
            }
        );

        // Only applies if a `runClient` task exists. The dependencies are added before the type
        // check, but a non-JavaExec `runClient` then fails configuration with a GradleException.
        project.getTasks().matching(task -> task.getName().equals("runClient"))
            .configureEach(task -> {
                task.dependsOn(uiSourceSet.getClassesTaskName(), index);
                if (!(task instanceof JavaExec)) {
                    throw new GradleException(
                        "Fabric Loom runClient is not a JavaExec-compatible task."
                    );
                }
                JavaExec execute = (JavaExec) task;
                execute.classpath(uiSourceSet.getRuntimeClasspath(), uiSourceSet.getOutput());
                // `request.get()` resolves the path when `runClient` is configured. The client
                // receives it as the `renderlib.ui.request` system property.
                execute.jvmArgs(
                    "-Drenderlib.ui.request=" + request.get().getAsFile().getAbsolutePath()
                );
                task.finalizedBy(cleanup);
                if (extension.getUpdateNotifications().get()) {
                    // Referenced by name rather than by provider, which resolves to the
                    // `renderLibCheckUpdates` task registered in `apply`.
                    task.finalizedBy("renderLibCheckUpdates");
                }
            });

        // Each launch task gets its own JavaExec client, so UI sessions do not reuse or mutate the
        // user's `runClient` task.
        TaskProvider<JavaExec> uiTestClient = registerDedicatedClient(
            project,
            uiTest,
            "renderLibUiTestClient"
        );
        TaskProvider<JavaExec> hudTestClient = registerDedicatedClient(
            project,
            hudTest,
            "renderLibHudTestClient"
        );
        TaskProvider<JavaExec> guiCaptureClient = registerDedicatedClient(
            project,
            captureUi,
            "renderLibCaptureUiClient"
        );
        TaskProvider<JavaExec> hudCaptureClient = registerDedicatedClient(
            project,
            captureHud,
            "renderLibCaptureHudClient"
        );
        TaskProvider<JavaExec> scenarioClient = registerDedicatedClient(
            project,
            testUi,
            "renderLibTestUiClient"
        );
        // `mustRunAfter` only orders tasks that are already in the graph and never adds any. When
        // several clients are requested together, they run as UI test, HUD test, GUI capture, HUD
        // capture, then scenario, one after another.
        hudTestClient.configure(task -> task.mustRunAfter(uiTestClient));
        guiCaptureClient.configure(task -> task.mustRunAfter(uiTestClient, hudTestClient));
        hudCaptureClient.configure(task -> task.mustRunAfter(uiTestClient, hudTestClient, guiCaptureClient));
        scenarioClient.configure(task -> task.mustRunAfter(uiTestClient, hudTestClient, guiCaptureClient, hudCaptureClient));
        // When the scenario verify or accept task is requested in the same build as the scenario
        // client, it runs only after that client has produced checkpoints.
        project.getTasks().named("renderLibVerifyUiScenarios").configure(
            task -> task.mustRunAfter(scenarioClient)
        );
        project.getTasks().named("renderLibAcceptUiScenarioBaselines").configure(
            task -> task.mustRunAfter(scenarioClient)
        );
    }

    /**
     * Creates the chain launch → client → result check → cleanup, all linked by `finalizedBy`.
     * Running a launch task therefore also runs its client, then checks the result, then deletes
     * the request file.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static TaskProvider<JavaExec> registerDedicatedClient(
        Project project,
        TaskProvider<RenderLibUiLaunchTask> launch,
        String name
    ) {
        TaskProvider<JavaExec> client = project.getTasks().register(name, JavaExec.class, task -> {
            task.setGroup("renderlib");
            task.setDescription("Runs the isolated client session prepared by " + launch.getName() + ".");
            task.notCompatibleWithConfigurationCache(
                "Dedicated clients copy Fabric Loom runClient launch state at execution time."
            );
            // The timeout is taken from the launch task's client timeout in seconds; for example,
            // 300 becomes a five-minute Duration.
            task.getTimeout().set(launch.flatMap(RenderLibUiLaunchTask::getClientTimeoutSeconds)
                .map(Duration::ofSeconds));
            task.dependsOn(launch);
            // Depends on whatever `runClient` depends on, resolved lazily, so the same run
            // preparation happens without executing `runClient` itself.
            task.dependsOn(project.provider(() -> {
                Task template = project.getTasks().getByName("runClient");
                return template.getTaskDependencies().getDependencies(template);
            }));
            // Main class, main module and classpath are copied from `runClient` through providers,
            // so they reflect Loom's configuration at the time they are read rather than at
            // registration.
            task.getMainClass().convention(project.provider(() ->
                ((JavaExec) project.getTasks().getByName("runClient")).getMainClass().getOrNull()
            ));
            task.getMainModule().convention(project.provider(() ->
                ((JavaExec) project.getTasks().getByName("runClient")).getMainModule().getOrNull()
            ));
            task.classpath(project.provider(() ->
                ((JavaExec) project.getTasks().getByName("runClient")).getClasspath()
            ));
            // The remaining launch state is copied at execution time. The `runClient` request
            // argument is filtered out, then the request property is set last, after
            // `setSystemProperties`. Reversing that order would let the copied properties replace
            // this launch's own request path.
            task.doFirst(ignored -> {
                JavaExec template = (JavaExec) project.getTasks().getByName("runClient");
                task.setExecutable(template.getExecutable());
                task.setWorkingDir(template.getWorkingDir());
                task.setEnvironment(template.getEnvironment());
                task.setArgs(template.getArgs());
                task.setJvmArgs(template.getJvmArgs().stream()
                    .filter(argument -> !argument.startsWith("-Drenderlib.ui.request="))
                    .toList());
                task.setSystemProperties(template.getSystemProperties());
                task.getJvmArgumentProviders().addAll(template.getJvmArgumentProviders());
                task.getArgumentProviders().addAll(template.getArgumentProviders());
                task.systemProperty(
                    "renderlib.ui.request",
                    launch.get().getRequestFile().get().getAsFile().getAbsolutePath()
                );
            });
        });
        // Deletes this launch's request file. It runs as the finalizer of the result check, so the
        // file is still present while the check reads it.
        TaskProvider<Delete> cleanup = project.getTasks().register(
            name + "Cleanup",
            Delete.class,
            task -> task.delete(launch.flatMap(RenderLibUiLaunchTask::getRequestFile))
        );
        // Fails unless the launch produced a successful result report. It reads the contract file
        // from the `renderLib` extension's `uiTesting` block.
        TaskProvider<RenderLibUiResultTask> verify = project.getTasks().register(
            name + "VerifyResults",
            RenderLibUiResultTask.class,
            task -> {
                task.setGroup("verification");
                task.setDescription("Requires a successful result report from " + launch.getName() + ".");
                task.getMode().convention(launch.flatMap(RenderLibUiLaunchTask::getMode));
                task.getRequestFile().set(launch.flatMap(RenderLibUiLaunchTask::getRequestFile));
                task.getCaptureDirectory().set(launch.flatMap(RenderLibUiLaunchTask::getCaptureDirectory));
                task.getScenarioContractFile().convention(project.getExtensions()
                    .getByType(RenderLibExtension.class).getUiTesting().getScenarioContractFile());
                // Skipped for interactive launches, so only capture and scenario launches are
                // required to report success.
                task.onlyIf(ignored -> !"interactive".equals(task.getMode().get()));
                task.finalizedBy(cleanup);
            }
        );
        client.configure(task -> task.finalizedBy(verify));
        launch.configure(task -> task.finalizedBy(client));
        return client;
    }

    /**
     * Adds the RenderLib Maven repository to the project's repositories at plugin application,
     * before any dependency resolution.
     */
    private static void configureRepository(Project project) {
        project.getRepositories().maven(repository -> {
            repository.setName("RenderLib");
            repository.setUrl("https://downloads.example/maven");
            // Only the com.lannonia group is resolved from this repository, and that group is looked
            // up nowhere else.
            repository.content(content -> content.includeGroup("com.lannonia"));
        });
    }

    /**
     * Adds the managed RenderLib artifacts through `withDependencies` callbacks, which run when
     * each configuration is first resolved. At that point the extension holds its final values,
     * and user-declared dependencies are already present to be checked.
     */
    private static void configureManagedDependencies(
        Project project,
        RenderLibExtension extension,
        SourceSet uiSourceSet
    ) {
        project.getConfigurations().getByName("implementation").withDependencies(dependencies -> {
            String version = extension.getVersion().getOrNull();
            // Adds `render-lib` at the extension's version only when a version is set and no
            // render-lib dependency was declared by hand, so an explicit declaration always takes
            // precedence.
            if (version != null && dependencies.stream().noneMatch(RenderLibPlugin::isRenderLibDependency)) {
                dependencies.add(
                    project.getDependencies().create("com.lannonia:render-lib:" + version)
                );
            }
        });
        // `getByName("include")` expects the configuration to exist and throws otherwise. The
        // library is added here only in EMBEDDED dependency mode, using the same duplicate check
        // as for `implementation`.
        project.getConfigurations().getByName("include").withDependencies(dependencies -> {
            String version = extension.getVersion().getOrNull();
            if (
                version != null && extension.getDependencyMode().get() == RenderLibDependencyMode.EMBEDDED &&
                    dependencies.stream().noneMatch(RenderLibPlugin::isRenderLibDependency)
            ) {
                dependencies.add(
                    project.getDependencies().create("com.lannonia:render-lib:" + version)
                );
            }
        });
        project.getConfigurations().getByName(uiSourceSet.getImplementationConfigurationName())
            .withDependencies(dependencies -> {
                // Uses `declaredVersion` rather than the extension's version alone, so the testkit
                // is still added when a version can be determined some other way.
                String version = RenderLibVersions.declaredVersion(project, extension);
                if (
                    version != null && dependencies.stream().noneMatch(dependency ->
                        "com.lannonia".equals(dependency.getGroup()) &&
                            "renderlib-ui-testkit".equals(dependency.getName())
                    )
                ) {
                    dependencies.add(project.getDependencies().create(
                        "com.lannonia:renderlib-ui-testkit:" + version
                    ));
                }
            });
    }

    /**
     * Matches on group and name only, ignoring the version. A hand-declared render-lib at any
     * version therefore suppresses the managed one.
     */
    private static boolean isRenderLibDependency(Dependency dependency) {
        return "com.lannonia".equals(dependency.getGroup()) &&
            "render-lib".equals(dependency.getName());
    }

    /**
     * True if either Loom plugin id is applied; the doctor and validate tasks read this lazily
     * through providers.
     */
    private static boolean hasLoom(Project project) {
        return project.getPluginManager().hasPlugin("fabric-loom") ||
            project.getPluginManager().hasPlugin("net.fabricmc.fabric-loom");
    }
}

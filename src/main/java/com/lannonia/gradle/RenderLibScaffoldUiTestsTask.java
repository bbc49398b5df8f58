/*
 * Writes two Java sources into src/renderlibUiTest/java under a chosen package. ExampleView is a
 * GUI view whose button counts clicks, and RenderLibUiTestProvider registers that view and an
 * "example button" scenario that clicks the button and checks the count. The package defaults to
 * renderlib.uitest and can be changed with --package. Existing files are never overwritten. The
 * view is written first, and it is deleted again if writing the provider fails, so a failed run
 * does not leave the view behind on its own.
 */
package com.lannonia.gradle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import javax.lang.model.SourceVersion;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.gradle.api.tasks.options.Option;
import org.gradle.work.DisableCachingByDefault;

/** Creates an example UI fixture provider and view for RenderLib UI tests. */
@DisableCachingByDefault(because = "Scaffolding is an explicit source-generation action.")
public abstract class RenderLibScaffoldUiTestsTask extends DefaultTask {
    @Input
    public abstract Property<String> getPackageName();

    @Internal
    public abstract DirectoryProperty getProjectRoot();

    public RenderLibScaffoldUiTestsTask() {
        // Convention only, so a value set in the build script or through --package takes
        // precedence.
        getPackageName().convention("renderlib.uitest");
    }

    @Option(option = "package", description = "Java package for the generated fixture provider.")
    public void packageOption(String packageName) {
        getPackageName().set(packageName);
    }

    @TaskAction
    public void scaffold() throws Exception {
        // Trimming accepts stray spaces from the command line. isName checks that every
        // dot-separated part is a Java 17 identifier and not a keyword: "my.pkg" passes, while
        // "my.class" and "" are rejected.
        String packageName = getPackageName().get().trim();
        if (!SourceVersion.isName(packageName, SourceVersion.RELEASE_17)) {
            throw new IllegalArgumentException("Invalid Java package: " + packageName);
        }
        // Each dot becomes a directory level, so "a.b" yields
        // src/renderlibUiTest/java/a/b/RenderLibUiTestProvider.java.
        Path source = getProjectRoot().get().getAsFile().toPath()
            .resolve("src/renderlibUiTest/java")
            .resolve(packageName.replace('.', '/'))
            .resolve("RenderLibUiTestProvider.java");
        // The view goes in the same package directory, because the provider refers to ExampleView
        // without an import.
        Path viewSource = source.resolveSibling("ExampleView.java");
        // Both files are checked before either is written so the task fails without creating
        // anything. The message names the provider when it exists and otherwise the view.
        if (Files.exists(source) || Files.exists(viewSource)) {
            throw new IllegalStateException("Scaffold source already exists: " + (Files.exists(source) ? source : viewSource));
        }
        Files.createDirectories(source.getParent());
        // CREATE_NEW also fails if the file appears after the existence check. The %s becomes the
        // package, and the button id "example-button" is the id the scenario clicks.
        Files.writeString(viewSource, """
            package %s;

            import com.lannonia.api.gui.ButtonComponent;
            import com.lannonia.api.gui.GuiView;

            /** Fresh test-only state for each client scenario; no production config or world is required. */
            public final class ExampleView extends GuiView {
                private int clicks;

                public ExampleView() {}

                public int clicks() { return clicks; }

                @Override
                protected void build() {
                    ButtonComponent button = new ButtonComponent().text("Click to test");
                    button.id("example-button");
                    button.position(80, 80);
                    button.onPress(() -> clicks++);
                    root().add(button);
                }
            }
            """.formatted(packageName), StandardOpenOption.CREATE_NEW);
        // Two %s placeholders: the package declaration and the fully qualified view name in the
        // scenario. The scenario checks that clicks is 0, clicks the button, waits two frames and
        // then expects 1.
        try {
            Files.writeString(source, """
            package %s;

            import com.lannonia.testkit.RenderLibUiFixtureProvider;
            import com.lannonia.testkit.RenderLibUiFixtures;
            import com.lannonia.testkit.UiTestScenario;

            public final class RenderLibUiTestProvider implements RenderLibUiFixtureProvider {
                @Override
                public void register(RenderLibUiFixtures fixtures) {
                    fixtures.view("Example", ExampleView.class, ExampleView::new);
                    fixtures.scenario("example button", "%s.ExampleView", UiTestScenario.builder()
                            .waitFrames(2)
                            .assertThat("fresh state", c -> c.view() instanceof ExampleView view
                                    && view.clicks() == 0)
                            .clickComponent("example-button")
                            .waitFrames(2)
                            .assertThat("button action", c -> c.view() instanceof ExampleView view
                                    && view.clicks() == 1)
                            .checkpoint("clicked")
                            .build());
                    // Fixed-clock animation: .animationTime(0).advanceFrames(30, 1.0 / 30)
                    // followed by .checkpoint("animated").
                    // For MP4 recording, wrap actions in .startVideo("interaction", 30) and .stopVideo().
                }
            }
            """.formatted(packageName, packageName), StandardOpenOption.CREATE_NEW);
        } catch (Exception failure) {
            // Removing the view lets a rerun pass the existence check. Created directories are
            // left in place.
            Files.deleteIfExists(viewSource);
            throw failure;
        }
        getLogger().lifecycle(
            "Created RenderLib UI fixture provider {} and isolated view {}. Run renderLibTestUi --scenario \"example button\".",
            source,
            viewSource);
    }
}

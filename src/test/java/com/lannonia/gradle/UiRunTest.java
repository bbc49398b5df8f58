/*
 * Runs the RenderLib plugin's UI tasks end to end through ModProject on one temporary mod project.
 * The project has three views and a fixture provider that registers a managed HUD named Hotbar and
 * one scenario, whose fixture each test picks. Tests check the index, the numbered PNGs under
 * build/renderlib-ui, task output lines and exit codes. paint whitens a block in an image so the
 * verify tasks see a change. The first test covers the capture, HUD, scenario and interactive
 * tasks; the others cover an unknown scenario fixture, GUI baselines, and scenario baselines under
 * a contract with an ignore region and a recorded video.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The UI jobs run from the start on a mod project, with the Loom and client stand-ins. */
class UiRunTest {
    @TempDir
    Path dir;

    /**
     * scenarioFixture becomes the fixture id of the scenario labelled opens settings, and an id
     * outside the index makes that scenario fail; extra is appended to build.gradle.
     */
    private ModProject mod(String scenarioFixture, String extra) throws IOException {
        return new ModProject(dir)
                .file("build.gradle", """
                        apply plugin: 'fabric-loom'
                        apply plugin: 'com.lannonia.renderlib'
                        renderLib { uiTesting { viewport(64, 48) } }
                        """ + extra)
                .renderLibApi()
                .view("a.Menu", true)
                .view("b.Menu", true)
                .view("c.Settings", true)
                .file("src/renderlibUiTest/java/a/Fixtures.java", """
                        package a;
                        import com.lannonia.testkit.*;
                        public class Fixtures implements RenderLibUiFixtureProvider {
                            public void register(RenderLibUiFixtures fixtures) {
                                fixtures.managedHud("Hotbar");
                                fixtures.scenario("opens settings", "%s");
                            }
                        }
                        """.formatted(scenarioFixture));
    }

    /**
     * Paths are made relative to folder and sorted, so the assertions do not depend on the walk
     * order.
     */
    private List<String> pngs(String folder) throws IOException {
        try (Stream<Path> files = Files.walk(dir.resolve(folder))) {
            return files.filter(file -> file.toString().endsWith(".png"))
                    .map(file -> dir.resolve(folder).relativize(file).toString()).sorted().toList();
        }
    }

    /** Whitens a 10 by 10 block, far beyond the default tolerance of 0.1% of the pixels. */
    private static void paint(BufferedImage image, int corner) {
        // offset runs from 0 to 99: offset % 10 steps x and offset / 10 steps y, so a corner of 20
        // covers pixels 20 to 29 on both axes.
        for (int offset = 0; offset < 100; offset++) image.setRGB(corner + offset % 10, corner + offset / 10, 0xFFFFFFFF);
    }

    @Test
    void capturesGuiAndHudAndRunsScenariosAndInteractiveClients() throws IOException {
        ModProject mod = mod("c.Settings", "");
        assertEquals(0, mod.run("renderLibIndexUiViews"), mod.output);
        String index = mod.read("build/renderlib-ui/index.json");
        // Each id must appear as a quoted JSON string: a view, the managed HUD, the provider class
        // and the scenario label.
        for (String entry : List.of("\"c.Settings\"", "\"managed-hud:Hotbar\"", "\"a.Fixtures\"", "\"opens settings\"")) {
            assertTrue(index.contains(entry), entry);
        }

        assertEquals(0, mod.run("renderLibCaptureUi"), mod.output);
        // The numbers follow each view's place in the full list, 1 to 3.
        assertEquals(List.of("001_a.Menu.png", "002_b.Menu.png", "003_c.Settings.png"), pngs("build/renderlib-ui/actual/gui"));
        BufferedImage image = ImageIO.read(dir.resolve("build/renderlib-ui/actual/gui/001_a.Menu.png").toFile());
        // 64 is the viewport width set in build.gradle.
        assertEquals(64, image.getWidth());
        assertEquals(0xFF07101D, image.getRGB(0, 0));
        // The rerun clears the capture before it: only the selected view's image is left.
        assertEquals(0, mod.run("renderLibCaptureUi", "--class", "Settings"), mod.output);
        assertEquals(List.of("003_c.Settings.png"), pngs("build/renderlib-ui/actual/gui"));
        // An unknown name fails in the launch task, so no client starts.
        assertEquals(1, mod.run("renderLibCaptureUi", "--class", "Setings"), mod.output);
        // The trailing newline tells this task line apart from longer task names that start the
        // same way, and from a SKIPPED line.
        assertFalse(mod.output.contains("> Task :renderLibCaptureUiClient\n"), mod.output);

        assertEquals(0, mod.run("renderLibCaptureHud"), mod.output);
        assertEquals(List.of("001_managed-hud_Hotbar.png"), pngs("build/renderlib-ui/actual/hud"));
        // The HUD capture also ran its result check task.
        assertTrue(mod.output.contains("> Task :renderLibCaptureHudClientVerifyResults\n"), mod.output);

        assertEquals(0, mod.run("renderLibTestUi"), mod.output);
        // One scenario with an indexed fixture gives exactly one checkpoint image.
        assertEquals(1, pngs("build/renderlib-ui/scenarios/checkpoints").size());

        assertEquals(0, mod.run("renderLibUiTest", "renderLibHudTest"), mod.output);
        assertTrue(mod.output.contains("> Task :renderLibUiTestClient\n"), mod.output);
        // In the interactive runs the HUD result check is skipped, and no interactive request file
        // is left in build/renderlib-ui.
        assertTrue(mod.output.contains("> Task :renderLibHudTestClientVerifyResults SKIPPED"), mod.output);
        assertFalse(Files.exists(dir.resolve("build/renderlib-ui/gui-interactive-request.json")));
    }

    @Test
    void scenarioOfAnUnknownFixtureFailsTheBuild() throws IOException {
        ModProject mod = mod("c.Missing", "");
        assertEquals(1, mod.run("renderLibTestUi"), mod.output);
        // The scenario label and the client's error for a missing fixture both reach the build
        // output.
        assertTrue(mod.output.contains("opens settings failed: Fixture \"c.Missing\" is not in the index."), mod.output);
        assertTrue(mod.output.endsWith("BUILD FAILED\n"), mod.output);
    }

    @Test
    void acceptedCapturesVerifyUntilAPixelChangesOrABaselineIsMissing() throws IOException {
        ModProject mod = mod("c.Settings", "");
        // Captures, accepts the captures as baselines and verifies in one run, so every view
        // starts out matching.
        assertEquals(0, mod.run("renderLibCaptureUi", "renderLibAcceptUiBaselines", "renderLibVerifyUi"), mod.output);
        // A partial capture is compared with the baseline of the same view only.
        assertEquals(0, mod.run("renderLibCaptureUi", "--class", "b.Menu", "renderLibVerifyUi"), mod.output);
        Path baselines = dir.resolve("src/renderlibUiTest/resources/renderlib-ui-baselines/gui");
        // b.Menu keeps the number it has in the full capture.
        Path baseline = baselines.resolve("002_b.Menu.png");
        BufferedImage image = ImageIO.read(baseline.toFile());
        // 100 changed pixels out of 64 × 48 = 3072 is about 3.3%, far above the 0.1% tolerance.
        paint(image, 20);
        ImageIO.write(image, "png", baseline.toFile());

        assertEquals(1, mod.run("renderLibVerifyUi"), mod.output);
        assertTrue(mod.output.contains("gui/002_b.Menu.png mismatch ratio"), mod.output);
        // A failed comparison also writes a diff image under build/reports.
        assertTrue(Files.isRegularFile(dir.resolve("build/reports/renderlib/ui/diff/gui/002_b.Menu.png")));

        // With the baseline gone, the capture has nothing to compare with and fails with a
        // different message.
        Files.delete(baseline);
        assertEquals(1, mod.run("renderLibVerifyUi"), mod.output);
        assertTrue(mod.output.contains("gui/002_b.Menu.png has no baseline"), mod.output);
    }

    @Test
    void scenarioBaselinesFollowTheContractAndItsIgnoreRegion() throws IOException {
        // guiScale 2 and the contract file set the scenario environment, and the runClient
        // property makes the client record a video named settings fade for the scenario.
        ModProject mod = mod("c.Settings", """
                renderLib { uiTesting { guiScale = 2; scenarioContractFile = file('contract.json') } }
                runClient { systemProperty 'renderlib.standin.videos', 'opens settings=settings fade' }
                """)
                .file("contract.json", """
                        {"schemaVersion": 1, "id": "suite",
                         "environment": {"viewportWidth": 64, "viewportHeight": 48, "guiScale": 2, "locale": "en_us"},
                         "scenarios": [{"id": "opens settings", "fixtureId": "c.Settings", "stepCount": 3,
                           "assertionCount": 1, "coordinates": "GUI", "guiScalePolicy": "requested", "actualGuiScale": 2,
                           "checkpoints": [{"label": "settled", "stepIndex": 2,
                             "ignoreRegions": [{"x": 0, "y": 0, "width": 10, "height": 10, "reason": "clock"}]}],
                           "videos": [{"label": "settings fade", "fps": 30}]}]}
                        """);
        // Runs the scenarios, accepts their checkpoints and the contract as baselines, then
        // verifies them.
        assertEquals(0, mod.run("renderLibTestUi", "renderLibAcceptUiScenarioBaselines", "renderLibVerifyUiScenarios"), mod.output);
        Path baselines = dir.resolve("src/renderlibUiTest/resources/renderlib-ui-scenario-baselines");
        assertTrue(Files.isRegularFile(baselines.resolve("scenario-contract.json")));
        // A video's folder and file are named after the scenario's checkpoint folder plus an
        // underscore and the sanitized video label.
        String video = UiScenarioArtifacts.folder("opens settings") + "_settings_fade";
        UiRecordedVideo.Info info = UiRecordedVideo.inspect(dir.resolve("build/renderlib-ui/scenarios/videos/" + video + "/" + video + ".mp4"));
        // The encoded MP4 must hold 6 frames of 64 by 48 at 30 fps, the rate the contract lists.
        assertEquals(List.of(6, 64, 48, 30.0), List.of(info.frameCount(), info.width(), info.height(), info.fps()));
        Path baseline = baselines.resolve(UiScenarioArtifacts.folder("opens settings")).resolve("002_settled.png");
        BufferedImage image = ImageIO.read(baseline.toFile());
        // A block at 0,0 lies wholly inside the contract's 10 by 10 ignore region at the origin,
        // so verification still passes.
        paint(image, 0);
        ImageIO.write(image, "png", baseline.toFile());
        assertEquals(0, mod.run("renderLibVerifyUiScenarios"), mod.output);

        // A second block at 30,30 lies outside the ignore region and fails the comparison.
        paint(image, 30);
        ImageIO.write(image, "png", baseline.toFile());
        assertEquals(1, mod.run("renderLibVerifyUiScenarios"), mod.output);
        assertTrue(mod.output.contains("002_settled.png mismatch ratio"), mod.output);

        // With the contract's fps changed to 24, the recorded video no longer agrees with the
        // contract and renderLibTestUi fails.
        mod.file("contract.json", mod.read("contract.json").replace("\"fps\": 30", "\"fps\": 24"));
        assertEquals(1, mod.run("renderLibTestUi"), mod.output);
        assertTrue(mod.output.contains("video label, filename or frame rate changed: opens settings/settings fade"), mod.output);
    }
}

/*
 * Checks the plan and environment rules that UiScenarioArtifacts.requireSuccessfulRun enforces on
 * a scenario report. Before each test a one-scenario request and index are written to a temporary
 * folder, and MinecraftClientStandIn.main writes a report from them. Each check then alters one
 * field of that report, expects requireSuccessfulRun to throw IllegalStateException, and inspects
 * the message. The unaltered report must pass and yield the scenario's checkpoint folder. failure
 * writes the original text back after each alteration, so the checks in one test do not build on
 * each other.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lannonia.stubs.MinecraftClientStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plan and environment rules of a scenario run, through UiScenarioArtifacts.requireSuccessfulRun. */
class ScenarioChecksTest {
    @TempDir
    Path dir;
    Path report;
    String original;

    @BeforeEach
    void clientRun() throws Exception {
        Files.writeString(dir.resolve("index.json"), """
                {"views": [{"className": "a.Menu", "publicType": true, "publicNoArgConstructor": true}], "fixtures": [],
                 "scenarios": [{"id": "opens", "label": "opens", "fixtureId": "a.Menu"}]}
                """);
        Files.writeString(dir.resolve("request.json"), """
                {"mode": "scenario", "fixtureCategory": "all", "indexFile": "%s", "captureDirectory": "%s",
                 "viewportWidth": 32, "viewportHeight": 24, "guiScale": 2, "locale": "en_us", "background": "#FF000000",
                 "settleFrames": 1, "requestId": "r", "createdAt": "now", "pluginVersion": "1.1.4"}
                """.formatted(dir.resolve("index.json"), dir.resolve("out")));
        // The client finds its request through this process-wide system property, so each setup
        // overwrites the value of the test before.
        System.setProperty("renderlib.ui.request", dir.resolve("request.json").toString());
        MinecraftClientStandIn.main(new String[0]);
        report = dir.resolve("out/scenario-report.json");
        // Kept so that failure can restore the untouched report after each change.
        original = Files.readString(report);
    }

    private String failure(Consumer<JsonObject> change) throws Exception {
        JsonObject value = JsonParser.parseString(Files.readString(report)).getAsJsonObject();
        change.accept(value);
        Files.writeString(report, value.toString());
        // If the check accepts the change, assertThrows fails the test and the restore below is
        // skipped; BeforeEach still writes a fresh report for the next test.
        String message = assertThrows(IllegalStateException.class, () -> UiScenarioArtifacts.requireSuccessfulRun(report)).getMessage();
        Files.writeString(report, original);
        return message;
    }

    private static JsonObject scenario(JsonObject report) {
        return report.getAsJsonArray("scenarios").get(0).getAsJsonObject();
    }

    @Test
    void aCompleteRunPasses() throws Exception {
        assertEquals(Set.of(UiScenarioArtifacts.folder("opens")), UiScenarioArtifacts.requireSuccessfulRun(report));
    }

    @Test
    void everyScenarioMustRunItsPlanEntry() throws Exception {
        assertTrue(failure(value -> value.add("plan", new JsonArray())).contains("opens"));
        // Appending a copy of the first step gives four steps against the expectedStepCount of 3
        // that the client plans for every scenario.
        assertTrue(failure(value -> scenario(value).getAsJsonArray("steps").add(scenario(value).getAsJsonArray("steps").get(0)))
                .contains("Scenario opens ran 4 steps but planned 3"));
    }

    @Test
    void scenariosMustRunInTheRequestedEnvironment() throws Exception {
        // The request asked for guiScale 2, so an actual scale of 3 breaks the environment rule;
        // the message shows it as 3.0.
        assertTrue(failure(value -> scenario(value).getAsJsonObject("actualEnvironment").addProperty("guiScale", 3))
                .contains("Scenario actual GUI scale 3.0 differs from the requested environment: opens"));
        // The request's viewport is 32 wide, so a checkpoint claiming 16 no longer matches it.
        assertTrue(failure(value -> scenario(value).getAsJsonArray("checkpoints").get(0).getAsJsonObject()
                .addProperty("viewportWidth", 16)).contains("checkpoint size differs from the requested viewport: opens"));
    }
}

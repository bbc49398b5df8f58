/*
 * Checks a UI scenario report's requested environment for sane bounds. For each scenario it then
 * requires a known coordinate mode and GUI-scale policy, an actual GUI scale consistent with that
 * policy, and checkpoint images sized exactly to the requested viewport. The first violation found
 * throws IllegalStateException.
 */
package com.lannonia.gradle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Set;

/** Requires that every scenario ran in the requested environment. */
final class UiScenarioEnvironment {
    private UiScenarioEnvironment() {
    }

    /**
     * The requested viewport must lie between 1 and 16384 in each dimension, the GUI scale between
     * 0 and 16 with 0 meaning automatic, and the locale must not be blank.
     */
    static void require(JsonObject report) {
        JsonObject requested = report.getAsJsonObject("requestedEnvironment");
        int width = requested.get("viewportWidth").getAsInt();
        int height = requested.get("viewportHeight").getAsInt();
        int scale = requested.get("guiScale").getAsInt();
        if (width < 1 || height < 1 || width > 16_384 || height > 16_384 || scale < 0 || scale > 16
                || requested.get("locale").getAsString().isBlank()) {
            throw new IllegalStateException("Scenario requested environment is invalid: " + requested);
        }
        for (JsonElement value : report.getAsJsonArray("scenarios")) {
            JsonObject scenario = value.getAsJsonObject();
            String id = scenario.get("id").getAsString();
            JsonObject actual = scenario.getAsJsonObject("actualEnvironment");
            // The policy determines which GUI scale the scenario must report below.
            String policy = actual.get("guiScalePolicy").getAsString();
            if (!Set.of("DESIGN", "GUI").contains(actual.get("coordinates").getAsString())
                    || !Set.of("managed-design", "requested").contains(policy)) {
                throw new IllegalStateException("Scenario coordinates or GUI scale policy is invalid: " + id);
            }
            // As for captures: managed-design runs at exactly 1, requested at the requested scale
            // unless that is 0 (automatic).
            int expected = policy.equals("managed-design") ? 1 : scale;
            double guiScale = actual.get("guiScale").getAsDouble();
            // With policy requested and scale 3, only 3.0 passes; with requested scale 0, any
            // finite positive value passes; managed-design requires exactly 1.0, and NaN,
            // infinities and values of 0 or less always fail.
            if (!Double.isFinite(guiScale) || guiScale <= 0 || (expected > 0 && guiScale != expected)) {
                throw new IllegalStateException("Scenario actual GUI scale " + guiScale + " differs from the requested environment: " + id);
            }
            // Every checkpoint must match the requested width and height exactly, whatever GUI
            // scale was used.
            for (JsonElement checkpoint : scenario.getAsJsonArray("checkpoints")) {
                JsonObject image = checkpoint.getAsJsonObject();
                if (image.get("viewportWidth").getAsInt() != width || image.get("viewportHeight").getAsInt() != height) {
                    throw new IllegalStateException("Scenario checkpoint size differs from the requested viewport: " + id);
                }
            }
        }
    }
}

/*
 * Compares a UI report's executed scenarios against its plan. The plan's ids must be unique, and
 * each executed scenario must appear in the plan once, use the planned fixture and match the
 * planned count of steps, assertions, checkpoints and videos. A final key-set comparison catches
 * planned scenarios that never ran.
 */
package com.lannonia.gradle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** Requires that every executed scenario ran exactly what the client planned for it. */
final class UiScenarioPlan {
    /**
     * Each pair names a planned count field and the executed array whose size it must equal.
     */
    private static final String[][] COUNTS = {
        {"expectedStepCount", "steps"},
        {"expectedAssertionCount", "assertions"},
        {"expectedCheckpointCount", "checkpoints"},
        {"expectedVideoCount", "videos"},
    };

    private UiScenarioPlan() {
    }

    static void requireComplete(JsonObject report) {
        Map<String, JsonObject> plan = new LinkedHashMap<>();
        for (JsonElement value : report.getAsJsonArray("plan")) {
            JsonObject entry = value.getAsJsonObject();
            // Put returns the previous entry, so a repeated id is detected here.
            if (plan.put(entry.get("id").getAsString(), entry) != null) {
                throw new IllegalStateException("Scenario plan lists a scenario twice: " + entry.get("id").getAsString());
            }
        }
        Map<String, JsonObject> executed = new LinkedHashMap<>();
        for (JsonElement value : report.getAsJsonArray("scenarios")) {
            JsonObject scenario = value.getAsJsonObject();
            String id = scenario.get("id").getAsString();
            JsonObject entry = plan.get(id);
            // An id absent from the plan, or one already executed, is refused.
            if (entry == null || executed.put(id, scenario) != null) {
                throw new IllegalStateException("Scenario is missing from the plan or ran twice: " + id);
            }
            // JsonElement equality compares values, so the same fixture id string matches.
            if (!entry.get("fixtureId").equals(scenario.get("fixtureId"))) {
                throw new IllegalStateException("Scenario ran another fixture than planned: " + id);
            }
            for (String[] count : COUNTS) {
                // For example, expectedStepCount 3 against a steps array of two items fails with
                // "ran 2 steps but planned 3".
                if (entry.get(count[0]).getAsInt() != scenario.getAsJsonArray(count[1]).size()) {
                    throw new IllegalStateException("Scenario " + id + " ran " + scenario.getAsJsonArray(count[1]).size()
                            + " " + count[1] + " but planned " + entry.get(count[0]).getAsInt());
                }
            }
        }
        // Every executed id was found in the plan, so equal key sets mean every planned scenario
        // ran.
        if (!executed.keySet().equals(plan.keySet())) {
            throw new IllegalStateException("Scenario plan lists scenarios that did not run: " + plan.keySet());
        }
    }
}

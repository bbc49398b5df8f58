/*
 * Builds a mod project containing three GuiView classes and a fixture provider, runs
 * renderLibIndexUiViews, and checks index.json. The expected index holds views sorted by id with
 * usability, fixture ids and names, the provider class and the first scenario per label. It also
 * lists warnings for a duplicate scenario label and for a managedHud call whose argument is
 * computed at run time.
 */
package com.lannonia.gradle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** renderLibIndexUiViews over classes the start compiles from a mod project. */
class IndexTest {
    @TempDir
    Path dir;

    @Test
    void indexesViewsProviderFixturesScenariosAndWarnings() throws Exception {
        // Sized's only constructor takes an int, and the provider registers "opens" twice plus a
        // managedHud named by System.nanoTime().
        ModProject mod = new ModProject(dir)
                .file("build.gradle", "apply plugin: 'fabric-loom'\napply plugin: 'com.lannonia.renderlib'\n")
                .renderLibApi()
                .view("a.Menu", true)
                .view("a.Hidden", false)
                .file("src/main/java/a/Sized.java",
                        "package a;\npublic class Sized extends com.lannonia.api.gui.GuiView { public Sized(int size) {} protected void build() {} }\n")
                .file("src/renderlibUiTest/java/a/Fixtures.java", """
                        package a;
                        import com.lannonia.testkit.*;
                        public class Fixtures implements RenderLibUiFixtureProvider {
                            public void register(RenderLibUiFixtures fixtures) {
                                fixtures.view("Main", Menu.class);
                                fixtures.viewState(Menu.class, "open");
                                fixtures.managedHud("Hotbar");
                                fixtures.immediateHud("Clock");
                                fixtures.screen("Title");
                                fixtures.scenario("opens", "a.Menu");
                                fixtures.scenario("opens", "a.Menu#open");
                                fixtures.managedHud(String.valueOf(System.nanoTime()));
                            }
                        }
                        """);
        assertEquals(0, mod.run("renderLibIndexUiViews"), mod.output);
        JsonObject json = mod.json("build/renderlib-ui/index.json");
        UiClassIndex index = new Gson().fromJson(json, UiClassIndex.class);
        // Views come back sorted by id; Menu is the only usable one.
        assertEquals(List.of("a.Hidden:false", "a.Menu:true", "a.Sized:false"),
                index.views().stream().map(view -> view.id() + ":" + view.usable()).toList());
        // A view fixture is keyed by class name, a view state appends #state and is named "Menu
        // [open]", and HUDs and screens get kind-prefixed ids; the nanoTime HUD is absent.
        assertEquals(List.of("a.Menu:Main", "a.Menu#open:Menu [open]", "immediate-hud:Clock:Clock",
                        "managed-hud:Hotbar:Hotbar", "screen:Title:Title"),
                index.fixtures().stream().map(fixture -> fixture.id() + ":" + fixture.simpleName()).toList());
        assertEquals(List.of("a.Fixtures"), index.providers());
        // Only the first "opens" registration, for a.Menu, is indexed.
        assertEquals(List.of("opens:a.Menu"), index.scenarios().stream().map(scenario -> scenario.id() + ":" + scenario.fixtureId()).toList());
        // The duplicate-label warning comes before the computed-argument warning.
        assertEquals(List.of(
                        "Duplicate scenario label 'opens'; providers must register unique scenario labels in the real client.",
                        "a.Fixtures#register: managedHud has computed/ambiguous arguments; enumerate its provider in the real client."),
                json.getAsJsonArray("discoveryWarnings").asList().stream().map(value -> value.getAsString()).toList());
    }
}

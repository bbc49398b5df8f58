/*
 * Stand-in for Fabric Loom, plugin id `fabric-loom` (see README.md, "Stand-ins"). Loom cannot be
 * had here; this gives a mod build what RenderLib's plugin uses of it: the java plugin, the
 * `minecraft` and `include` configurations, and a `runClient` JavaExec that starts the Minecraft
 * client stand-in.
 */
package com.lannonia.stubs;

import com.google.gson.Gson;

import java.io.File;
import java.net.URISyntaxException;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPlugin;
import org.gradle.api.tasks.JavaExec;

public final class FabricLoomStandIn implements Plugin<Project> {
    @Override
    public void apply(Project project) {
        project.getPluginManager().apply(JavaPlugin.class);
        project.getConfigurations().create("minecraft");
        project.getConfigurations().create("include");
        project.getTasks().register("runClient", JavaExec.class, task -> {
            task.setGroup("fabric");
            task.getMainClass().set(MinecraftClientStandIn.class.getName());
            task.classpath(location(MinecraftClientStandIn.class), location(Gson.class));
            task.setExecutable(new File(System.getProperty("java.home"), "bin/java"));
        });
    }

    private static File location(Class<?> type) {
        try {
            return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

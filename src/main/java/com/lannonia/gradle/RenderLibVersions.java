/*
 * Static helpers that read versions from a Gradle project's dependencies, extension and
 * properties. Each returns null when no source supplies a value.
 */
package com.lannonia.gradle;

import org.gradle.api.Project;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.Dependency;

/** Reads the Minecraft and RenderLib versions declared by a project. */
final class RenderLibVersions {
    private RenderLibVersions() {
    }

    /**
     * The first com.mojang:minecraft dependency in the minecraft configuration wins, and its
     * version is returned as is, even when null. The minecraft_version property is consulted only
     * when no such dependency exists.
     */
    static String minecraftVersion(Project project) {
        Configuration minecraft = project.getConfigurations().findByName("minecraft");
        if (minecraft != null) {
            for (Dependency dependency : minecraft.getDependencies()) {
                if ("com.mojang".equals(dependency.getGroup())
                        && "minecraft".equals(dependency.getName())) {
                    return dependency.getVersion();
                }
            }
        }
        Object value = project.findProperty("minecraft_version");
        return value == null ? null : value.toString();
    }

    /** Extension value first, then a com.lannonia:render-lib dependency, then the renderlib_version property. */
    static String declaredVersion(Project project, RenderLibExtension extension) {
        String managed = extension.getVersion().getOrNull();
        // A blank extension value is skipped, and a non-blank one is returned trimmed.
        if (managed != null && !managed.isBlank()) return managed.trim();
        // Configurations are scanned in the project's order, and the first render-lib dependency
        // with a non-blank version wins. That version is returned untrimmed.
        for (Configuration configuration : project.getConfigurations()) {
            for (Dependency dependency : configuration.getDependencies()) {
                if ("com.lannonia".equals(dependency.getGroup())
                        && "render-lib".equals(dependency.getName())) {
                    String version = dependency.getVersion();
                    if (version != null && !version.isBlank()) return version;
                }
            }
        }
        // The property is returned via toString with no trimming or blank check.
        Object property = project.findProperty("renderlib_version");
        return property == null ? null : property.toString();
    }
}

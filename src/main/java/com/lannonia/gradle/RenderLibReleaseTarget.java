package com.lannonia.gradle;

/**
 * One RenderLib release as a migration or update target. A null channel means stable; the recipe
 * is null when the release names no OpenRewrite recipe.
 */
record RenderLibReleaseTarget(String version, String minecraft, String channel, Recipe recipe) {
    boolean stable() {
        return channel == null || "stable".equals(channel);
    }

    /** The OpenRewrite recipe's name and the Maven coordinates of the artifact that holds it. */
    record Recipe(String name, String artifact) {
    }
}

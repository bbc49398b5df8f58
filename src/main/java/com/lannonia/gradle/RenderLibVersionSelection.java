/*
 * Resolves which RenderLib release a migration targets, using the release list from
 * RenderLibReleaseClient. A requested version is matched by exact string; if it is not listed, or
 * the metadata cannot be loaded, it becomes a target with only the version set. Without a request,
 * the newest compatible stable release newer than the current version is chosen, and the current
 * version is kept if there is none.
 */
package com.lannonia.gradle;

import com.lannonia.shared.RenderLibVersion;

import java.util.List;

import org.gradle.api.logging.Logger;

/** Chooses the RenderLib release to migrate to. */
final class RenderLibVersionSelection {
    private final RenderLibReleaseClient client;

    RenderLibVersionSelection(RenderLibReleaseClient client) {
        this.client = client;
    }

    /** Picks the requested release, or the newest compatible stable release when none is requested. */
    RenderLibReleaseTarget select(
            String metadataUrl, String currentVersion, String requestedVersion, String minecraftVersion,
            Logger logger) throws Exception {
        return requestedVersion == null
                ? latest(metadataUrl, currentVersion, minecraftVersion)
                : explicit(metadataUrl, requestedVersion, logger);
    }

    /**
     * Metadata errors are downgraded to a warning here, so an explicit request never fails the
     * selection.
     */
    private RenderLibReleaseTarget explicit(String metadataUrl, String version, Logger logger) {
        try {
            return client.releases(metadataUrl).stream()
                    .filter(release -> release.version().equals(version)).findFirst()
                    .orElse(new RenderLibReleaseTarget(version, null, null, null));
        } catch (Exception unavailable) {
            logger.warn("Could not load migration recipe metadata for explicit target {}: {}", version, unavailable.getMessage());
            return new RenderLibReleaseTarget(version, null, null, null);
        }
    }

    /**
     * The search starts from the current version, so only a release that RenderLibVersion.compare
     * ranks strictly higher replaces it. Among releases that compare as equal, the earlier one in
     * the list is kept. Errors from the client propagate, unlike in explicit.
     */
    private RenderLibReleaseTarget latest(String metadataUrl, String currentVersion, String minecraftVersion) throws Exception {
        List<RenderLibReleaseTarget> releases = client.releases(metadataUrl);
        RenderLibReleaseTarget target = new RenderLibReleaseTarget(currentVersion, null, null, null);
        for (RenderLibReleaseTarget release : releases) {
            if (compatibleStable(release, minecraftVersion) && RenderLibVersion.compare(release.version(), target.version()) > 0) {
                target = release;
            }
        }
        return target;
    }

    /** A stable release whose Minecraft version matches, or where either Minecraft version is unknown. */
    static boolean compatibleStable(RenderLibReleaseTarget release, String minecraftVersion) {
        return release.stable() && (minecraftVersion == null || release.minecraft() == null
                || minecraftVersion.equals(release.minecraft()));
    }
}

/*
 * Fetches RenderLib release metadata over HTTP and caches each endpoint's response in a file named
 * by the SHA-256 of the endpoint. load serves a cached copy offline or while it is younger than
 * the TTL; otherwise it issues a GET, refuses non-2xx or non-object bodies, and stores {fetchedAt,
 * metadata} before returning. releases applies the client's offline flag to load and maps the
 * "releases" array into RenderLibReleaseTarget values through target.
 */
package com.lannonia.gradle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** Loads RenderLib release metadata over HTTP, with a per-endpoint cache for its TTL and offline use. */
final class RenderLibReleaseClient {
    /**
     * Directory for cache files; it is created on the first successful fetch.
     */
    private final Path cacheDirectory;
    private final long ttlSeconds;
    private final boolean offline;

    /**
     * Defaults to online mode.
     */
    RenderLibReleaseClient(Path cacheDirectory, long ttlSeconds) {
        this(cacheDirectory, ttlSeconds, false);
    }

    RenderLibReleaseClient(Path cacheDirectory, long ttlSeconds, boolean offline) {
        this.cacheDirectory = cacheDirectory;
        this.ttlSeconds = ttlSeconds;
        this.offline = offline;
    }

    /** source() is "network", "cache" or "offline-cache"; fetchedAt() is an ISO-8601 instant. */
    record Snapshot(JsonObject metadata, String source, String fetchedAt) {
    }

    Snapshot load(String endpoint, boolean offline) throws Exception {
        // Hashing the endpoint yields one filename-safe cache file per URL.
        Path cache = cacheDirectory.resolve(RenderLibMigrationBackup.sha256(
                endpoint.getBytes(StandardCharsets.UTF_8)) + ".json");
        JsonObject cached = Files.isRegularFile(cache)
                ? JsonParser.parseString(Files.readString(cache)).getAsJsonObject() : null;
        if (offline) {
            if (cached == null) {
                throw new IllegalStateException("Offline and no cached RenderLib release metadata exists for " + endpoint);
            }
            return snapshot(cached, "offline-cache");
        }
        // For example, a fetchedAt of 12:00 with a TTL of 3600 is reused until 13:00, while a TTL
        // of 0 always refetches; an expired cache is read again only in offline mode, not when the
        // request fails.
        if (cached != null && Instant.parse(cached.get("fetchedAt").getAsString())
                .plusSeconds(ttlSeconds).isAfter(Instant.now())) {
            return snapshot(cached, "cache");
        }
        HttpResponse<String> response;
        try {
            // A new client is built for each call, with a 5-second connect timeout, a 10-second
            // request timeout and normal redirect following.
            response = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(5))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .build()
                    .send(HttpRequest.newBuilder(URI.create(endpoint)).timeout(Duration.ofSeconds(10)).GET().build(),
                            HttpResponse.BodyHandlers.ofString());
        } catch (IOException error) {
            // The client's ConnectException carries no message of its own.
            throw new IllegalStateException("Could not read RenderLib release metadata from " + endpoint + ": "
                    + (error.getMessage() != null ? error.getMessage()
                    : error instanceof ConnectException ? "the connection was refused or the host is unreachable"
                    : error.getClass().getSimpleName()), error);
        }
        // A 3xx left after redirects, or any 4xx or 5xx status, is refused and leaves the cache
        // file unchanged.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IllegalStateException("RenderLib release metadata returned HTTP " + response.statusCode());
        }
        JsonElement body = JsonParser.parseString(response.body());
        if (!body.isJsonObject()) {
            throw new IllegalStateException("RenderLib release metadata is not a JSON object: " + endpoint);
        }
        // The stored entry keeps fetchedAt next to the body so that the next call can apply the
        // TTL and snapshot can report the time.
        JsonObject entry = new JsonObject();
        entry.addProperty("fetchedAt", Instant.now().toString());
        entry.add("metadata", body);
        // The cache is written only after the status and JSON checks have passed.
        Files.createDirectories(cacheDirectory);
        Files.writeString(cache, entry.toString());
        return snapshot(entry, "network");
    }

    /**
     * A metadata object without "releases" yields an empty list.
     */
    List<RenderLibReleaseTarget> releases(String url) throws Exception {
        JsonObject metadata = load(url, offline).metadata();
        List<RenderLibReleaseTarget> releases = new ArrayList<>();
        if (metadata.has("releases")) {
            for (JsonElement release : metadata.getAsJsonArray("releases")) {
                releases.add(target(release.getAsJsonObject()));
            }
        }
        return releases;
    }

    /**
     * The version must be present; minecraft, channel and the recipe's fields may be absent or
     * JSON null, and a recipe that is not an object becomes null.
     */
    static RenderLibReleaseTarget target(JsonObject release) {
        JsonObject recipe = release.has("recipe") && release.get("recipe").isJsonObject()
                ? release.getAsJsonObject("recipe") : null;
        return new RenderLibReleaseTarget(
                release.get("version").getAsString(),
                text(release, "minecraft"),
                text(release, "channel"),
                recipe == null ? null : new RenderLibReleaseTarget.Recipe(text(recipe, "name"), text(recipe, "artifact")));
    }

    /**
     * A missing key and a JSON null both map to Java null.
     */
    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Reads the same two fields that load writes into each cache entry.
     */
    private static Snapshot snapshot(JsonObject entry, String source) {
        return new Snapshot(entry.getAsJsonObject("metadata"), source, entry.get("fetchedAt").getAsString());
    }
}

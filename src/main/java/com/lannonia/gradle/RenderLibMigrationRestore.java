/*
 * Restores a project from a zip backup in two phases. It reads every entry into memory, refuses
 * any entry that would land outside the root, and requires each file to match a SHA-256 listed in
 * the archive's metadata entry. If a sidecar change record exists, it must name this exact archive
 * by its hash. Only after all of these checks pass does it write the files back and delete the
 * files the migration created. Hashing goes through RenderLibMigrationBackup.sha256, and read caps
 * every entry at MAX_ENTRY_BYTES.
 */
package com.lannonia.gradle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/// Puts a project back as RenderLibMigrationBackup recorded it, after checking the whole archive.
final class RenderLibMigrationRestore {
    private static final String METADATA = "META-INF/renderlib-backup.json";

    void restore(Path root, Path backup) throws IOException {
        root = root.toAbsolutePath().normalize();
        // The archive is read once so that the same bytes are both unzipped and hashed for the
        // sidecar comparison further down.
        byte[] archive = Files.readAllBytes(backup);
        // Insertion order follows the archive; a later entry that resolves to the same path
        // replaces the earlier bytes, which leaves fewer files than checksums and is refused
        // below.
        Map<Path, byte[]> files = new LinkedHashMap<>();
        JsonObject checksums = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Every entry, the metadata included, is read through the size cap before its name
                // is examined.
                byte[] bytes = read(zip, entry.getName());
                if (entry.getName().equals(METADATA)) {
                    checksums = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8))
                            .getAsJsonObject().getAsJsonObject("checksums");
                    continue;
                }
                Path target = root.resolve(entry.getName()).normalize();
                // For example, "../x" or "a/../../b" normalizes outside the root, and "."
                // normalizes to the root itself; each of these is refused.
                if (!target.startsWith(root) || target.equals(root)) {
                    throw new IllegalStateException("Backup entry would be restored outside the project: " + entry.getName());
                }
                files.put(target, bytes);
            }
        }
        // Every check runs before the first write, so a refused archive changes nothing.
        if (checksums == null || checksums.size() != files.size()) {
            // Equal counts, together with the per-file lookup below, make checksums and files
            // correspond one to one, so an extra checksum or an unlisted file is refused.
            throw new IllegalStateException("Backup checksums do not cover its files: " + backup);
        }
        for (Map.Entry<Path, byte[]> file : files.entrySet()) {
            // Keys are root-relative with forward slashes, so on Windows a file at "src\A.java" is
            // looked up as "src/A.java".
            JsonElement expected = checksums.get(root.relativize(file.getKey()).toString().replace('\\', '/'));
            if (expected == null || !expected.getAsString().equals(sha256(file.getValue()))) {
                throw new IllegalStateException("Backup is corrupt; nothing was restored: " + file.getKey());
            }
        }
        // A backup named b.zip pairs with b.zip.changes.json; without that sidecar, created stays
        // empty and no file is deleted.
        Path sidecar = backup.resolveSibling(backup.getFileName() + ".changes.json");
        JsonObject created = new JsonObject();
        if (Files.isRegularFile(sidecar)) {
            JsonObject changes = JsonParser.parseString(Files.readString(sidecar)).getAsJsonObject();
            if (!sha256(archive).equals(changes.get("backupSha256").getAsString())) {
                throw new IllegalStateException("Backup does not match its change record; nothing was restored: " + backup);
            }
            created = changes.getAsJsonObject("createdFiles");
        }
        for (Map.Entry<Path, byte[]> file : files.entrySet()) {
            // A target is never the root, so its parent is never null; directories removed since
            // the backup are recreated.
            Files.createDirectories(file.getKey().getParent());
            Files.write(file.getKey(), file.getValue());
        }
        // A created file is removed only while it still holds what the migration left there.
        for (Map.Entry<String, JsonElement> file : created.entrySet()) {
            Path target = root.resolve(file.getKey()).normalize();
            // The startsWith check keeps deletions inside the root, and a created file that was
            // edited after the migration fails the hash match and is kept.
            if (target.startsWith(root) && Files.isRegularFile(target)
                    && file.getValue().getAsString().equals(sha256(Files.readAllBytes(target)))) {
                Files.delete(target);
            }
        }
    }

    private static byte[] read(InputStream zip, String name) throws IOException {
        // Reading one byte past the limit lets an entry of exactly MAX_ENTRY_BYTES pass while a
        // larger one is detected without being read in full.
        byte[] bytes = zip.readNBytes((int) RenderLibMigrationBackup.MAX_ENTRY_BYTES + 1);
        if (bytes.length > RenderLibMigrationBackup.MAX_ENTRY_BYTES) {
            throw new IllegalStateException("Backup entry exceeds the restore limit: " + name);
        }
        return bytes;
    }

    /**
     * Any checked exception from the shared helper is rethrown unchecked so callers need not
     * declare it.
     */
    private static String sha256(byte[] bytes) {
        try {
            return RenderLibMigrationBackup.sha256(bytes);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}

/*
 * Builds the restore archive in two phases. Before edits, create zips each tracked file under its
 * root-relative path, plus a JSON entry with the from and to versions and each file's SHA-256.
 * preflight gates this by requiring every file to be a regular, non-symlink file whose real path
 * stays inside the root, within the size limits. After edits, recordCreated writes a
 * "<archive>.changes.json" sidecar with hashes of files absent from the snapshot and the archive's
 * own hash.
 */
package com.lannonia.gradle;

import com.google.gson.GsonBuilder;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/// Stores pre-migration checksums and a complete restorable zip outside the scanned work tree.
final class RenderLibMigrationBackup {
    /**
     * These limits are enforced in preflight: 32 MiB per file and 256 MiB across all distinct
     * files.
     */
    static final long MAX_ENTRY_BYTES = 32L * 1024L * 1024L;
    static final long MAX_ARCHIVE_BYTES = 256L * 1024L * 1024L;
    /**
     * A UTC timestamp plus a random UUID makes names distinct, and CREATE_NEW refuses to overwrite
     * an existing archive.
     */
    private static final DateTimeFormatter BACKUP_TIME =
            DateTimeFormatter.ofPattern("uuuuMMdd-HHmmss").withZone(ZoneOffset.UTC);

    /// Phase one of the backup protocol: list and copy only the exact pre-migration inventory.
    Path create(Path root, Path directory, Iterable<Path> files, String current, String target) throws Exception {
        preflight(root, files);
        Files.createDirectories(directory);
        // Normalized here so the startsWith check matches paths normalized the same way.
        root = root.toAbsolutePath().normalize();
        Path archive = directory.resolve(BACKUP_TIME.format(Instant.now()) + "-" + UUID.randomUUID() + ".zip");
        Map<String, String> checksums = new LinkedHashMap<>();
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(
                archive,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        )))) {
            for (Path file : files) {
                Path absolute = file.toAbsolutePath().normalize();
                if (!absolute.startsWith(root)) {
                    throw new IllegalStateException("Refusing to back up a file outside the project: " + absolute);
                }
                String relative = root.relativize(absolute).toString().replace('\\', '/');
                // Paths that collapse to the same relative name are written once; ZipOutputStream
                // rejects duplicate entry names.
                if (checksums.containsKey(relative)) continue;
                byte[] bytes = Files.readAllBytes(absolute);
                String hash = sha256(bytes);
                checksums.put(relative, hash);
                zip.putNextEntry(new ZipEntry(relative));
                zip.write(bytes);
                zip.closeEntry();
            }
            // This entry name is reserved; preflight rejects a project file at that relative path
            // so the two cannot collide.
            zip.putNextEntry(new ZipEntry("META-INF/renderlib-backup.json"));
            zip.write(new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                    "fromVersion", current,
                    "toVersion", target,
                    "checksums", checksums
            )).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return archive;
    }

    static void preflight(Path root, Iterable<Path> files) throws IOException {
        Path normalizedRoot = root.toAbsolutePath().normalize();
        long total = 0L;
        HashSet<Path> seen = new HashSet<>();
        for (Path file : files) {
            Path absolute = file.toAbsolutePath().normalize();
            // Duplicate paths are counted once toward the total.
            if (!seen.add(absolute)) continue;
            // toRealPath catches files that escape the root through a symlinked parent directory,
            // which the lexical startsWith check misses.
            if (!absolute.startsWith(normalizedRoot) || !Files.isRegularFile(absolute)
                    || Files.isSymbolicLink(absolute)
                    || !absolute.toRealPath().startsWith(normalizedRoot.toRealPath())
                    || normalizedRoot.relativize(absolute).toString().replace('\\', '/')
                    .equals("META-INF/renderlib-backup.json")) {
                throw new IOException("File cannot be safely backed up: " + absolute);
            }
            long size = Files.size(absolute);
            // Compares against the limit minus the size so the sum cannot overflow. For example,
            // with 250 MiB so far and a 10 MiB file, 250 > 246 throws.
            if (size > MAX_ENTRY_BYTES || total > MAX_ARCHIVE_BYTES - size) {
                throw new IOException("Migration backup exceeds restore limits (32 MiB per file, 256 MiB total); no edits were applied: " + absolute);
            }
            total += size;
        }
    }

    /// Phase two of the protocol: a separate sidecar records only paths that did not exist before
    /// and therefore are deliberately absent from the pre-existing archive.
    void recordCreated(Path root, Path backup, Map<Path, byte[]> before, Iterable<Path> after) throws Exception {
        Map<String, String> created = new LinkedHashMap<>();
        for (Path file : after) {
            // Membership uses Path equality, so "after" must use the same absolute form as the
            // snapshot keys.
            if (!before.containsKey(file)) {
                created.put(root.relativize(file).toString().replace('\\', '/'), sha256(Files.readAllBytes(file)));
            }
        }
        // For example, X.zip gets X.zip.changes.json next to it; CREATE_NEW fails if that file
        // already exists.
        Path manifest = backup.resolveSibling(backup.getFileName() + ".changes.json");
        Files.writeString(
                manifest,
                new GsonBuilder().setPrettyPrinting().create().toJson(Map.of(
                        "backupSha256", sha256(Files.readAllBytes(backup)),
                        "createdFiles", created
                )),
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE
        );
    }

    static String sha256(byte[] bytes) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        for (byte value : digest) builder.append(String.format("%02x", value));
        return builder.toString();
    }
}

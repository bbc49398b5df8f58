/*
 * Reads an MP4 file's box structure directly and reports the video's size, frame count, duration,
 * frame rate and codec. inspect starts a recursive walk over the whole file with a fresh Metadata.
 * visit descends into the track container boxes and copies values from the track header, media
 * header, sample size and sample description boxes into that shared object. After the walk,
 * inspect rejects the file unless every value was found and the codec is avc1.
 */
package com.lannonia.gradle;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

final class UiRecordedVideo {
    private UiRecordedVideo() {
    }

    static Info inspect(Path path) throws IOException {
        Metadata metadata = new Metadata();
        try (var file = new RandomAccessFile(path.toFile(), "r")) {
            visit(file, 0, file.length(), 0, metadata);
        }
        if (metadata.width < 1 || metadata.height < 1 || metadata.frameCount < 1
                || metadata.timescale < 1 || metadata.duration < 1
                || !"avc1".equals(metadata.codec) || metadata.mediaBytes < 1) {
            throw new IOException("Encoded MP4 lacks a complete H.264 video track");
        }
        // Duration is in timescale units: 3000 at timescale 600 is 5.0 seconds, and 150 frames
        // over that gives 30 fps.
        double duration = (double) metadata.duration / metadata.timescale;
        return new Info(metadata.width, metadata.height, metadata.frameCount, duration,
                metadata.frameCount / duration, metadata.codec);
    }

    private static void visit(RandomAccessFile file, long start, long end, int depth, Metadata metadata) throws IOException {
        // The depth limit and the box counter in metadata, which spans the whole walk, bound how
        // much work a malformed file can cause.
        if (depth > 8) throw new IOException("MP4 metadata nesting exceeds the reader limit");
        long position = start;
        while (position < end) {
            if (++metadata.boxes > 10000 || end - position < 8) {
                throw new IOException("Invalid or excessive MP4 metadata boxes");
            }
            file.seek(position);
            long size = Integer.toUnsignedLong(file.readInt());
            String type = type(file);
            int header = 8;
            // A size of 1 means a 64-bit size follows the type, and 0 means the box runs to the
            // end of its parent.
            if (size == 1) {
                if (end - position < 16) throw new IOException("Truncated extended MP4 box");
                size = file.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - position;
            }
            // A negative 64-bit size also fails here, since it is below the header length.
            if (size < header || size > end - position) {
                throw new IOException("MP4 box extends beyond its parent: " + type);
            }
            long data = position + header;
            long boxEnd = position + size;
            switch (type) {
                case "moov", "trak", "mdia", "minf", "stbl" -> visit(file, data, boxEnd, depth + 1, metadata);
                case "mdat" -> metadata.mediaBytes += boxEnd - data;
                case "tkhd" -> {
                    if (boxEnd - data < 84) throw new IOException("Truncated MP4 track header");
                    // Width and height are the last eight bytes of the track header, stored as
                    // 16.16 fixed point, so the shift keeps the integer part; zero sizes leave
                    // values from another track in place.
                    file.seek(boxEnd - 8);
                    int width = file.readInt() >>> 16;
                    int height = file.readInt() >>> 16;
                    if (width > 0 && height > 0) {
                        metadata.width = width;
                        metadata.height = height;
                    }
                }
                case "mdhd" -> {
                    if (boxEnd - data < 24) throw new IOException("Truncated MP4 media header");
                    file.seek(data);
                    int version = file.readUnsignedByte();
                    // Version 0 stores 32-bit creation and modification times before the timescale
                    // and version 1 stores 64-bit ones, hence offsets 12 and 20 and the 64-bit
                    // duration.
                    if (version == 0) {
                        file.seek(data + 12);
                        metadata.timescale = Integer.toUnsignedLong(file.readInt());
                        metadata.duration = Integer.toUnsignedLong(file.readInt());
                    } else if (version == 1 && boxEnd - data >= 36) {
                        file.seek(data + 20);
                        metadata.timescale = Integer.toUnsignedLong(file.readInt());
                        metadata.duration = file.readLong();
                    } else {
                        throw new IOException("Unsupported or truncated MP4 media header version");
                    }
                }
                case "stsz" -> {
                    if (boxEnd - data < 12) throw new IOException("Truncated MP4 sample count");
                    // Skips version, flags and the fixed sample size to reach the sample count,
                    // which becomes the frame count.
                    file.seek(data + 8);
                    long count = Integer.toUnsignedLong(file.readInt());
                    if (count > 1800) throw new IOException("MP4 frame count exceeds the recording limit");
                    metadata.frameCount = (int) count;
                }
                case "stsd" -> {
                    if (boxEnd - data < 16) throw new IOException("Truncated MP4 sample description");
                    file.seek(data + 4);
                    int entries = file.readInt();
                    long entryBytes = Integer.toUnsignedLong(file.readInt());
                    String codec = type(file);
                    // Exactly one sample entry is accepted, and its declared size must fit in the
                    // box; its four-character format becomes the codec.
                    if (entries != 1 || entryBytes < 8 || entryBytes > boxEnd - data - 8) {
                        throw new IOException("Unexpected MP4 video sample description");
                    }
                    metadata.codec = codec;
                }
                default -> {
                }
            }
            position = boxEnd;
        }
    }

    private static String type(RandomAccessFile file) throws IOException {
        byte[] bytes = new byte[4];
        file.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    record Info(int width, int height, int frameCount, double durationSeconds, double fps, String codec) {
    }

    /**
     * Mutable accumulator shared by every visit call; a later box of the same kind overwrites the
     * earlier box's values.
     */
    private static final class Metadata {
        int boxes;
        int width;
        int height;
        int frameCount;
        long timescale;
        long duration;
        long mediaBytes;
        String codec;
    }
}

/*
 * Reports two Linux memory-mapping figures by reading /proc files: the per-process limit from
 * /proc/sys/vm/max_map_count, and the current process's mapping count, taken as the line count of
 * /proc/self/maps. The public getters check a Linux flag computed once from os.name and otherwise
 * delegate to package-visible readers that take a Path, so tests can point them at ordinary files.
 * Every failure, from a missing file to unparseable text, becomes VALUE_UNAVAILABLE rather than an
 * exception.
 */
package org.neo4j.io.os;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.neo4j.util.VisibleForTesting;

/**
 * Reads the current process's VM mapping count and the kernel's per-process limit
 * ({@code vm.max_map_count}).
 *
 * <p>Both readers return {@link #VALUE_UNAVAILABLE} when the underlying {@code /proc}
 * file is missing, unreadable, or (for {@link #getMaxMapCount()}) holding an
 * implausibly small value. On non-Linux systems both return
 * {@link #VALUE_UNAVAILABLE} instead of throwing.
 */
public final class VmMapCountUtil {
    /** Sentinel returned when the metric is unavailable or the call fails. */
    public static final long VALUE_UNAVAILABLE = -1L;

    /**
     * Locale.ROOT keeps the lower-casing independent of the default locale; "Linux" becomes
     * "linux" and matches, while a missing os.name falls back to "" and yields false.
     */
    private static final boolean LINUX = System.getProperty("os.name", "")
            .toLowerCase(Locale.ROOT)
            .startsWith("linux");

    private static final Path MAX_MAP_COUNT_FILE = Path.of("/proc/sys/vm/max_map_count");
    private static final Path MAPS_FILE = Path.of("/proc/self/maps");

    /**
     * Floor below which the numeric content of {@code vm.max_map_count} is considered
     * implausible. When {@link #readMaxMapCount(Path)} parses a value below this threshold
     * it returns {@link #VALUE_UNAVAILABLE} instead.
     */
    @VisibleForTesting
    static final long MIN_PLAUSIBLE_MAX_MAP_COUNT = 1024L;

    private VmMapCountUtil() {}

    /**
     * @return the current {@code vm.max_map_count} sysctl, or {@link #VALUE_UNAVAILABLE}
     * when the value cannot be read (non-Linux, file missing, unparseable content, or
     * implausibly small).
     */
    public static long getMaxMapCount() {
        return LINUX ? readMaxMapCount(MAX_MAP_COUNT_FILE) : VALUE_UNAVAILABLE;
    }

    /**
     * @return the current process's VM mapping count, computed as the number of lines in
     * {@code /proc/self/maps}, or {@link #VALUE_UNAVAILABLE}
     * when the value cannot be read (non-Linux, file missing, I/O error).
     */
    public static long getCurrentMapCount() {
        return LINUX ? countMappings(MAPS_FILE) : VALUE_UNAVAILABLE;
    }

    @VisibleForTesting
    static long readMaxMapCount(Path file) {
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[64];
            int total = 0;
            int read;
            // Reads at most 64 bytes, accumulating short reads until the buffer is full or the
            // stream ends.
            while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
                total += read;
            }
            String content = new String(buffer, 0, total, StandardCharsets.US_ASCII).trim();
            // For example, "65530\n" trims to 65530 and is returned, while "512" parses but falls
            // below the floor and gives -1; empty or non-numeric content throws
            // NumberFormatException and also yields -1.
            long value = Long.parseLong(content);
            // Implausibly small values are reported as unavailable rather than as a real limit.
            return value >= MIN_PLAUSIBLE_MAX_MAP_COUNT ? value : VALUE_UNAVAILABLE;
        } catch (Throwable t) {
            return VALUE_UNAVAILABLE;
        }
    }

    @VisibleForTesting
    static long countMappings(Path mapsFile) {
        // Walk the bytes directly and count '\n'.
        try (InputStream in = Files.newInputStream(mapsFile)) {
            long newlines = 0L;
            byte[] buffer = new byte[64 * 1024];
            int read;
            // Starts at -1 to mean that nothing has been read yet; after each chunk it holds that
            // chunk's last byte.
            int trailing = -1;
            while ((read = in.read(buffer)) != -1) {
                for (int i = 0; i < read; i++) {
                    if (buffer[i] == '\n') {
                        newlines++;
                    }
                }
                // Inside the loop read is at least 1 because the buffer is non-empty, so this
                // index is always valid.
                trailing = buffer[read - 1];
            }
            // Count a partial last line when the stream ends without a newline.
            if (trailing != -1 && trailing != '\n') {
                newlines++;
            }
            return newlines;
        } catch (Throwable t) {
            return VALUE_UNAVAILABLE;
        }
    }
}

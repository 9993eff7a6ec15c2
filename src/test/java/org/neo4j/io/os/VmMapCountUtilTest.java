/*
 * Checks VmMapCountUtil against the live /proc files and against files written into a temporary
 * directory that JUnit manages, covering the parsing of the mapping limit, the counting of lines
 * and VALUE_UNAVAILABLE for absent files.
 */
package org.neo4j.io.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class VmMapCountUtilTest {
    @TempDir
    Path dir;

    @Test
    void readsTheKernelMappingLimit() throws IOException {
        long expected = Long.parseLong(Files.readAllLines(Path.of("/proc/sys/vm/max_map_count")).get(0).trim());
        assertEquals(expected, VmMapCountUtil.getMaxMapCount());
    }

    @Test
    void countsTheProcessMappings() {
        assertTrue(VmMapCountUtil.getCurrentMapCount() > 0);
    }

    /**
     * Per these cases, a trailing newline is tolerated, 1023 gives -1 while 1024 is kept, and
     * empty or non-numeric content gives -1.
     */
    @ParameterizedTest
    @CsvSource({"'65530\n', 65530", "1023, -1", "1024, 1024", "'', -1", "many, -1"})
    void readsMaxMapCountFromAFile(String content, long expected) throws IOException {
        assertEquals(expected, VmMapCountUtil.readMaxMapCount(Files.writeString(dir.resolve("max"), content)));
    }

    /**
     * A last line without a newline still counts, so lines are counted rather than newline
     * characters, and an empty file counts zero.
     */
    @ParameterizedTest
    @CsvSource({"'a\nb\n', 2", "'a\nb', 2", "'', 0"})
    void countsLinesOfAFile(String content, long expected) throws IOException {
        assertEquals(expected, VmMapCountUtil.countMappings(Files.writeString(dir.resolve("maps"), content)));
    }

    @Test
    void countsLinesPastTheReadBuffer() throws IOException {
        // A 70,000-character last line with no newline has to count once however the reads split
        // it, giving 2 in all.
        Path file = Files.writeString(dir.resolve("maps"), "x".repeat(99) + "\n" + "y".repeat(70_000));
        assertEquals(2, VmMapCountUtil.countMappings(file));
    }

    @Test
    void missingFilesAreUnavailable() {
        assertEquals(VmMapCountUtil.VALUE_UNAVAILABLE, VmMapCountUtil.readMaxMapCount(dir.resolve("absent")));
        assertEquals(VmMapCountUtil.VALUE_UNAVAILABLE, VmMapCountUtil.countMappings(dir.resolve("absent")));
    }
}

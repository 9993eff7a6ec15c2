/*
 * Checks, on a host where the metrics can be reached, that the accessor names a cgroup provider
 * and reports positive CPU and memory figures.
 */
package org.neo4j.io.os;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CgroupMetricsAccessorTest {
    @Test
    void reportsTheMetricsSource() {
        assertTrue(List.of("cgroupv1", "cgroupv2").contains(CgroupMetricsAccessor.getProvider()));
        assertTrue(CgroupMetricsAccessor.isAvailable());
    }

    @Test
    void reportsCpuFigures() {
        assertTrue(CgroupMetricsAccessor.getCpuUsage() > 0);
        assertTrue(CgroupMetricsAccessor.getEffectiveCpuCount() > 0);
        assertTrue(CgroupMetricsAccessor.getEffectiveCpuSetCpus().length > 0);
    }

    @Test
    void reportsMemoryUsage() {
        assertTrue(CgroupMetricsAccessor.getMemoryUsage() > 0);
    }

    @Test
    void handsOutCopiesOfArrays() {
        int[] first = CgroupMetricsAccessor.getEffectiveCpuSetCpus();
        int[] expected = first.clone();
        // Overwriting element 0 of one result must not change the next, so each call has to return
        // its own array.
        first[0] = -42;
        assertArrayEquals(expected, CgroupMetricsAccessor.getEffectiveCpuSetCpus());
    }
}

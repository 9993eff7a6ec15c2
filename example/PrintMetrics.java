/*
 * The library's start: calls every public getter of both classes and prints one "name = value"
 * line each. Run it with the command in README.md, which passes the add-exports flag.
 */
import java.util.Arrays;

import org.neo4j.io.os.CgroupMetricsAccessor;
import org.neo4j.io.os.VmMapCountUtil;

/**
 * Prints 31 lines: 29 from the accessor, matching the public-method count that
 * CgroupMetricsUnreachableTest asserts, then two from VmMapCountUtil, so a getter added to the
 * accessor needs a line here too.
 */
public class PrintMetrics {
    /**
     * The arguments are ignored, and every figure comes from a static call, so no instance is
     * created first.
     */
    public static void main(String[] args) {
        // Concatenation goes through String.valueOf, so a null provider prints as "null" instead
        // of throwing, while a reachable source should print "cgroupv1" or "cgroupv2".
        System.out.println("getProvider = " + CgroupMetricsAccessor.getProvider());
        System.out.println("isContainerized = " + CgroupMetricsAccessor.isContainerized());
        System.out.println("isAvailable = " + CgroupMetricsAccessor.isAvailable());
        System.out.println("getCpuUsage = " + CgroupMetricsAccessor.getCpuUsage());
        // Arrays.toString is needed because concatenating the array itself prints only its type
        // and identity hash, and an empty result prints as "[]".
        System.out.println("getPerCpuUsage = " + Arrays.toString(CgroupMetricsAccessor.getPerCpuUsage()));
        System.out.println("getCpuUserUsage = " + CgroupMetricsAccessor.getCpuUserUsage());
        System.out.println("getCpuSystemUsage = " + CgroupMetricsAccessor.getCpuSystemUsage());
        System.out.println("getCpuPeriod = " + CgroupMetricsAccessor.getCpuPeriod());
        System.out.println("getCpuQuota = " + CgroupMetricsAccessor.getCpuQuota());
        System.out.println("getCpuShares = " + CgroupMetricsAccessor.getCpuShares());
        System.out.println("getCpuNumPeriods = " + CgroupMetricsAccessor.getCpuNumPeriods());
        System.out.println("getCpuNumThrottled = " + CgroupMetricsAccessor.getCpuNumThrottled());
        System.out.println("getCpuThrottledTime = " + CgroupMetricsAccessor.getCpuThrottledTime());
        System.out.println("getEffectiveCpuCount = " + CgroupMetricsAccessor.getEffectiveCpuCount());
        System.out.println("getCpuSetCpus = " + Arrays.toString(CgroupMetricsAccessor.getCpuSetCpus()));
        System.out.println("getEffectiveCpuSetCpus = " + Arrays.toString(CgroupMetricsAccessor.getEffectiveCpuSetCpus()));
        System.out.println("getCpuSetMems = " + Arrays.toString(CgroupMetricsAccessor.getCpuSetMems()));
        System.out.println("getEffectiveCpuSetMems = " + Arrays.toString(CgroupMetricsAccessor.getEffectiveCpuSetMems()));
        System.out.println("getMemoryFailCount = " + CgroupMetricsAccessor.getMemoryFailCount());
        // Without the add-exports flag, the tests expect long getters to answer VALUE_UNAVAILABLE,
        // so that sentinel shows up here, not an exception.
        System.out.println("getMemoryLimit = " + CgroupMetricsAccessor.getMemoryLimit());
        System.out.println("getMemoryUsage = " + CgroupMetricsAccessor.getMemoryUsage());
        System.out.println("getTcpMemoryUsage = " + CgroupMetricsAccessor.getTcpMemoryUsage());
        System.out.println("getMemoryAndSwapLimit = " + CgroupMetricsAccessor.getMemoryAndSwapLimit());
        System.out.println("getMemoryAndSwapUsage = " + CgroupMetricsAccessor.getMemoryAndSwapUsage());
        System.out.println("getMemorySoftLimit = " + CgroupMetricsAccessor.getMemorySoftLimit());
        System.out.println("getPidsMax = " + CgroupMetricsAccessor.getPidsMax());
        System.out.println("getPidsCurrent = " + CgroupMetricsAccessor.getPidsCurrent());
        System.out.println("getBlkIOServiceCount = " + CgroupMetricsAccessor.getBlkIOServiceCount());
        System.out.println("getBlkIOServiced = " + CgroupMetricsAccessor.getBlkIOServiced());
        // VmMapCountUtilTest expects this to equal the number in /proc/sys/vm/max_map_count.
        System.out.println("getMaxMapCount = " + VmMapCountUtil.getMaxMapCount());
        System.out.println("getCurrentMapCount = " + VmMapCountUtil.getCurrentMapCount());
    }
}

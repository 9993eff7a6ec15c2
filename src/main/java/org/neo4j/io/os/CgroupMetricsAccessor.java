/*
 * Exposes container (cgroup) resource metrics by calling the JDK's internal
 * jdk.internal.platform.Container metrics object through reflection, so the code loads and runs
 * even where that class or its methods are absent or can't be reached. Class initialization first
 * fetches the metrics object once. It then resolves each named accessor against that object's
 * runtime class and caches the Method, or null. Every public getter hands its cached Method to one
 * typed helper, which invokes it on the shared metrics object and turns a null method, a null
 * result, a wrong type, a negative number or any thrown error into the documented sentinel. Values
 * are read anew on every call, and no call order is needed after class loading.
 */
package org.neo4j.io.os;

import java.lang.reflect.Method;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Reflective accessor for {@code jdk.internal.platform.Container#metrics()}.
 * Every method degrades to a sentinel
 * ({@link #VALUE_UNAVAILABLE}/empty arrays/{@code null} provider/{@code false}
 * containerized) when the class or any individual {@code Method} is absent, or when the
 * reflective call fails, so callers should guard every accessor call.
 * Absence of any one accessor proves nothing about presence of another, and the presence
 * check gates on {@link #getEffectiveCpuCount()}.
 */
public final class CgroupMetricsAccessor {
    /** Sentinel returned when a metric is unavailable. */
    public static final long VALUE_UNAVAILABLE = -1L;

    /**
     * The class is looked up by name at runtime rather than imported, so compiling this class
     * needs no access to the internal package.
     */
    private static final String METRICS_CONTAINER_CLASS = "jdk.internal.platform.Container";

    /**
     * Must stay above the Method fields: static initializers run in textual order, and
     * findMetricsMethod reads this field. Moving it below them would leave every Method null and
     * every getter returning its sentinel. It is null when the class is missing or the call fails.
     */
    private static final Object metrics = lookupMetrics();

    /**
     * Each Method is resolved once at class load, independently of the others; a null entry makes
     * its getter return the sentinel without attempting a call.
     */
    private static final Method getProviderMethod = findMetricsMethod("getProvider");
    private static final Method isContainerizedMethod = findMetricsMethod("isContainerized");
    private static final Method getCpuUsageMethod = findMetricsMethod("getCpuUsage");
    private static final Method getPerCpuUsageMethod = findMetricsMethod("getPerCpuUsage");
    private static final Method getCpuUserUsageMethod = findMetricsMethod("getCpuUserUsage");
    private static final Method getCpuSystemUsageMethod = findMetricsMethod("getCpuSystemUsage");
    private static final Method getCpuPeriodMethod = findMetricsMethod("getCpuPeriod");
    private static final Method getCpuQuotaMethod = findMetricsMethod("getCpuQuota");
    private static final Method getCpuSharesMethod = findMetricsMethod("getCpuShares");
    private static final Method getCpuNumPeriodsMethod = findMetricsMethod("getCpuNumPeriods");
    private static final Method getCpuNumThrottledMethod = findMetricsMethod("getCpuNumThrottled");
    private static final Method getCpuThrottledTimeMethod = findMetricsMethod("getCpuThrottledTime");
    private static final Method getEffectiveCpuCountMethod = findMetricsMethod("getEffectiveCpuCount");
    private static final Method getCpuSetCpusMethod = findMetricsMethod("getCpuSetCpus");
    private static final Method getEffectiveCpuSetCpusMethod = findMetricsMethod("getEffectiveCpuSetCpus");
    private static final Method getCpuSetMemsMethod = findMetricsMethod("getCpuSetMems");
    private static final Method getEffectiveCpuSetMemsMethod = findMetricsMethod("getEffectiveCpuSetMems");
    private static final Method getMemoryFailCountMethod = findMetricsMethod("getMemoryFailCount");
    private static final Method getMemoryLimitMethod = findMetricsMethod("getMemoryLimit");
    private static final Method getMemoryUsageMethod = findMetricsMethod("getMemoryUsage");
    private static final Method getTcpMemoryUsageMethod = findMetricsMethod("getTcpMemoryUsage");
    private static final Method getMemoryAndSwapLimitMethod = findMetricsMethod("getMemoryAndSwapLimit");
    private static final Method getMemoryAndSwapUsageMethod = findMetricsMethod("getMemoryAndSwapUsage");
    private static final Method getMemorySoftLimitMethod = findMetricsMethod("getMemorySoftLimit");
    private static final Method getPidsMaxMethod = findMetricsMethod("getPidsMax");
    private static final Method getPidsCurrentMethod = findMetricsMethod("getPidsCurrent");
    private static final Method getBlkIOServiceCountMethod = findMetricsMethod("getBlkIOServiceCount");
    private static final Method getBlkIOServicedMethod = findMetricsMethod("getBlkIOServiced");

    private CgroupMetricsAccessor() {
        // Throwing rather than leaving the body empty also stops reflective instantiation from
        // producing an instance of this static-only holder.
        throw new AssertionError("Not for instantiation!");
    }

    /**
     * @return provider name reported by the container metrics source, or {@code null} when unavailable.
     */
    public static String getProvider() {
        // Null here covers a missing method, a null result and a failed call alike, so callers
        // cannot tell these cases apart.
        return invokeToString(getProviderMethod);
    }

    /**
     * @return {@code true} when the container metrics source reports the process is running in a container.
     */
    public static boolean isContainerized() {
        // False doubles as the failure value, so a false result does not distinguish a process
        // outside a container from an unreachable metrics source.
        return invokeToBoolean(isContainerizedMethod);
    }

    /**
     * @return {@code true} when the container metrics source reports a positive effective CPU count.
     */
    public static boolean isAvailable() {
        // Both the sentinel -1 and a reported count of 0 make this false; for example, a count of
        // 2 gives true, while a missing method gives -1 and so false.
        return getEffectiveCpuCount() > 0;
    }

    /**
     * @return cumulative CPU usage, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuUsage() {
        // Like every long getter, any negative value the source reports is collapsed to
        // VALUE_UNAVAILABLE by invokeToLong, so a negative reading looks the same as a missing
        // method.
        return invokeToLong(getCpuUsageMethod);
    }

    /**
     * @return cumulative CPU usage per logical CPU, or an empty array when unavailable.
     */
    public static long[] getPerCpuUsage() {
        // The caller receives a clone, so changing it does not touch the source's array; on any
        // failure a shared zero-length constant is returned instead.
        return invokeToLongArray(getPerCpuUsageMethod);
    }

    /**
     * @return user CPU time, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuUserUsage() {
        return invokeToLong(getCpuUserUsageMethod);
    }

    /**
     * @return system CPU time, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuSystemUsage() {
        return invokeToLong(getCpuSystemUsageMethod);
    }

    /**
     * @return CPU accounting period, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuPeriod() {
        return invokeToLong(getCpuPeriodMethod);
    }

    /**
     * @return CPU time available during a period, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuQuota() {
        // Because invokeToLong maps every negative value to -1, a source value of -2 also arrives
        // here as -1.
        return invokeToLong(getCpuQuotaMethod);
    }

    /**
     * @return CPU shares, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuShares() {
        return invokeToLong(getCpuSharesMethod);
    }

    /**
     * @return number of elapsed CPU accounting periods, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuNumPeriods() {
        return invokeToLong(getCpuNumPeriodsMethod);
    }

    /**
     * @return number of throttled CPU accounting periods, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuNumThrottled() {
        return invokeToLong(getCpuNumThrottledMethod);
    }

    /**
     * @return total throttled time, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getCpuThrottledTime() {
        return invokeToLong(getCpuThrottledTimeMethod);
    }

    /**
     * @return effective CPU count as reported by the container runtime, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getEffectiveCpuCount() {
        // isAvailable depends on this getter alone, so other getters may still return sentinels
        // while this one reports a positive count.
        return invokeToLong(getEffectiveCpuCountMethod);
    }

    /**
     * @return logical CPU ids available to the process, or an empty array when unavailable.
     */
    public static int[] getCpuSetCpus() {
        // Int arrays go through invokeToIntArray, which casts the result to int[]; a result of any
        // other type is caught and becomes an empty array.
        return invokeToIntArray(getCpuSetCpusMethod);
    }

    /**
     * @return effective logical CPU ids available to the process, or an empty array when unavailable.
     */
    public static int[] getEffectiveCpuSetCpus() {
        return invokeToIntArray(getEffectiveCpuSetCpusMethod);
    }

    /**
     * @return memory node ids available to the process for allocation, or an empty array when unavailable.
     */
    public static int[] getCpuSetMems() {
        return invokeToIntArray(getCpuSetMemsMethod);
    }

    /**
     * @return effective memory node ids available to the process for allocation, or an empty array when unavailable.
     */
    public static int[] getEffectiveCpuSetMems() {
        return invokeToIntArray(getEffectiveCpuSetMemsMethod);
    }

    /**
     * @return number of times memory usage hit the limit, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemoryFailCount() {
        return invokeToLong(getMemoryFailCountMethod);
    }

    /**
     * @return memory usage limit, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemoryLimit() {
        return invokeToLong(getMemoryLimitMethod);
    }

    /**
     * @return current memory usage, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemoryUsage() {
        return invokeToLong(getMemoryUsageMethod);
    }

    /**
     * @return current TCP buffers memory usage, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getTcpMemoryUsage() {
        return invokeToLong(getTcpMemoryUsageMethod);
    }

    /**
     * @return memory and swap limit, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemoryAndSwapLimit() {
        return invokeToLong(getMemoryAndSwapLimitMethod);
    }

    /**
     * @return memory and swap usage, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemoryAndSwapUsage() {
        return invokeToLong(getMemoryAndSwapUsageMethod);
    }

    /**
     * @return memory soft limit, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getMemorySoftLimit() {
        return invokeToLong(getMemorySoftLimitMethod);
    }

    /**
     * @return maximum number of processes in the container, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getPidsMax() {
        return invokeToLong(getPidsMaxMethod);
    }

    /**
     * @return current number of processes in the container, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getPidsCurrent() {
        return invokeToLong(getPidsCurrentMethod);
    }

    /**
     * @return block I/O service count, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getBlkIOServiceCount() {
        return invokeToLong(getBlkIOServiceCountMethod);
    }

    /**
     * @return block I/O serviced value, or {@link #VALUE_UNAVAILABLE} when unavailable.
     */
    public static long getBlkIOServiced() {
        return invokeToLong(getBlkIOServicedMethod);
    }

    /**
     * Catching Throwable folds a missing class, a missing method, refused reflective access and
     * linkage errors into one null result.
     */
    private static Object lookupMetrics() {
        try {
            Class<?> container = Class.forName(METRICS_CONTAINER_CLASS);
            // metrics() is static, so invoke gets a null receiver; findMetricsMethod later
            // inspects the runtime class of the returned object, not Container.
            return container.getMethod("metrics").invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, and this call asks for no
     * parameters, so each name must match a public no-argument method of the metrics object's
     * runtime class.
     */
    private static Method findMetricsMethod(String methodName) {
        try {
            // When lookupMetrics failed, the null check returns null at once instead of relying on
            // the catch to absorb a NullPointerException.
            return metrics == null ? null : metrics.getClass().getMethod(methodName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object invoke(Method method) throws ReflectiveOperationException {
        // This is the only place metrics is used as a receiver. Returning null for a missing
        // Method lets every typed helper treat an absent method and a null result the same way,
        // and reflective exceptions are left to the helpers' catch blocks.
        return method == null ? null : method.invoke(metrics);
    }

    private static long invokeToLong(Method method) {
        try {
            Object value = invoke(method);
            if (value == null) {
                return VALUE_UNAVAILABLE;
            }
            // A non-Number result throws ClassCastException here and becomes -1 in the catch; a
            // Number is widened, so Integer 4 becomes 4L.
            long longValue = ((Number) value).longValue();
            // Negative values fold into the sentinel, so callers need only test for -1; 0 passes
            // through unchanged.
            return longValue < 0 ? VALUE_UNAVAILABLE : longValue;
        } catch (Throwable ignored) {
            return VALUE_UNAVAILABLE;
        }
    }

    private static boolean invokeToBoolean(Method method) {
        try {
            Object value = invoke(method);
            // The null check keeps a null result from being unboxed; a non-Boolean result throws
            // ClassCastException and yields false.
            return value != null && (Boolean) value;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String invokeToString(Method method) {
        try {
            Object value = invoke(method);
            // toString applies to whatever type comes back, so a non-String result still produces
            // text rather than failing.
            return value == null ? null : value.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static int[] invokeToIntArray(Method method) {
        try {
            Object value = invoke(method);
            // The clone gives the caller its own copy; a result that is not an int[] fails the
            // cast and falls through to the catch.
            return value == null ? ArrayUtils.EMPTY_INT_ARRAY : ((int[]) value).clone();
        } catch (Throwable ignored) {
            return ArrayUtils.EMPTY_INT_ARRAY;
        }
    }

    private static long[] invokeToLongArray(Method method) {
        try {
            Object value = invoke(method);
            // Same handling as invokeToIntArray, but for long[] results.
            return value == null ? ArrayUtils.EMPTY_LONG_ARRAY : ((long[]) value).clone();
        } catch (Throwable ignored) {
            return ArrayUtils.EMPTY_LONG_ARRAY;
        }
    }
}

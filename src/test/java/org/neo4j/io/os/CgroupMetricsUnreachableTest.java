/*
 * Calls every public method of CgroupMetricsAccessor reflectively and expects the sentinel that
 * matches its return type: VALUE_UNAVAILABLE for long, false for boolean, an empty array for
 * arrays and null for anything else.
 */
package org.neo4j.io.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

/** Runs in a JVM started without the add-exports flag (see the pom's second surefire execution). */
class CgroupMetricsUnreachableTest {
    @Test
    void everyGetterAnswersItsSentinel() throws Exception {
        int getters = 0;
        for (Method getter : CgroupMetricsAccessor.class.getDeclaredMethods()) {
            if (!Modifier.isPublic(getter.getModifiers())) {
                continue;
            }
            getters++;
            // The null receiver only works because the getters are static, and invoke boxes
            // primitive results before they are compared.
            Object value = getter.invoke(null);
            Class<?> type = getter.getReturnType();
            if (type == long.class) {
                assertEquals(CgroupMetricsAccessor.VALUE_UNAVAILABLE, value, getter.getName());
            } else if (type == boolean.class) {
                assertFalse((Boolean) value, getter.getName());
            } else if (type.isArray()) {
                assertEquals(0, Array.getLength(value), getter.getName());
            } else {
                assertNull(value, getter.getName());
            }
        }
        // The count stops the loop from passing with no getters checked, and it must change
        // whenever the accessor gains or loses a public method.
        assertEquals(29, getters);
    }
}

/*
 * Marker for a member whose visibility is wider than its callers need, so that tests can reach it.
 */
package org.neo4j.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD})
public @interface VisibleForTesting {}

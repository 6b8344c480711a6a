/*
 * True when both are null, or when a's equals accepts b.
 */
package com.dalrovik.rayvnny;

/** Null-safe comparisons. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

/*
 * Null-safe equality: two nulls are equal, while null and a non-null value are not.
 */
package com.fenvirel.noahwanitaku2019;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

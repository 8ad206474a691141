package com.solralio.way2wl.way2.util;

/**
 * Field comparisons for equals implementations.
 */
public final class EqualsUtil {

    private EqualsUtil() {
    }

    public static boolean areEqual(int aThis, int aThat) {
        return aThis == aThat;
    }

    /**
     * Exact comparison, no tolerance.
     */
    public static boolean areEqual(double aThis, double aThat) {
        // NaN never equals itself here, and 0.0 equals -0.0, as with Java's == on doubles.
        return aThis == aThat;
    }

    /**
     * True when both are null or aThis.equals(aThat).
     */
    public static boolean areEqual(Object aThis, Object aThat) {
        return aThis == null ? aThat == null : aThis.equals(aThat);
    }
}

package com.brivirix.hd3.api.ews.utils;

/**
 * Log helpers for EWS ids and sync states, which are long base64 strings.
 */
public final class EWSDebugUtils {
    private static final int KEEP = 8;

    private EWSDebugUtils() {
    }

    /** The first and last characters of a long value, "null" for null. */
    public static String toShortString(String value) {
        if (value == null) {
            return "null";
        }
        if (value.length() <= KEEP * 2 + 2) {
            return value;
        }
        return value.substring(0, KEEP) + ".." + value.substring(value.length() - KEEP);
    }
}

package com.brivirix.hd3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timber-like logging over {@link android.util.Log}: {@code LogTimber.tag(TAG).v(...)} logs
 * under a tag, the static methods under the default tag. Kotlin callers may also go through
 * {@code LogTimber.Forest}.
 */
public final class LogTimber {
    private static final String DEFAULT_TAG = "Hd3";
    private static final LogTimberTree DEFAULT_TREE = new LogTimberTree(DEFAULT_TAG, "");

    private LogTimber() {
    }

    public static LogTimberTree tag(String tag) {
        return new LogTimberTree(tag, "");
    }

    public static LogTimberTree tag(String tag, long accountId) {
        return new LogTimberTree(tag, accountId);
    }

    public static void v(String message, Object... args) {
        DEFAULT_TREE.v(message, args);
    }

    public static void debugLog(String message, Object... args) {
        DEFAULT_TREE.debugLog(message, args);
    }

    public static void i(String message, Object... args) {
        DEFAULT_TREE.i(message, args);
    }

    public static void w(String message, Object... args) {
        DEFAULT_TREE.w(message, args);
    }

    public static void e(String message, Object... args) {
        DEFAULT_TREE.e(message, args);
    }

    public static void wtf(Throwable t) {
        DEFAULT_TREE.wtf(t);
    }

    public static void wtf(Throwable t, String message, Object... args) {
        DEFAULT_TREE.wtf(t, message, args);
    }

    /** Log text of a time: local "yyyy-MM-dd HH:mm:ss". */
    public static String getDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    /** At most the first {@code maxLength} characters of private text (such as a subject), for logs. */
    public static String safetyString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength) + "...";
    }

    /** The same logging for Kotlin callers writing {@code LogTimber.Forest.tag(...)}. */
    public static final class Forest {
        private Forest() {
        }

        public static LogTimberTree tag(String tag) {
            return LogTimber.tag(tag);
        }

        public static LogTimberTree tag(String tag, long accountId) {
            return LogTimber.tag(tag, accountId);
        }

        public static void wtf(Throwable t) {
            LogTimber.wtf(t);
        }
    }
}

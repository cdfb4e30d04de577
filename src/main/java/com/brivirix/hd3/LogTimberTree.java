package com.brivirix.hd3;

import android.util.Log;

import so.rework.app.desktop.BuildConfig;

/**
 * A logger for one tag (optionally one account), writing to {@link android.util.Log}. Messages
 * with arguments are {@link String#format} patterns.
 */
public class LogTimberTree {
    private final String mTag;
    private final String mPrefix;

    public LogTimberTree(String tag, long accountId) {
        this(tag, "[" + accountId + "] ");
    }

    LogTimberTree(String tag, String prefix) {
        mTag = tag;
        mPrefix = prefix;
    }

    /** This tree, as the logger of a handler. */
    public LogTimberTree getLogger() {
        return this;
    }

    public void v(String message, Object... args) {
        log(Log.VERBOSE, null, message, args);
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, null, message, args);
    }

    /** Debug log of synced data; written only in debug builds. */
    public void debugLog(String message, Object... args) {
        if (BuildConfig.DEBUG) {
            log(Log.DEBUG, null, message, args);
        }
    }

    public void i(String message, Object... args) {
        log(Log.INFO, null, message, args);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, null, message, args);
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, null, message, args);
    }

    public void e(Throwable t, String message, Object... args) {
        log(Log.ERROR, t, message, args);
    }

    public void wtf(String message, Object... args) {
        log(Log.ASSERT, null, message, args);
    }

    public void wtf(Throwable t) {
        log(Log.ASSERT, t, null);
    }

    public void wtf(Throwable t, String message, Object... args) {
        log(Log.ASSERT, t, message, args);
    }

    private void log(int priority, Throwable t, String message, Object... args) {
        String text = message == null ? "" : message;
        if (args != null && args.length > 0) {
            text = String.format(text, args);
        }
        text = mPrefix + text;
        if (t != null) {
            text = text + (text.isEmpty() ? "" : "\n") + Log.getStackTraceString(t);
        }
        Log.println(priority, mTag, text);
    }
}

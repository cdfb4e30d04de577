/*
 * Checked exception with the fixed message "Urgency" that carries a log string, returned by
 * getLastLog.
 */
package com.brivirix.hd3.engine;

public class HighPriorityCommandException extends Exception {
    private String mLog;

    public HighPriorityCommandException(String log) {
        super("Urgency");
        this.mLog = log;
    }

    public String getLastLog() {
        return mLog;
    }
}

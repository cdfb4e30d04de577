package com.brivirix.hd3.domain.http;

/**
 * Watchdog for protocol requests: aborts a request that runs past its time, and holds the
 * wake lock of a push (ping) connection.
 */
public interface CommandAlarm {
    void setAlarm(long id, NxCommonRequest request, long alarmTimeMs);

    void clearAlarm(NxCommonRequest request);

    /** Whether the running sync must stop at once (a request was aborted by the watchdog). */
    boolean isUrgencyStop();

    void acquirePushWakeLock(long accountId);

    void releasePushWakeLock(long accountId);

    /** An alarm that watches nothing. */
    final class NoAlarm implements CommandAlarm {
        @Override
        public void setAlarm(long id, NxCommonRequest request, long alarmTimeMs) {
        }

        @Override
        public void clearAlarm(NxCommonRequest request) {
        }

        @Override
        public boolean isUrgencyStop() {
            return false;
        }

        @Override
        public void acquirePushWakeLock(long accountId) {
        }

        @Override
        public void releasePushWakeLock(long accountId) {
        }
    }
}

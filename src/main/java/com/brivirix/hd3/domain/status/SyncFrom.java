package com.brivirix.hd3.domain.status;

/**
 * Where a sync request came from, and the result a folder's last sync left.
 * A stored sync result reads "{@code <syncFrom>:<resultCode>}" (or just the result code);
 * result code 0 is success.
 */
public final class SyncFrom {
    private SyncFrom() {
    }

    /** Whether the stored result of the previous sync is a failure. */
    public static boolean isError(String syncResult) {
        if (syncResult == null || syncResult.isEmpty()) {
            return false;
        }
        final String code = syncResult.substring(syncResult.lastIndexOf(':') + 1).trim();
        try {
            return Integer.parseInt(code) != 0;
        } catch (NumberFormatException e) {
            return true;
        }
    }
}

package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

/** EAS sync keys: "0" (or none yet) asks the server for a first, full sync. */
public final class SyncKey {
    public static final String INITIAL = "0";

    private SyncKey() {
    }

    public static boolean isInitialSyncKey(String syncKey) {
        return TextUtils.isEmpty(syncKey) || INITIAL.equals(syncKey);
    }
}

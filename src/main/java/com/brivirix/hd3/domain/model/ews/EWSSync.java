package com.brivirix.hd3.domain.model.ews;

import com.brivirix.hd3.domain.model.EASVersion;

/** Sync state of an EWS adapter: the direction of the current pass and the account's EAS version. */
public class EWSSync {
    /** DownSync; UpSync; Availability = down sync of a calendar the user may only see free/busy of. */
    public enum SyncMode {
        DownSync, UpSync, Availability
    }

    private final EASVersion mConnectedEASVersion;
    private SyncMode mSyncMode = SyncMode.DownSync;

    public EWSSync(EASVersion connectedEASVersion) {
        mConnectedEASVersion = connectedEASVersion;
    }

    public SyncMode getSyncMode() {
        return mSyncMode;
    }

    public void setSyncMode(SyncMode syncMode) {
        mSyncMode = syncMode;
    }

    public EASVersion getConnectedEASVersion() {
        return mConnectedEASVersion;
    }
}

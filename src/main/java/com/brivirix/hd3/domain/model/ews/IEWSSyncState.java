package com.brivirix.hd3.domain.model.ews;

import com.brivirix.hd3.domain.model.EASVersion;

/** An EWS sync adapter whose pass direction the mailbox handler sets. */
public interface IEWSSyncState {
    void setSyncMode(EWSSync.SyncMode syncMode);

    EWSSync.SyncMode getSyncMode();

    EASVersion getConnectedEASVersion();
}

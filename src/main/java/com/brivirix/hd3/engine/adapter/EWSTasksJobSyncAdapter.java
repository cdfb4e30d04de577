/*
 * Connects a tasks job sync to EWS by holding an EWSSync state built from the account's protocol
 * version. Sync mode and connected version are read from and written to that state. This adapter
 * also reports support for existing items on add.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ews.EWSSync;
import com.brivirix.hd3.domain.model.ews.IEWSSyncState;
import com.brivirix.hd3.engine.ews.handler.EWSSyncHandler;

public class EWSTasksJobSyncAdapter extends TasksJobSyncAdapter implements IEWSSyncState {
    private EWSSync syncState;
    private String[] mBindArgument = new String[1];

    public EWSTasksJobSyncAdapter(EWSSyncHandler handler) {
        super(handler);
        EASVersion version;
        try {
            // EAS 16.1 is the fallback when the protocol version cannot be parsed.
            version = EASVersion.getInstance(handler.getAccount().getProtocolVersion());
        } catch (EASVersionException e) {
            e.printStackTrace();
            version = EASVersion.EAS_16_1;
        }

        syncState = new EWSSync(version);
    }

    @Override
    public void setSyncMode(EWSSync.SyncMode syncMode) {
        syncState.setSyncMode(syncMode);
    }

    @Override
    public EWSSync.SyncMode getSyncMode() {
        return syncState.getSyncMode();
    }

    @Override
    public EASVersion getConnectedEASVersion() {
        return syncState.getConnectedEASVersion();
    }

    @Override
    protected boolean isSupportExistOnAddItem() {
        return true;
    }

}

/*
 * Connects an email job sync to EWS by holding an EWSSync state built from the account's protocol
 * version. The sync mode stored there decides whether moved items are cleaned up: upward syncs
 * leave them in place, other modes delete them through the message repository. The connected
 * version is read from the same state.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.domain.exception.EASVersionException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManagerKt;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ews.EWSSync;
import com.brivirix.hd3.domain.model.ews.IEWSSyncState;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.ews.handler.EWSSyncHandler;

public class EWSEmailJobSyncAdapter extends EmailJobSyncAdapter implements IEWSSyncState {
    private final MessageRepository messageRepo;
    private EWSSync syncState;
    private String[] mBindArgument = new String[1];

    public EWSEmailJobSyncAdapter(EWSSyncHandler handler) {
        super(handler, FocusedInboxSyncManagerKt.getNoSupportInboxManager());
        EASVersion version;
        // When the stored protocol version cannot be parsed, EAS 16.1 is used so the sync state
        // can still be built.
        try {
            version = EASVersion.getInstance(handler.getAccount().getProtocolVersion());
        } catch (EASVersionException e) {
            e.printStackTrace();
            version = EASVersion.EAS_16_1;
        }
        syncState = new EWSSync(version);
        messageRepo = mHandler.getDomainFactory().getMessageRepository();
    }

    public void setSyncMode(EWSSync.SyncMode syncMode) {
        syncState.setSyncMode(syncMode);
    }

    public EWSSync.SyncMode getSyncMode() {
        return syncState.getSyncMode();
    }

    @Override
    public EASVersion getConnectedEASVersion() {
        return syncState.getConnectedEASVersion();
    }

    @Override
    protected void deleteMovedItemsForPreventDuplicate() {
        // In UpSync mode the local cleanup of moved items is skipped.
        if (syncState.getSyncMode() == EWSSync.SyncMode.UpSync) {
            return;
        }

        messageRepo.deleteMovedItemsForPreventDuplicate(mMailbox);
    }
}

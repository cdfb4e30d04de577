/*
 * Adapts the Gmail sync handler to the shared email job adapter, overriding two base-class
 * choices.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.domain.manager.FocusedInboxSyncManagerKt;
import com.brivirix.hd3.engine.gmail.GmailSyncHandler;

public class GmailEmailJobSyncAdapter extends EmailJobSyncAdapter {

    public GmailEmailJobSyncAdapter(GmailSyncHandler handler) {
        // Pairs the handler with the inbox manager from getNoSupportInboxManager.
        super(handler, FocusedInboxSyncManagerKt.getNoSupportInboxManager());
    }

    @Override
    protected boolean isSupportUpdateSyncKey() {
        // Returns false to the base adapter's sync-key update check for Gmail email jobs.
        return false;
    }
}

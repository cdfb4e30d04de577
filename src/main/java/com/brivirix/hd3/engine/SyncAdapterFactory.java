/*
 * Declares one creation method per sync handler type, each returning the common BaseJobSyncAdapter
 * type, so callers never name a concrete adapter class.
 */
package com.brivirix.hd3.engine;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler;
import com.brivirix.hd3.engine.ews.handler.EWSSyncHandler;
import com.brivirix.hd3.engine.gmail.GmailSyncHandler;
import com.brivirix.hd3.engine.imap.ImapSyncHandler;

public interface SyncAdapterFactory {
    BaseJobSyncAdapter createGmailAdapter(GmailSyncHandler handler);

    BaseJobSyncAdapter createEWSAdapter(EWSSyncHandler handler);

    /**
     * EasSyncHandler has three creation methods: this one takes only the handler, the next also
     * takes a FocusedInboxSyncManager, and the init-sync one also takes a string.
     */
    BaseJobSyncAdapter createFetchAdapter(EasSyncHandler handler);
    BaseJobSyncAdapter createEasAdapter(EasSyncHandler handler, FocusedInboxSyncManager syncManager);
    BaseJobSyncAdapter createImapAdapter(ImapSyncHandler handler);
    BaseJobSyncAdapter createInitSyncAdapter(EasSyncHandler handler, String extra);
}

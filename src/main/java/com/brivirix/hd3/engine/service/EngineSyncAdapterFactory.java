package com.brivirix.hd3.engine.service;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManagerKt;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.SyncAdapterFactory;
import com.brivirix.hd3.engine.adapter.AbstractCalendarJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.Contacts2JobSyncAdapter;
import com.brivirix.hd3.engine.adapter.EWSContactsJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.EWSEmailJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.EWSNotesJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.EWSTasksJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.EmailJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.FetchJobAdapter;
import com.brivirix.hd3.engine.adapter.GmailCalendarJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.GmailContactJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.GmailEmailJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.GmailNotesJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.GmailTasksJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.InitialSyncJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.NotesJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.TasksJobSyncAdapter;
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler;
import com.brivirix.hd3.engine.ews.handler.EWSSyncHandler;
import com.brivirix.hd3.engine.gmail.GmailSyncHandler;
import com.brivirix.hd3.engine.imap.ImapSyncHandler;

/**
 * The sync service's adapter factory: picks the engine's adapter for a handler's protocol and the
 * kind of its mailbox (1 mail, 2 calendar, 3 contacts, 4 tasks, 5 notes).
 */
public class EngineSyncAdapterFactory implements SyncAdapterFactory {
    private final DomainFactory mFactory;

    public EngineSyncAdapterFactory(DomainFactory factory) {
        mFactory = factory;
    }

    private static int kindOf(AbstractSyncHandlerBase handler) {
        return MailboxEntity.getKindMailbox(handler.getMailbox().getType());
    }

    @Override
    public BaseJobSyncAdapter createGmailAdapter(GmailSyncHandler handler) {
        switch (kindOf(handler)) {
            case MailboxEntity.KIND_EMAIL: return new GmailEmailJobSyncAdapter(handler);
            case MailboxEntity.KIND_CALENDAR: return new GmailCalendarJobSyncAdapter(mFactory, handler, mFactory.getCalendarRepository());
            case MailboxEntity.KIND_CONTACTS: return new GmailContactJobSyncAdapter(handler);
            case MailboxEntity.KIND_TASKS: return new GmailTasksJobSyncAdapter(handler);
            case MailboxEntity.KIND_NOTES: return new GmailNotesJobSyncAdapter(handler);
            default: return null;
        }
    }

    @Override
    public BaseJobSyncAdapter createEWSAdapter(EWSSyncHandler handler) {
        switch (kindOf(handler)) {
            case MailboxEntity.KIND_EMAIL: return new EWSEmailJobSyncAdapter(handler);
            case MailboxEntity.KIND_CALENDAR: return AbstractCalendarJobSyncAdapter.createAdapter(mFactory, handler, mFactory.getCalendarRepository());
            case MailboxEntity.KIND_CONTACTS: return new EWSContactsJobSyncAdapter(handler);
            case MailboxEntity.KIND_TASKS: return new EWSTasksJobSyncAdapter(handler);
            case MailboxEntity.KIND_NOTES: return new EWSNotesJobSyncAdapter(handler);
            default: return null;
        }
    }

    @Override
    public BaseJobSyncAdapter createFetchAdapter(EasSyncHandler handler) {
        return new FetchJobAdapter(handler);
    }

    @Override
    public BaseJobSyncAdapter createEasAdapter(EasSyncHandler handler, FocusedInboxSyncManager syncManager) {
        switch (kindOf(handler)) {
            case MailboxEntity.KIND_EMAIL: return new EmailJobSyncAdapter(handler, syncManager);
            case MailboxEntity.KIND_CALENDAR: return AbstractCalendarJobSyncAdapter.createAdapter(mFactory, handler, mFactory.getCalendarRepository());
            case MailboxEntity.KIND_CONTACTS: return new Contacts2JobSyncAdapter(handler);
            case MailboxEntity.KIND_TASKS: return new TasksJobSyncAdapter(handler);
            case MailboxEntity.KIND_NOTES: return new NotesJobSyncAdapter(handler);
            default: return null;
        }
    }

    @Override
    public BaseJobSyncAdapter createImapAdapter(ImapSyncHandler handler) {
        return kindOf(handler) == MailboxEntity.KIND_EMAIL ? new EmailJobSyncAdapter(handler, FocusedInboxSyncManagerKt.getNoSupportInboxManager()) : null;
    }

    @Override
    public BaseJobSyncAdapter createInitSyncAdapter(EasSyncHandler handler, String extra) {
        return new InitialSyncJobSyncAdapter(handler, extra);
    }
}

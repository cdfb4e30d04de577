package com.brivirix.hd3.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.engine.IMailboxSyncHandler;
import com.brivirix.hd3.engine.NxMailboxSyncHandler;
import com.brivirix.hd3.engine.adapter.CalendarJobBaseSyncAdapter;
import com.brivirix.hd3.engine.adapter.CalendarJobV16LaterSyncAdapter;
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
import com.brivirix.hd3.engine.eas.handler.EasMailboxSyncHandler;
import com.brivirix.hd3.engine.ews.handler.EWSMailboxSyncHandler;
import com.brivirix.hd3.engine.gmail.GmailMailboxSyncHandler;
import com.brivirix.hd3.engine.imap.ImapMailboxSyncHandler;
import com.brivirix.hd3.engine.syncerror.SyncResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.net.InetAddress;

/** NxMailboxSyncHandler picks each protocol's handler, and EngineSyncAdapterFactory its adapter per folder kind. */
@RunWith(RobolectricTestRunner.class)
public class EngineSyncAdapterFactoryTest {
    private static final int[] KINDS = {MailboxEntity.TYPE_INBOX, MailboxEntity.TYPE_CALENDAR,
            MailboxEntity.TYPE_CONTACTS, MailboxEntity.TYPE_TASKS, MailboxEntity.TYPE_NOTES};

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EngineSyncAdapterFactory adapters = new EngineSyncAdapterFactory(factory);

    private AccountEntity account(int protocolType, String protocolVersion) {
        HostAuthEntity hostAuth = new HostAuthEntity();
        hostAuth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        factory.getHostAuthRepository().save(hostAuth);
        AccountEntity account = new AccountEntity();
        account.setEmailAddress("user" + protocolType + protocolVersion + "@example.com");
        account.setProtocolType(protocolType);
        account.setProtocolVersion(protocolVersion);
        account.setSyncKey("1");
        account.setHostAuthKeyRecv(hostAuth.getId());
        factory.getAccountRepository().save(account);
        return account;
    }

    private MailboxEntity mailbox(AccountEntity account, int type, String serverId) {
        MailboxEntity mailbox = new MailboxEntity();
        mailbox.setAccountKey(account.getId());
        mailbox.setType(type);
        mailbox.setServerId(serverId);
        factory.getMailboxRepository().save(mailbox);
        return mailbox;
    }

    private IMailboxSyncHandler handler(AccountEntity account, MailboxEntity mailbox) {
        return NxMailboxSyncHandler.getSyncHandler(context, account, mailbox, false, false, 0, adapters,
                new SyncResult(), new CommandAlarmWatchdog(context, factory.getEasCommandRepository()), factory);
    }

    /** For the mail, calendar, contacts, tasks and notes folders of the account: the handler class and adapter class (null: no handler). */
    private void assertPicks(AccountEntity account, Class<?> handlerClass, Class<?>... adapterByKind) {
        for (int i = 0; i < KINDS.length; i++) {
            IMailboxSyncHandler handler = handler(account, mailbox(account, KINDS[i], "f" + i));
            if (adapterByKind[i] == null) {
                assertNull("kind " + KINDS[i], handler);
            } else {
                assertEquals(handlerClass, handler.getClass());
                assertEquals(adapterByKind[i], handler.getSyncAdapter().getClass());
            }
        }
    }

    @Test
    public void easPicksEachKindsAdapterAndSkipsLocalFolders() {
        AccountEntity eas = account(AccountEntity.PROTOCOL_EAS, "14.1");
        assertPicks(eas, EasMailboxSyncHandler.class, EmailJobSyncAdapter.class, CalendarJobBaseSyncAdapter.class,
                Contacts2JobSyncAdapter.class, TasksJobSyncAdapter.class, NotesJobSyncAdapter.class);
        AccountEntity eas16 = account(AccountEntity.PROTOCOL_EAS, "16.1");
        assertEquals(CalendarJobV16LaterSyncAdapter.class,
                handler(eas16, mailbox(eas16, MailboxEntity.TYPE_CALENDAR, "c")).getSyncAdapter().getClass());

        EasMailboxSyncHandler inbox = (EasMailboxSyncHandler) handler(eas, mailbox(eas, MailboxEntity.TYPE_INBOX, "i"));
        assertEquals(FetchJobAdapter.class, adapters.createFetchAdapter(inbox).getClass());
        assertEquals(InitialSyncJobSyncAdapter.class, adapters.createInitSyncAdapter(inbox, "Email").getClass());

        // a folder of no known kind, local calendar/contacts folders (no server id), no account or mailbox
        assertNull(handler(eas, mailbox(eas, 100, "u")));
        assertNull(handler(eas, mailbox(eas, MailboxEntity.TYPE_CALENDAR, null)));
        assertNull(handler(eas, mailbox(eas, MailboxEntity.TYPE_CONTACTS, null)));
        assertNull(handler(null, mailbox(eas, MailboxEntity.TYPE_INBOX, "n")));
        assertNull(handler(eas, null));

        // a folder shared from another mailbox over EWS goes to the EWS handler even on an EAS account
        MailboxEntity shared = mailbox(eas, MailboxEntity.TYPE_INBOX, "s");
        shared.setShareFlags(1);
        assertEquals(EWSMailboxSyncHandler.class, handler(eas, shared).getClass());
    }

    @Test
    public void imapEwsAndGmailPickTheirHandlersAndAdapters() {
        assertPicks(account(AccountEntity.PROTOCOL_IMAP, "0"), ImapMailboxSyncHandler.class,
                EmailJobSyncAdapter.class, null, null, null, null);
        assertPicks(account(AccountEntity.PROTOCOL_EWS, "0"), EWSMailboxSyncHandler.class,
                EWSEmailJobSyncAdapter.class, CalendarJobV16LaterSyncAdapter.class, EWSContactsJobSyncAdapter.class,
                EWSTasksJobSyncAdapter.class, EWSNotesJobSyncAdapter.class);
        assertPicks(account(AccountEntity.PROTOCOL_GMAIL, "0"), GmailMailboxSyncHandler.class,
                GmailEmailJobSyncAdapter.class, GmailCalendarJobSyncAdapter.class, GmailContactJobSyncAdapter.class,
                GmailTasksJobSyncAdapter.class, GmailNotesJobSyncAdapter.class);
    }
}

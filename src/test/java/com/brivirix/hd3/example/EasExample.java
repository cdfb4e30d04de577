package com.brivirix.hd3.example;

import android.accounts.Account;
import android.os.Bundle;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.stub.eas.EasServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * The example (README: "Run the example"): an Exchange ActiveSync account synced from the EAS server
 * stand-in, driven through RequestCommandHandler as the mail app's sync framework would.
 */
@RunWith(RobolectricTestRunner.class)
public class EasExample {
    private static final String USER = "ann@example.com";

    @Test
    public void run() throws Exception {
        EasServerStub server = new EasServerStub(USER, "secret");
        server.addFolder("1", "0", "Inbox", 2);
        server.addFolder("2", "0", "Calendar", 8);
        server.addFolder("3", "0", "Contacts", 9);
        server.addFolder("4", "0", "Tasks", 7);
        server.addFolder("5", "0", "Notes", 10);
        server.addItem("1", mail("Welcome", "Bob <bob@example.com>", "Hello Ann, welcome aboard."));
        server.addItem("1", mail("Lunch?", "Cy <cy@example.com>", "Noon at the usual place?"));
        server.addItem("2", EasServerStub.content().put("Calendar:Subject", "Team meeting")
                .put("Calendar:StartTime", "20261214T090000Z").put("Calendar:EndTime", "20261214T100000Z")
                .put("Calendar:OrganizerEmail", "bob@example.com").put("Calendar:BusyStatus", "2"));
        server.addItem("3", EasServerStub.content().put("Contacts:FirstName", "Bob").put("Contacts:LastName", "Ray")
                .put("Contacts:Email1Address", "bob@example.com"));
        server.addItem("4", EasServerStub.content().put("Tasks:Subject", "Send the report").put("Tasks:Complete", "0"));
        server.addItem("5", EasServerStub.content().put("Notes:Subject", "Ideas")
                .put("Notes:MessageClass", "IPM.StickyNote").body("Try the new sync engine"));
        server.start();
        try {
            DomainFactory factory = new DomainFactory(RuntimeEnvironment.getApplication());
            AccountEntity account = createAccount(factory, server.getPort());
            Account amAccount = new Account(account.getEmailAddress(), account.getAccountManagerType());

            Bundle folderSync = new Bundle();
            folderSync.putBoolean("extra_folder_sync", true);
            sync(factory, amAccount, folderSync);
            System.out.println("== After the first sync, on the device:");
            printDevice(factory, account);

            // Local changes: the first mail is read, a contact is added.
            MailboxEntity inbox = factory.getMailboxRepository().getMailbox(
                    factory.getMailboxRepository().findMailboxOfType(account.getId(), MailboxEntity.TYPE_INBOX));
            MessageEntity first = factory.getMessageRepository().getMessages(inbox.getId()).get(0);
            first.setFlagRead(true);
            MessageStateChangeEntity read = new MessageStateChangeEntity();
            read.setMessageId(first.getId());
            read.setServerId(first.getServerId());
            read.setNewFlagRead(1);
            factory.getMessageStateChangeRepository().save(read);
            MailboxEntity contacts = factory.getMailboxRepository().getMailbox(
                    factory.getMailboxRepository().findMailboxOfType(account.getId(), MailboxEntity.TYPE_CONTACTS));
            ContactEntity dee = factory.getContactsRepository().createEmptyContact();
            dee.setMailboxKey(contacts.getId());
            dee.getName().setFirstName("Dee");
            dee.getName().setLastName("Ode");
            factory.getContactsRepository().save(dee);

            Bundle mailboxes = new Bundle();
            mailboxes.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, 2);
            mailboxes.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 0, inbox.getId());
            mailboxes.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 1, contacts.getId());
            sync(factory, amAccount, mailboxes);
            System.out.println("== After the local changes were synced, on the server:");
            for (EasServerStub.Folder folder : server.folders()) {
                System.out.println(folder.displayName);
                for (EasServerStub.Item item : server.items(folder.serverId)) {
                    System.out.println("  " + item);
                }
            }
        } finally {
            server.stop();
        }
    }

    private static EasServerStub.Content mail(String subject, String from, String body) {
        return EasServerStub.content().put("Email:Subject", subject).put("Email:From", from).put("Email:To", USER)
                .put("Email:DateReceived", "2026-12-10T08:00:00.000Z").put("Email:Read", "0").body(body);
    }

    private static AccountEntity createAccount(DomainFactory factory, int port) {
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(port);
        auth.setLoginId(USER);
        auth.setPassword(new SecretString("secret"));
        factory.getHostAuthRepository().save(auth);
        AccountEntity account = new AccountEntity();
        account.setEmailAddress(USER);
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setProtocolVersion("14.1");
        account.setDeviceId("example0001");
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
        return account;
    }

    private static void sync(DomainFactory factory, Account amAccount, Bundle extras) {
        new RequestCommandHandler(amAccount, 0, 0, factory).beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private static void printDevice(DomainFactory factory, AccountEntity account) {
        for (MailboxEntity mailbox : factory.getMailboxRepository().getMailboxes(account.getId())) {
            System.out.println(mailbox.getDisplayName() + " (type " + mailbox.getType() + ", sync key " + mailbox.getSyncKey() + ")");
            switch (MailboxEntity.getKindMailbox(mailbox.getType())) {
                case MailboxEntity.KIND_EMAIL:
                    for (MessageEntity m : factory.getMessageRepository().getMessages(mailbox.getId())) {
                        System.out.println("  mail: " + m.getSubject() + " from " + m.getFromAddress() + (m.getFlagRead() ? " (read)" : ""));
                    }
                    break;
                case MailboxEntity.KIND_CALENDAR:
                    long calendarId = factory.getCalendarRepository().getCalendarId(account.getEmailAddress(),
                            account.getAccountManagerType(), mailbox);
                    for (EventEntity e : factory.getCalendarRepository().getEvents(calendarId)) {
                        System.out.println("  event: " + e.getTitle());
                    }
                    break;
                case MailboxEntity.KIND_CONTACTS:
                    for (CommonSyncEntity c : factory.getContactsRepository().getItems(mailbox)) {
                        ContactEntity contact = (ContactEntity) c;
                        System.out.println("  contact: " + contact.getName().getFirstName() + " " + contact.getName().getLastName());
                    }
                    break;
                case MailboxEntity.KIND_TASKS:
                    for (CommonSyncEntity t : factory.getTasksRepository().getItems(mailbox)) {
                        System.out.println("  task: " + ((TaskEntity) t).getSubject());
                    }
                    break;
                case MailboxEntity.KIND_NOTES:
                    for (CommonSyncEntity n : factory.getNotesRepository().getItems(mailbox)) {
                        System.out.println("  note: " + ((NoteEntity) n).getSubject());
                    }
                    break;
                default:
                    break;
            }
        }
    }
}

package com.brivirix.hd3.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler;
import com.brivirix.hd3.stub.eas.EasServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The sync job's own work against the EAS server stand-in: sending the outbox, meeting responses, and a
 * running mailbox sync interrupted by a request for another kind.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private static final String EMAIL = "me@example.com";
    private static final String INBOX = "2", SENT = "5", CALENDAR = "8", CONTACTS = "9", PROJECTS = "20";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final MessageRepository messages = factory.getMessageRepository();
    private final EasServerStub stub = new EasServerStub(EMAIL, "secret");
    private AccountEntity account;

    @Before
    public void setUp() throws Exception {
        stub.start();
        stub.addFolder(INBOX, null, "Inbox", 2);
        stub.addFolder(SENT, null, "Sent Items", 5);
        stub.addFolder(CALENDAR, null, "Calendar", 8);
        stub.addFolder(CONTACTS, null, "Contacts", 9);
        stub.addFolder(PROJECTS, null, "Projects", 12);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** An account of the given EAS version on the stand-in, after its folder sync and first sync. */
    private void createAccount(String version) throws Exception {
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(stub.getPort());
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString("secret"));
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setProtocolVersion(version);
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        request(extras, MailboxEntity.KIND_EMAIL);
        awaitSyncJob();
    }

    private void request(Bundle extras, int kind) {
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory).beginProcessing(extras, kind);
    }

    private void awaitSyncJob() {
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private String addMail(String folder, String subject) {
        return stub.addItem(folder, EasServerStub.content().put("Email:Subject", subject).put("Email:From", "ann@example.com")
                .put("Email:To", EMAIL).put("Email:DateReceived", "2024-05-01T10:00:00.000Z").put("Email:Read", "0").body("text"));
    }

    /** Gives the sync service a new message (a reply to {@code original} when not null) to send. */
    private MessageEntity send(String subject, String text, MessageEntity original) {
        MessageEntity message = new MessageEntity();
        message.setSubject(subject);
        message.setTo("ann@example.com");
        message.setText(text);
        messages.save(message);
        if (original != null) {
            messages.getMessageFullBodyByMessageId(message.getId()).setSourceKey(original.getId());
        }
        new EasSyncHandler(context, account, mailbox(INBOX), new CommandAlarm.NoAlarm(), factory).sendMessage(account, message);
        awaitSyncJob();
        return message;
    }

    private List<String> sent() {
        return stub.items(SENT).stream().map(i -> i.value("Email:Subject") + "|" + i.body()).collect(Collectors.toList());
    }

    @Test
    public void sentMessagesArriveInSentItemsAndLeaveTheOutbox() throws Exception {
        String hello = addMail(INBOX, "Hello");
        createAccount("14.1");
        send("Hi", "New text", null);
        MessageEntity reply = send("Re: Hello", "Thanks", messages.getMessageByMailboxAndServerId(mailbox(INBOX), hello));

        // SmartReply: the server adds the original's body
        assertEquals(List.of("Hi|New text", "Re: Hello|Thanks\r\ntext"), sent());
        assertTrue(messages.getMessages(reply.getMailboxKey()).isEmpty());
    }

    @Test
    public void belowEas14TheMimeIsPostedAndAFailedMessageStaysInTheOutbox() throws Exception {
        String hello = addMail(INBOX, "Hello");
        createAccount("12.1");
        MessageEntity original = messages.getMessageByMailboxAndServerId(mailbox(INBOX), hello);
        stub.deleteItem(INBOX, hello);
        MessageEntity reply = send("Re: Hello", "Thanks", original);
        send("Hi", "New text", null);

        assertEquals(List.of("Hi|New text"), sent());
        // the reply's source is gone from the server (HTTP 500): it stays, with its failure
        assertEquals(List.of(reply), messages.getMessages(reply.getMailboxKey()));
        assertEquals(500, reply.getFetchErrFlags());
    }

    @Test
    public void queuedMeetingResponseAnswersTheServersEvent() throws Exception {
        String event = stub.addItem(CALENDAR, EasServerStub.content().put("Calendar:Subject", "Review")
                .put("Calendar:StartTime", "20240501T100000Z").put("Calendar:EndTime", "20240501T110000Z")
                .put("Calendar:OrganizerEmail", "boss@example.com").put("Calendar:UID", "uid-1")
                .put("Calendar:MeetingStatus", "3"));
        ContainerElement meeting = (ContainerElement) Element.create("Email", "MeetingRequest", true);
        meeting.addString("Email", "GlobalObjId", "uid-1");
        stub.addItem(INBOX, EasServerStub.content().put("Email:Subject", "Review").put("Email:From", "boss@example.com")
                .put("Email:DateReceived", "2024-05-01T09:00:00.000Z").element(meeting));
        createAccount("14.1");
        MailboxEntity calendar = mailbox(CALENDAR);
        CalendarRepository calendars = factory.getCalendarRepository();
        long eventId = calendars.getEventInfo(calendars.getCalendarId(EMAIL, account.getAccountManagerType(), calendar),
                event, calendar).getId();

        factory.getEasCommandRepository().enqueueToMeetingResponse(calendar, event, eventId, 1);
        Bundle extras = new Bundle();
        extras.putBoolean("__extra_manual__", true);
        request(extras, MailboxEntity.KIND_CALENDAR);
        awaitSyncJob();

        assertEquals("3", stub.items(CALENDAR).get(0).value("Calendar:ResponseType")); // accepted
        assertTrue(stub.items(INBOX).isEmpty()); // the request mail is gone

        // on 16.1 a tentative answer carries the new time the user proposed to the organizer
        account.setProtocolVersion("16.1");
        CalendarOperations ops = new CalendarOperations(account);
        ops.updatedExtendedProperty("userAttendeeStatus", "4", eventId, false); // tentative
        ops.newExtendedProperty(eventId, "proposed_start_time", "20240501T120000Z", false);
        ops.newExtendedProperty(eventId, "proposed_end_time", "20240501T130000Z", false);
        calendars.safeBatchExecute(ops);
        factory.getEasCommandRepository().enqueueToMeetingResponse(calendar, event, eventId, 2);
        request(extras, MailboxEntity.KIND_CALENDAR);
        awaitSyncJob();
        ContainerElement answer = (ContainerElement) stub.items(SENT).get(0).fields().get("Email:MeetingRequest");
        assertEquals("20240501T120000Z", answer.childValue("MeetingResponse", "ProposedStartTime"));
        assertEquals("20240501T130000Z", answer.childValue("MeetingResponse", "ProposedEndTime"));
    }

    @Test
    public void mailboxSyncStoppedByAnUrgentRequestRunsAgainFromItsStoredKey() throws Exception {
        createAccount("14.1");
        addMail(INBOX, "New");
        // a Ping that found Inbox and Calendar changed asks for one sync each; the stand-in answers the Inbox
        // sync only once the Calendar's urgent request waits, so that request stops it
        synchronized (stub) {
            factory.getSyncServiceManager().requestSyncForMailbox(EMAIL, AccountEntity.PROTOCOL_EAS, mailbox(INBOX).getId());
            while (factory.getEasCommandRepository().isUrgencyStop()) { // until the sync job took the Inbox
                Thread.sleep(1);
            }
            factory.getSyncServiceManager().requestSyncForMailbox(EMAIL, AccountEntity.PROTOCOL_EAS, mailbox(CALENDAR).getId());
        }
        awaitSyncJob();
        assertEquals(1, messages.getMessages(mailbox(INBOX).getId()).size());
    }

    @Test
    public void awaitIdleWaitsForASyncJobQueuedWhileItWaits() throws Exception {
        addMail(INBOX, "Hello");
        createAccount("14.1");
        AccountEntity other = new AccountEntity();
        other.setEmailAddress("other@example.com");
        other.setProtocolType(AccountEntity.PROTOCOL_EAS);
        other.setProtocolVersion("14.1");
        other.setHostAuthKeyRecv(account.getHostAuthKeyRecv());
        factory.getAccountRepository().save(other);
        int[] seen = {-1};
        Thread waiter = new Thread(() -> {
            awaitSyncJob();
            seen[0] = messages.getMessages(factory.getMailboxRepository().findMailBoxKey(other.getId(), INBOX)).size();
        });
        // the Inbox sync holds the sync job until the other account's first sync is queued behind the wait
        synchronized (stub) {
            factory.getSyncServiceManager().requestSyncForMailbox(EMAIL, AccountEntity.PROTOCOL_EAS, mailbox(INBOX).getId());
            waiter.start();
            while (waiter.getState() != Thread.State.WAITING) {
                Thread.sleep(1);
            }
            Bundle extras = new Bundle();
            extras.putBoolean("extra_folder_sync", true);
            new RequestCommandHandler(new Account(other.getEmailAddress(), other.getAccountManagerType()), 0, 0, factory)
                    .beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        }
        waiter.join();
        assertEquals(1, seen[0]);
    }

    @Test
    public void requestForAnotherKindRunsItsMailboxBeforeTheInterruptedOneFinishes() throws Exception {
        createAccount("14.1");
        for (int i = 0; i < 300; i++) { // 30 Sync pages
            addMail(PROJECTS, "m" + i);
        }
        MailboxEntity projects = mailbox(PROJECTS);
        MailboxEntity contacts = mailbox(CONTACTS);
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, 2);
        extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 0, projects.getId());
        extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 1, contacts.getId());
        request(extras, MailboxEntity.KIND_EMAIL);
        long deadline = System.currentTimeMillis() + 30_000;
        while (messages.getMessages(projects.getId()).isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }

        Bundle manual = new Bundle();
        manual.putBoolean("__extra_manual__", true);
        request(manual, MailboxEntity.KIND_CONTACTS);
        awaitSyncJob();

        assertEquals(300, messages.getMessages(projects.getId()).size());
        // the stand-in numbers its sync keys in order: the contacts' last sync came before the projects' last page
        assertTrue(Long.parseLong(mailbox(CONTACTS).getSyncKey()) < Long.parseLong(mailbox(PROJECTS).getSyncKey()));
    }
}

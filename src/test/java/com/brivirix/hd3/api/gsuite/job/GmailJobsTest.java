package com.brivirix.hd3.api.gsuite.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.GmailAllMailId;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.NotesRepository;
import com.brivirix.hd3.domain.repository.TasksRepository;
import com.brivirix.hd3.engine.gmail.GmailMailboxSyncHandler;
import com.brivirix.hd3.engine.gmail.GmailVerifyAccountHandler;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.engine.syncerror.SyncResult;
import com.brivirix.hd3.stub.google.GoogleApiStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The Gmail jobs against the Google API stand-in, driven from the engine's entry as the mail app's sync
 * framework calls it: RequestCommandHandler.beginProcessing, then the sync service's job.
 */
@RunWith(RobolectricTestRunner.class)
public class GmailJobsTest {
    private static final String EMAIL = "me@gmail.example";
    private static final String TOKEN = "token-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final GoogleApiStub stub = new GoogleApiStub(EMAIL, TOKEN);
    private AccountEntity account;

    @Before
    public void setUp() throws Exception {
        stub.start();
        stub.addLabel("Label_1", "Work");
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(stub.getPort());
        auth.setType(HostAuthEntity.AUTH_TYPE_OAUTH);
        auth.setExtra1(new SecretString(TOKEN));
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_GMAIL);
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private void request(Bundle extras, int kind) throws Exception {
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, kind);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private void folderSync() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        request(extras, MailboxEntity.KIND_EMAIL);
    }

    private void sync(MailboxEntity mailbox) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, 1);
        extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 0, mailbox.getId());
        request(extras, MailboxEntity.getKindMailbox(mailbox.getType()));
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private MessageEntity message(String serverId) {
        return factory.getMessageRepository().getMessageByMailboxAndServerId(mailbox("INBOX"), serverId);
    }

    /** Subjects of the account's Gmail messages (all kept once, under All Mail). */
    private List<String> subjects() {
        return factory.getMessageRepository().getMessages(GmailAllMailId.createMailboxId(account.getId())).stream()
                .map(MessageEntity::getSubject).sorted().collect(Collectors.toList());
    }

    private List<String> labels(MessageEntity message) {
        return factory.getMessageRepository().getCategoryList(account, message.getCategories());
    }

    @Test
    public void folderSyncStoresLabelsAsFoldersAndTheFirstSyncPagesTheInbox() throws Exception {
        for (int i = 0; i < 11; i++) { // more than one window: the listing goes on by page token
            stub.addMessage("ann@example.com", "m" + (10 + i), "text " + i, "INBOX", "UNREAD");
        }
        String work = stub.addRawMessage("From: bob@example.com\r\nSubject: work\r\nContent-Type: multipart/mixed; boundary=b\r\n\r\n"
                + "--b\r\nContent-Type: text/html\r\n\r\n<p>hi</p>\r\n--b\r\nContent-Type: application/pdf; name=plan.pdf\r\n"
                + "Content-Disposition: attachment; filename=plan.pdf\r\nContent-Transfer-Encoding: base64\r\n\r\nJVBERi0=\r\n--b--\r\n",
                "INBOX", "Label_1", "STARRED");
        stub.addCalendar("team", "Team");
        stub.addTaskList("list2", "Errands");
        folderSync();

        int[][] types = {{MailboxEntity.TYPE_INBOX, MailboxEntity.FLAG_GMAIL}, {MailboxEntity.TYPE_MAIL, MailboxEntity.FLAG_GMAIL},
                {MailboxEntity.TYPE_SENT, MailboxEntity.FLAG_GMAIL}, {MailboxEntity.TYPE_OUTBOX, 0},
                {MailboxEntity.TYPE_CALENDAR, 0}, {MailboxEntity.TYPE_CALENDAR, 0}, {MailboxEntity.TYPE_CONTACTS, 0},
                {MailboxEntity.TYPE_TASKS, 0}, {MailboxEntity.TYPE_TASKS, 0}};
        String[] ids = {"INBOX", "Label_1", "SENT", "OUTBOX", "primary", "team", "contacts", "@default", "list2"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(types[i][0], mailbox(ids[i]).getType());
            assertEquals(types[i][1], mailbox(ids[i]).getFlags() & MailboxEntity.FLAG_GMAIL);
        }
        assertNull(mailbox("UNREAD"));
        assertEquals("Work", mailbox("Label_1").getDisplayName());
        assertEquals("Team", mailbox("team").getDisplayName());
        assertEquals("Errands", mailbox("list2").getDisplayName());
        assertEquals("1012", account.getSyncKey());

        assertEquals(12, subjects().size());
        assertEquals("1012", mailbox("INBOX").getSyncKey());
        MessageEntity message = message(work);
        assertTrue(message.getFlagRead());
        assertEquals("bob@example.com", message.getFromAddress());
        assertTrue(labels(message).contains("Work"));
        assertEquals("<p>hi</p>", message.getHtml());
        AttachmentEntity file = message.getAttachments().get(0);
        assertEquals("plan.pdf", file.getFileName());
        assertEquals("application/pdf", file.getMimeType());
        assertEquals(5, file.getSize());
        assertTrue(file.getLocation().startsWith("ANGj"));
    }

    @Test
    public void serverChangesArriveThroughTheHistoryAndAnExpiredHistoryStartsOver() throws Exception {
        String first = stub.addMessage("ann@example.com", "first", "a", "INBOX", "UNREAD");
        String second = stub.addMessage("ann@example.com", "second", "b", "INBOX");
        folderSync();
        assertFalse(message(first).getFlagRead());

        stub.modify(first, List.of("Label_1"), List.of("UNREAD"));
        stub.delete(second);
        stub.addMessage("bob@example.com", "third", "c", "INBOX");
        sync(mailbox("INBOX"));
        assertTrue(message(first).getFlagRead());
        assertTrue(labels(message(first)).contains("Work"));
        assertEquals(List.of("first", "third"), subjects());

        stub.addMessage("bob@example.com", "work", "w", "Label_1");
        sync(mailbox("Label_1"));
        stub.expireHistory();
        stub.addMessage("bob@example.com", "fourth", "d", "INBOX");
        sync(mailbox("INBOX"));
        assertEquals(List.of("first", "fourth", "third", "work"), subjects()); // only the inbox started over
    }

    @Test
    public void localReadFlagAndDeleteGoUp() throws Exception {
        String read = stub.addMessage("ann@example.com", "read me", "a", "INBOX", "UNREAD");
        String gone = stub.addMessage("ann@example.com", "delete me", "b", "INBOX");
        folderSync();

        MessageRepository messages = factory.getMessageRepository();
        MessageEntity message = message(read);
        message.setFlagRead(true);
        MessageStateChangeEntity change = new MessageStateChangeEntity();
        change.setMessageId(message.getId());
        change.setServerId(read);
        change.setNewFlagRead(1);
        factory.getMessageStateChangeRepository().save(change);
        messages.delete(message(gone).getId());
        sync(mailbox("INBOX"));

        assertFalse(stub.get(read).labelIds.contains("UNREAD"));
        assertTrue(stub.get(gone).labelIds.contains("TRASH"));
        assertTrue(messages.getDeletedMessages(mailbox("INBOX")).isEmpty());
    }

    @Test
    public void aLocalDraftIsCreatedOnTheServerEditedThenDeleted() throws Exception {
        folderSync();
        MailboxEntity drafts = mailbox("DRAFT");
        MessageEntity draft = new MessageEntity();
        draft.setAccountKey(account.getId());
        draft.setMailboxKey(drafts.getId());
        draft.setSubject("Plan");
        draft.setTo("bob@example.com");
        draft.setText("first");
        factory.getMessageRepository().save(draft);
        sync(drafts);

        GoogleApiStub.Message stored = stub.messages("DRAFT").get(0);
        assertEquals("Plan", stored.headers.get("Subject"));
        assertEquals(stored.id, draft.getServerId());
        assertEquals(1, factory.getMessageRepository().getMessages(drafts.getId()).size());

        draft.setText("second"); // an edit replaces the server's draft; the local one takes its id
        factory.getMessageRepository().save(draft);
        MessageStateChangeEntity edit = new MessageStateChangeEntity();
        edit.setMessageId(draft.getId());
        edit.setServerId(draft.getServerId());
        edit.setDraftChangeFlags(MessageStateChangeEntity.DRAFT_CHANGED_CONTENT);
        factory.getMessageStateChangeRepository().save(edit);
        sync(drafts);
        GoogleApiStub.Message edited = stub.messages("DRAFT").get(0);
        assertEquals("second", edited.body);
        assertEquals(edited.id, draft.getServerId());
        assertNull(stub.get(stored.id));
        assertTrue(subjects().isEmpty()); // kept once, in the drafts folder

        factory.getMessageRepository().delete(draft.getId());
        sync(drafts);
        assertTrue(stub.messages("DRAFT").isEmpty());
    }

    @Test
    public void anOutboxMessageIsSentAndLeavesTheOutbox() throws Exception {
        folderSync();
        MessageEntity message = new MessageEntity();
        message.setSubject("Report");
        message.setTo("bob@example.com");
        message.setText("the numbers");
        factory.getMessageRepository().save(message);
        new GmailMailboxSyncHandler(context, account, mailbox("INBOX"), false, 0, new SyncResult(), new CommandAlarm.NoAlarm(), false, factory)
                .sendMessage(account, message);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();

        GoogleApiStub.Message sent = stub.messages("SENT").get(0);
        assertEquals("Report", sent.headers.get("Subject"));
        assertEquals("the numbers", sent.body);
        assertTrue(factory.getMessageRepository().getMessages(message.getMailboxKey()).isEmpty());
    }

    @Test
    public void verificationFillsTheAddressesAndTheSignature() {
        stub.addSendAs(EMAIL, true, "<b>Me</b>");
        stub.addSendAs("alias@example.com", false, null);
        stub.addDirectoryPerson("Me", EMAIL);

        assertEquals(0, new GmailVerifyAccountHandler(context, account, new CommandAlarm.NoAlarm(), factory).perform());
        assertTrue(account.getAlias().contains(EMAIL));
        assertTrue(account.getAlias().contains("alias@example.com"));
        assertTrue(account.getNewSignatureKey() > 0);
    }

    @Test
    public void anExpiredTokenRaisesTheAuthenticationErrorNotification() throws Exception {
        folderSync();
        stub.setToken("token-2");

        sync(mailbox("INBOX"));
        assertNotNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("AuthError_" + account.getId(), 0));
    }

    @Test
    public void tasksArriveAndLocalTasksGoUp() throws Exception {
        String milk = stub.addTask("@default", "Buy milk");
        folderSync();
        MailboxEntity list = mailbox("@default");
        TasksRepository tasks = factory.getTasksRepository();
        TaskEntity task = (TaskEntity) tasks.getItems(list).get(0);
        assertEquals("Buy milk", task.getSubject());
        assertNotNull(task.getEtag());

        stub.addTask("@default", "Water plants");
        task.setSubject("Buy oat milk");
        tasks.save(task);
        TaskEntity local = tasks.createEmptyTask();
        local.setMailboxKey(list.getId());
        local.setSubject("Call Ann");
        tasks.save(local);
        sync(list);

        assertEquals("Buy oat milk", stub.task("@default", milk).optString("title"));
        assertEquals("Call Ann", stub.task("@default", local.getServerId()).optString("title"));
        assertEquals(List.of("Buy oat milk", "Call Ann", "Water plants"), tasks.getItems(list).stream()
                .map(t -> ((TaskEntity) t).getSubject()).sorted().collect(Collectors.toList()));
    }

    @Test
    public void contactsArriveWithTheirGroupsAndLocalContactsGoUp() throws Exception {
        String ann = stub.addContact("Ann", "Lee", "ann@example.com");
        folderSync();
        MailboxEntity contacts = mailbox("contacts");
        ContactsRepository repository = factory.getContactsRepository();
        ContactEntity contact = (ContactEntity) repository.getItems(contacts).get(0);
        assertEquals("Lee", contact.getName().getLastName());
        assertTrue(contact.getCategories().contains("myContacts"));

        contact.getName().setFirstName("Anne");
        repository.save(contact);
        ContactEntity local = repository.createEmptyContact();
        local.setMailboxKey(contacts.getId());
        local.getName().setFirstName("Dee");
        repository.save(local);
        sync(contacts);

        assertEquals("Anne", stub.contact(ann).optJSONArray("names").optJSONObject(0).optString("givenName"));
        assertEquals("Dee", stub.contact(local.getServerId()).optJSONArray("names").optJSONObject(0).optString("givenName"));
        assertEquals(2, repository.getItems(contacts).size());
    }

    @Test
    public void aContactEditedHereKeepsTheServersValuesItHasNoPlaceFor() throws Exception {
        String ann = stub.addContact("Ann", "Lee", "ann@example.com");
        JSONArray emails = new JSONArray();
        for (String email : List.of("ann@example.com", "ann@work.example", "ann@home.example", "ann@old.example")) {
            emails.put(GoogleApiRequest.json("value", email));
        }
        // changed on the web: a fourth address, a phone of another type, a second organization
        new GoogleApiRequest(factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv()),
                GoogleApiRequest.PEOPLE_HOST, "PATCH", "/v1/" + ann + ":updateContact?updatePersonFields=emailAddresses,"
                + "phoneNumbers,organizations", GoogleApiRequest.json("emailAddresses", emails,
                "phoneNumbers", new JSONArray().put(GoogleApiRequest.json("value", "555-0100", "type", "other")),
                "organizations", new JSONArray().put(GoogleApiRequest.json("name", "Acme")).put(GoogleApiRequest.json("name", "Club"))))
                .execute(CommandNotifier.NoNotifier);
        folderSync();
        MailboxEntity contacts = mailbox("contacts");
        ContactsRepository repository = factory.getContactsRepository();
        ContactEntity contact = (ContactEntity) repository.getItems(contacts).get(0);
        contact.getName().setFirstName("Anne");
        repository.save(contact);
        sync(contacts);

        JSONObject person = stub.contact(ann);
        assertEquals("Anne", person.optJSONArray("names").optJSONObject(0).optString("givenName"));
        assertEquals(4, person.optJSONArray("emailAddresses").length());
        assertEquals("ann@old.example", person.optJSONArray("emailAddresses").optJSONObject(3).optString("value"));
        assertEquals("555-0100", person.optJSONArray("phoneNumbers").optJSONObject(0).optString("value"));
        assertEquals(List.of("Acme", "Club"), List.of(person.optJSONArray("organizations").optJSONObject(0).optString("name"),
                person.optJSONArray("organizations").optJSONObject(1).optString("name")));
    }

    @Test
    public void notesArriveFromTheNotesLabelAndLocalNotesGoUp() throws Exception {
        stub.addLabel("Label_2", "Notes");
        String shopping = stub.addMessage(EMAIL, "Shopping", "eggs", "Label_2");
        folderSync();
        MailboxEntity notes = mailbox("Label_2");
        assertEquals(MailboxEntity.TYPE_NOTES, notes.getType());
        NotesRepository repository = factory.getNotesRepository();
        NoteEntity note = (NoteEntity) repository.getItems(notes).get(0);
        assertEquals("Shopping", note.getSubject());
        assertEquals("eggs", note.getBody());

        note.setBody("eggs, milk");
        repository.save(note);
        NoteEntity local = repository.createEmptyNote();
        local.setMailboxKey(notes.getId());
        local.setSubject("Ideas");
        local.setBody("a boat");
        repository.save(local);
        sync(notes);

        assertNull(stub.get(shopping)); // a message cannot change: the new version replaced it
        assertEquals(List.of("a boat", "eggs, milk"), stub.messages("Label_2").stream().map(m -> m.body).sorted()
                .collect(Collectors.toList()));
        assertEquals(List.of("a boat", "eggs, milk"), repository.getItems(notes).stream()
                .map(n -> ((NoteEntity) n).getBody()).sorted().collect(Collectors.toList()));
    }

    private List<EventEntity> events(MailboxEntity calendar) {
        CalendarRepository repository = factory.getCalendarRepository();
        return repository.getEvents(repository.getCalendarId(EMAIL, account.getAccountManagerType(), calendar));
    }

    @Test
    public void eventsArriveALocalEventGoesUpAndAMeetingResponseReachesTheEvent() throws Exception {
        String review = stub.addEvent("primary", "Review", "2024-05-01T10:00:00+02:00", "2024-05-01T11:00:00+02:00", "boss@example.com");
        folderSync();
        MailboxEntity calendar = mailbox("primary");
        EventEntity event = events(calendar).get(0);
        assertEquals("Review", event.getTitle());
        assertEquals("Europe/Paris", event.getEventTimezone());
        assertEquals(1714550400000L, (long) event.getDtStart());

        event.setSelfAttendeeStatus(Attendees.ATTENDEE_STATUS_ACCEPTED); // the stored event, answered here
        event.setDirty(1);
        EventEntity party = factory.getCalendarRepository().createEmptyEvent();
        party.setCalendarId(event.getCalendarId());
        party.setCustomUid("party-uid");
        party.setTitle("Party");
        party.setOrganizer(EMAIL);
        party.setDtStart(1714557600000L);
        party.setDtEnd(1714561200000L);
        party.setEventTimezone("UTC");
        party.setDirty(1);
        CalendarOperations ops = new CalendarOperations(account);
        ops.setEvent(party);
        ops.addSeparator();
        factory.getCalendarRepository().safeBatchExecute(ops);
        sync(calendar);

        JSONArray attendees = stub.event("primary", review).optJSONArray("attendees");
        JSONObject me = attendees.optJSONObject(1);
        assertEquals(EMAIL, me.optString("email"));
        assertEquals("accepted", me.optString("responseStatus"));
        assertFalse(me.has("displayName")); // none added
        assertEquals("accepted", attendees.optJSONObject(0).optString("responseStatus")); // the organizer's kept
        assertEquals("Party", stub.event("primary", party.getSyncId()).optString("summary"));
        assertEquals(List.of("Party", "Review"), events(calendar).stream().map(EventEntity::getTitle).sorted()
                .collect(Collectors.toList()));
    }

    @Test
    public void anExpiredCalendarSyncTokenStartsTheCalendarOver() throws Exception {
        String a = stub.addEvent("primary", "A", "2024-05-01T10:00:00Z", "2024-05-01T11:00:00Z", "boss@example.com");
        folderSync();
        EventEntity event = events(mailbox("primary")).get(0);
        event.setSelfAttendeeStatus(Attendees.ATTENDEE_STATUS_ACCEPTED); // answered in the pass that starts over
        event.setDirty(1);
        stub.expireEventTokens();
        stub.addEvent("primary", "B", "2024-05-02T10:00:00Z", "2024-05-02T11:00:00Z", "boss@example.com");
        sync(mailbox("primary"));
        assertEquals(List.of("A", "B"), events(mailbox("primary")).stream().map(EventEntity::getTitle).sorted()
                .collect(Collectors.toList()));
        assertEquals("accepted", stub.event("primary", a).optJSONArray("attendees").optJSONObject(1).optString("responseStatus"));
    }
}

package com.brivirix.hd3.api.ews.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;

import com.brivirix.hd3.api.ews.handler.EwsAttachmentFetchHandler;
import com.brivirix.hd3.api.ews.ops.EWSAutoDiscover;
import com.brivirix.hd3.api.ews.ops.EWSFindPeople;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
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
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.FolderInitHandler;
import com.brivirix.hd3.engine.ews.handler.EWSSyncHandler;
import com.brivirix.hd3.engine.schedule.EWSStreamNotificationThread;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.stub.ews.EwsServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The EWS jobs (folder sync, SyncFolderItems both ways) against the EWS server stand-in, driven from the
 * engine's entry as the mail app's sync framework calls it: RequestCommandHandler.beginProcessing, then the
 * sync service's job; and the other EWS entry points (attachment fetch, push, autodiscover and FindPeople,
 * shared folders) from their public calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EwsJobsTest {
    private static final String EMAIL = "me@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EwsServerStub stub = new EwsServerStub(EMAIL, "secret");
    private AccountEntity account;
    private String inbox, calendar, contacts, tasks, notes;

    @Before
    public void setUp() throws Exception {
        stub.start();
        inbox = stub.addFolder("inbox", "Inbox", "IPF.Note");
        stub.addFolder("sentitems", "Sent Items", "IPF.Note");
        stub.addFolder("deleteditems", "Deleted Items", "IPF.Note");
        calendar = stub.addFolder("calendar", "Calendar", "IPF.Appointment");
        contacts = stub.addFolder("contacts", "Contacts", "IPF.Contact");
        tasks = stub.addFolder("tasks", "Tasks", "IPF.Task");
        notes = stub.addFolder("notes", "Notes", "IPF.StickyNote");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** An EWS account and its host auth pointing at the stand-in. */
    private void createAccount() {
        HostAuthEntity auth = new HostAuthEntity();
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString("secret"));
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_EWS);
        account.setProtocolVersion("16.1");
        account.setEwsUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stub.getPort() + EwsServerStub.PATH);
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
    }

    private void request(Bundle extras) throws Exception {
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private void folderSync() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        request(extras);
    }

    private void sync(MailboxEntity... mailboxes) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, mailboxes.length);
        for (int i = 0; i < mailboxes.length; i++) {
            extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + i, mailboxes[i].getId());
        }
        request(extras);
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private String addMail(String folder, String subject) {
        return stub.addItem(folder, "<t:Message><t:ItemClass>IPM.Note</t:ItemClass><t:Subject>" + subject + "</t:Subject>"
                + "<t:Body BodyType=\"Text\">text</t:Body><t:DateTimeReceived>2026-12-10T08:00:00Z</t:DateTimeReceived>"
                + "<t:ToRecipients><t:Mailbox><t:EmailAddress>" + EMAIL + "</t:EmailAddress></t:Mailbox></t:ToRecipients>"
                + "<t:From><t:Mailbox><t:Name>Ann</t:Name><t:EmailAddress>ann@example.com</t:EmailAddress></t:Mailbox></t:From>"
                + "<t:IsRead>false</t:IsRead></t:Message>");
    }

    private List<String> subjects(MailboxEntity mailbox) {
        return factory.getMessageRepository().getMessages(mailbox.getId()).stream()
                .map(MessageEntity::getSubject).sorted().collect(Collectors.toList());
    }

    @Test
    public void folderSyncStoresSystemAndOtherFoldersThenOnlyTheChanges() throws Exception {
        String projects = stub.addFolder(null, "Projects", "IPF.Note");
        createAccount();
        folderSync();

        assertEquals(MailboxEntity.TYPE_INBOX, mailbox(inbox).getType());
        assertEquals(MailboxEntity.TYPE_SENT, mailbox(stub.folderId("sentitems")).getType());
        assertEquals(MailboxEntity.TYPE_CALENDAR, mailbox(calendar).getType());
        assertEquals(MailboxEntity.TYPE_CONTACTS, mailbox(contacts).getType());
        assertEquals(MailboxEntity.TYPE_TASKS, mailbox(tasks).getType());
        assertEquals(MailboxEntity.TYPE_NOTES, mailbox(notes).getType());
        assertEquals(MailboxEntity.TYPE_MAIL, mailbox(projects).getType());
        String key = account.getSyncKey();

        String archive = stub.addFolder(null, "Archive", "IPF.Note");
        stub.renameFolder(projects, "Work");
        stub.deleteFolder(notes);
        folderSync();
        assertNotEquals(key, account.getSyncKey());
        assertEquals(MailboxEntity.TYPE_MAIL, mailbox(archive).getType());
        assertEquals("Work", mailbox(projects).getDisplayName());
        assertNull(mailbox(notes));
    }

    @Test
    public void itemsOfEachKindArrive() throws Exception {
        addMail(inbox, "Hello");
        stub.addItem(calendar, "<t:CalendarItem><t:Subject>Team meeting</t:Subject><t:Start>2026-12-14T09:00:00Z</t:Start>"
                + "<t:End>2026-12-14T10:00:00Z</t:End><t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus>"
                + "<t:Organizer><t:Mailbox><t:EmailAddress>bob@example.com</t:EmailAddress></t:Mailbox></t:Organizer></t:CalendarItem>");
        stub.addItem(contacts, "<t:Contact><t:GivenName>Bob</t:GivenName><t:EmailAddresses><t:Entry Key=\"EmailAddress1\">"
                + "bob@example.com</t:Entry></t:EmailAddresses><t:Surname>Ray</t:Surname></t:Contact>");
        stub.addItem(tasks, "<t:Task><t:Subject>Send the report</t:Subject><t:Status>NotStarted</t:Status></t:Task>");
        stub.addItem(notes, "<t:Message><t:ItemClass>IPM.StickyNote</t:ItemClass><t:Subject>Ideas</t:Subject>"
                + "<t:Body BodyType=\"Text\">Try it</t:Body></t:Message>");
        createAccount();
        folderSync();
        sync(mailbox(inbox), mailbox(calendar), mailbox(contacts), mailbox(tasks), mailbox(notes));

        assertEquals(List.of("Hello"), subjects(mailbox(inbox)));
        long calendarId = factory.getCalendarRepository().getCalendarId(EMAIL, account.getAccountManagerType(), mailbox(calendar));
        assertEquals(List.of("Team meeting"), factory.getCalendarRepository().getEvents(calendarId).stream()
                .map(EventEntity::getTitle).collect(Collectors.toList()));
        ContactEntity contact = (ContactEntity) factory.getContactsRepository().getItems(mailbox(contacts)).get(0);
        assertEquals("Bob", contact.getName().getFirstName());
        assertEquals("Ray", contact.getName().getLastName());
        List<CommonSyncEntity> taskList = factory.getTasksRepository().getItems(mailbox(tasks));
        assertEquals("Send the report", ((TaskEntity) taskList.get(0)).getSubject());
        List<CommonSyncEntity> noteList = factory.getNotesRepository().getItems(mailbox(notes));
        assertEquals("Ideas", ((NoteEntity) noteList.get(0)).getSubject());
    }

    @Test
    public void anAllDayEventKeepsItsDayInTheZoneOfTheItem() throws Exception {
        stub.addItem(calendar, "<t:CalendarItem><t:Subject>Holiday</t:Subject><t:Start>2027-04-04T22:00:00Z</t:Start>"
                + "<t:End>2027-04-05T22:00:00Z</t:End><t:IsAllDayEvent>true</t:IsAllDayEvent>"
                + "<t:StartTimeZone Id=\"W. Europe Standard Time\"/></t:CalendarItem>");
        createAccount();
        folderSync();
        sync(mailbox(calendar));
        long calendarId = factory.getCalendarRepository().getCalendarId(EMAIL, account.getAccountManagerType(), mailbox(calendar));
        assertEquals(Long.valueOf(Instant.parse("2027-04-05T00:00:00Z").toEpochMilli()),
                factory.getCalendarRepository().getEvents(calendarId).get(0).getDtStart());
    }

    @Test
    public void serverChangesAndDeletesArriveAcrossPages() throws Exception {
        createAccount();
        folderSync();
        String first = addMail(inbox, "m0");
        for (int i = 1; i < 12; i++) { // more than one window of 10: IncludesLastItemInRange false
            addMail(inbox, "m" + i);
        }
        MailboxEntity box = mailbox(inbox);
        sync(box);
        MessageRepository messages = factory.getMessageRepository();
        assertEquals(12, subjects(box).size());
        assertFalse(messages.getMessageByMailboxAndServerId(box, first).getFlagRead());

        String second = stub.items(inbox).get(1).id();
        stub.setField(first, "IsRead", "true");
        stub.deleteItem(second);
        sync(box);
        assertTrue(messages.getMessageByMailboxAndServerId(box, first).getFlagRead());
        assertNull(messages.getMessageByMailboxAndServerId(box, second));
        assertEquals(11, subjects(box).size());
    }

    @Test
    public void localChangesGoUpToTheServer() throws Exception {
        String mail = addMail(inbox, "Hello");
        createAccount();
        folderSync();
        MailboxEntity box = mailbox(inbox);
        sync(box);

        MessageEntity message = factory.getMessageRepository().getMessageByMailboxAndServerId(box, mail);
        message.setFlagRead(true);
        MessageStateChangeEntity read = new MessageStateChangeEntity();
        read.setMessageId(message.getId());
        read.setServerId(mail);
        read.setNewFlagRead(1);
        factory.getMessageStateChangeRepository().save(read);
        ContactsRepository repository = factory.getContactsRepository();
        ContactEntity contact = repository.createEmptyContact();
        contact.setMailboxKey(mailbox(contacts).getId());
        contact.getName().setFirstName("Dee");
        repository.save(contact);
        sync(box, mailbox(contacts));

        assertEquals("true", stub.items(inbox).get(0).value("IsRead"));
        List<EwsServerStub.Item> added = stub.items(contacts);
        assertEquals(1, added.size());
        assertEquals("Dee", added.get(0).value("GivenName"));
        // the contact now carries the id the server gave it, and the next sync does not bring it back as new
        assertTrue(repository.isExistServerId(added.get(0).id(), mailbox(contacts)));
        sync(mailbox(contacts));
        assertEquals(1, repository.getItems(mailbox(contacts)).size());
    }

    @Test
    public void outboxMessageIsSentAndLeavesTheOutbox() throws Exception {
        createAccount();
        folderSync();
        MessageEntity message = new MessageEntity();
        message.setSubject("Hi");
        message.setTo("ann@example.com");
        message.setText("New text");
        factory.getMessageRepository().save(message);
        new EWSSyncHandler(context, account, mailbox(inbox), new CommandAlarm.NoAlarm(), factory).sendMessage(account, message);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();

        List<EwsServerStub.Item> sent = stub.items(stub.folderId("sentitems"));
        assertEquals(1, sent.size());
        assertEquals("Hi", sent.get(0).value("Subject"));
        assertTrue(factory.getMessageRepository().getMessages(message.getMailboxKey()).isEmpty());
    }

    @Test
    public void invalidSyncStateStartsTheFolderOver() throws Exception {
        addMail(inbox, "a");
        addMail(inbox, "b");
        createAccount();
        folderSync();
        MailboxEntity box = mailbox(inbox);
        sync(box);
        String key = mailbox(inbox).getSyncKey();
        assertEquals(List.of("a", "b"), subjects(box));

        stub.forgetSyncStates(inbox);
        addMail(inbox, "c");
        sync(box);
        assertEquals(List.of("a", "b", "c"), subjects(box));
        assertNotEquals(key, mailbox(inbox).getSyncKey());
        assertNotEquals("0", mailbox(inbox).getSyncKey());
    }

    @Test
    public void aCalendarSeenOnlyAsFreeBusyGetsTheOwnersBusyTimes() throws Exception {
        String team = stub.addFolder(null, "Team", "IPF.Appointment");
        stub.setPermission(team, EMAIL, "FreeBusyTimeOnly");
        Instant start = Instant.now().truncatedTo(ChronoUnit.HOURS).plus(1, ChronoUnit.DAYS);
        stub.addItem(calendar, "<t:CalendarItem><t:Subject>Private</t:Subject><t:Start>" + start + "</t:Start><t:End>"
                + start.plus(1, ChronoUnit.HOURS) + "</t:End><t:LegacyFreeBusyStatus>Busy</t:LegacyFreeBusyStatus></t:CalendarItem>");
        createAccount();
        folderSync();
        sync(mailbox(team)); // SyncFolderItems is refused: the folder's permission is read and kept

        sync(mailbox(team));
        long calendarId = factory.getCalendarRepository().getCalendarId(EMAIL, account.getAccountManagerType(), mailbox(team));
        assertEquals(List.of("Busy"), factory.getCalendarRepository().getEvents(calendarId).stream()
                .map(EventEntity::getTitle).collect(Collectors.toList()));
    }

    @Test
    public void attachmentFetchStoresTheFile() throws Exception {
        String mail = stub.addItem(inbox, "<t:Message><t:Subject>Report</t:Subject><t:Attachments><t:FileAttachment>"
                + "<t:Name>r.txt</t:Name><t:ContentType>text/plain</t:ContentType><t:Content>"
                + Base64.getEncoder().encodeToString("report body".getBytes(StandardCharsets.UTF_8))
                + "</t:Content></t:FileAttachment></t:Attachments></t:Message>");
        createAccount();
        folderSync();
        MailboxEntity box = mailbox(inbox);
        sync(box);
        MessageEntity message = factory.getMessageRepository().getMessageByMailboxAndServerId(box, mail);

        assertEquals(0, new EwsAttachmentFetchHandler(context, account, new CommandAlarm.NoAlarm(), factory).execute(message, box));
        AttachmentEntity attachment = factory.getAttachmentRepository().getAttachmentWithMessageId(message.getId())[0];
        File copy = File.createTempFile("attachment", ".txt");
        assertTrue(factory.getAttachmentRepository().copyAttachmentFile(attachment, copy));
        assertEquals("report body", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        assertEquals(3, attachment.getUiState());
    }

    @Test
    public void pushNotifiesTheChangedFoldersUntilStopped() throws Exception {
        createAccount();
        folderSync();
        BlockingQueue<List<String>> notified = new LinkedBlockingQueue<>();
        BlockingQueue<Integer> ended = new LinkedBlockingQueue<>();
        EWSStreamNotificationThread push = new EWSStreamNotificationThread(context, account, null, new CommandAlarm.NoAlarm(),
                factory, new IEWSStreamingNotificationCb() {
                    @Override
                    public void onNotification(List<String> folderIds) {
                        notified.add(folderIds);
                    }

                    @Override
                    public void onDisconnected(int statusCode) {
                        ended.add(statusCode);
                    }
                });
        push.startNotification();

        addMail(inbox, "one");
        assertEquals(List.of(inbox), notified.poll(5, TimeUnit.SECONDS));
        addMail(inbox, "two"); // comes on the same stream, which the server keeps open
        assertEquals(List.of(inbox), notified.poll(5, TimeUnit.SECONDS));
        push.stopNotification();
        assertEquals(Integer.valueOf(0), ended.poll(5, TimeUnit.SECONDS));
        addMail(inbox, "three");
        assertNull(notified.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void autodiscoverFindsTheEwsUrlAndFindPeopleTheUsersNameAndPhoto() throws Exception {
        byte[] photo = {1, 2, 3};
        stub.addUser(EMAIL, "Me Myself", photo);
        stub.addUser("jaime@example.com", "Jaime Ruiz", null); // found first by the search for me@example.com
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(stub.getPort());
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString("secret"));

        String url = new EWSAutoDiscover(context, auth, EMAIL, "", new CommandAlarm.NoAlarm(), factory).execute().getServiceUrl();
        assertEquals("http://" + auth.getAddress() + ":" + stub.getPort() + EwsServerStub.PATH, url);
        EWSFindPeople.Task.Result person = new EWSFindPeople(context, auth, url, EMAIL, "", new CommandAlarm.NoAlarm(), factory).execute();
        assertEquals("Me Myself", person.getDisplayName());
        assertNotNull(person.getPersonaId());
        assertArrayEquals(photo, person.getPhotoData());
    }

    @Test
    public void sharedFoldersAreCheckedThenSyncedThroughTheEwsHandler() throws Exception {
        String board = stub.addSharedFolder("boss@example.com", "Board calendar", "IPF.Appointment");
        stub.setPermission(board, EMAIL, "Reviewer");
        stub.addItem(board, "<t:CalendarItem><t:Subject>Board meeting</t:Subject><t:Start>2026-12-15T09:00:00Z</t:Start>"
                + "<t:End>2026-12-15T10:00:00Z</t:End></t:CalendarItem>");
        String gone = stub.addSharedFolder("boss@example.com", "Boss contacts", "IPF.Contact"); // not shared with the user
        createAccount();
        folderSync();
        // the shared folders as the mail app added them
        MailboxEntity shared = sharedMailbox(board, MailboxEntity.TYPE_CALENDAR);
        long calendarId = factory.getCalendarRepository().getCalendarId(EMAIL, account.getAccountManagerType(), shared);
        sharedMailbox(gone, MailboxEntity.TYPE_CONTACTS);

        new FolderInitHandler(context, new CommandAlarm.NoAlarm(), factory, a -> { }).syncSharedCalendarFolder(account);
        for (int i = 0; i < 50 && factory.getCalendarRepository().getCalendarAccessLevel(shared) != Calendars.CAL_ACCESS_READ; i++) {
            Thread.sleep(100);
        }
        assertEquals(Calendars.CAL_ACCESS_READ, factory.getCalendarRepository().getCalendarAccessLevel(shared));
        assertEquals("Board calendar", mailbox(board).getDisplayName());
        assertNull(mailbox(gone));
        sync(shared);
        assertEquals(List.of("Board meeting"), factory.getCalendarRepository().getEvents(calendarId).stream()
                .map(EventEntity::getTitle).collect(Collectors.toList()));

        account.setSyncKey("0"); // the folder sync starts over: the shared calendar is kept
        folderSync();
        assertNotNull(mailbox(board));
    }

    private MailboxEntity sharedMailbox(String serverId, int type) {
        MailboxEntity mailbox = new MailboxEntity();
        mailbox.setAccountKey(account.getId());
        mailbox.setType(type);
        mailbox.setServerId(serverId);
        mailbox.setDisplayName("Shared");
        mailbox.setShareFlags(1);
        mailbox.setEwsInfo(new EWSMailboxInfo("boss@example.com", EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder));
        factory.getMailboxRepository().save(mailbox);
        return mailbox;
    }

    @Test
    public void wrongPasswordRaisesTheAuthenticationErrorNotification() throws Exception {
        createAccount();
        folderSync();
        HostAuthEntity auth = factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);

        sync(mailbox(inbox));
        assertNotNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("AuthError_" + account.getId(), 0));
    }
}

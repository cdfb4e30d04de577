package com.brivirix.hd3.engine.eas.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.ops.EasAttachmentSync;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.SyncKey;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.EngineSyncAdapterFactory;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.stub.eas.EasServerStub;
import com.brivirix.hd3.utils.PackedString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The EAS fetch handlers, the initial mailbox sync and the attachment download, each from its public
 * method on an account synced from the EAS stand-in, as the mail app calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class EasFetchHandlersTest {
    private static final String EMAIL = "me@example.com";
    private static final String INBOX = "2";
    private static final String CALENDAR = "8";
    private static final String BODY = "The whole body of the message";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EasServerStub stub = new EasServerStub(EMAIL, "secret");
    private final CommandAlarm alarm = new CommandAlarm.NoAlarm();
    private AccountEntity account;
    private String mail;

    @Before
    public void setUp() throws Exception {
        stub.start();
        stub.addFolder(INBOX, null, "Inbox", 2);
        stub.addFolder(CALENDAR, null, "Calendar", 8);
        mail = stub.addItem(INBOX, EasServerStub.content().put("Email:Subject", "Hello").put("Email:From", "ann@example.com")
                .put("Email:To", EMAIL).put("Email:DateReceived", "2024-05-01T10:00:00.000Z").put("Email:Read", "0")
                .body(BODY).attachment("sharing_metadata.xml", "application/xml", SHARING.getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private static final String SHARING = "<SharingMessage><DataType>calendar</DataType><Initiator><Name>Ann</Name>"
            + "<SmtpAddress>ann@example.com</SmtpAddress><EntryId>00</EntryId></Initiator><Invitation><Providers>"
            + "<Provider Type=\"ms-exchange-internal\" TargetRecipients=\"me@example.com\"><FolderId>F1</FolderId>"
            + "</Provider></Providers></Invitation></SharingMessage>";

    /** An EAS account of this protocol version pointing at the stand-in, after its first folder and mail sync. */
    private void syncAccount(String version, int messageFormat, int truncationSize) {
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
        account.setDeviceId("device1");
        account.setMessageFormat(messageFormat);
        account.setBodyTruncationSize(truncationSize);
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private MessageEntity message() {
        return factory.getMessageRepository().getMessageByMailboxAndServerId(mailbox(INBOX), mail);
    }

    private EasFetchHandler fetchHandler(int messageFormat) {
        return new EasFetchHandler(context, account, mailbox(INBOX), new EngineSyncAdapterFactory(factory), alarm,
                messageFormat, true, factory);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    private static EasServerStub.Content meeting(String location) {
        ContainerElement meeting = (ContainerElement) Element.create("Email", "MeetingRequest", true);
        meeting.addString("Email", "StartTime", "2024-06-01T09:00:00.000Z");
        meeting.addString("Email", "EndTime", "2024-06-01T10:00:00.000Z");
        meeting.addString("Email", "Location", location);
        meeting.addString("Email", "GlobalObjId", "uid-1");
        meeting.addString("Email", "Organizer", "ann@example.com");
        return EasServerStub.content().element(meeting);
    }

    private String meetingInfo(String key) {
        return new PackedString(message().getMeetingInfo()).get(key);
    }

    @Test
    public void initialSyncGivesTheMailboxItsFirstSyncKey() {
        syncAccount("14.1", 0, 0);
        MailboxEntity inbox = mailbox(INBOX);
        factory.getMailboxRepository().updateSyncKey(inbox, "0", false);
        assertEquals(0, new InitMailboxSyncHandler(context, account, inbox, new EngineSyncAdapterFactory(factory), alarm, factory)
                .performSync());
        assertFalse(SyncKey.isInitialSyncKey(mailbox(INBOX).getSyncKey()));
    }

    @Test
    public void initialSyncThatFailsReportsItsStatus() {
        syncAccount("14.1", 0, 0);
        MailboxEntity inbox = mailbox(INBOX);
        factory.getMailboxRepository().updateSyncKey(inbox, "0", false);
        stub.deleteFolder(INBOX); // the server answers Sync status 12
        assertEquals(12, new InitMailboxSyncHandler(context, account, inbox, new EngineSyncAdapterFactory(factory), alarm, factory)
                .performSync());
        HostAuthEntity auth = factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);
        assertEquals(401, new InitMailboxSyncHandler(context, account, inbox, new EngineSyncAdapterFactory(factory), alarm, factory)
                .performSync());
        assertTrue(SyncKey.isInitialSyncKey(mailbox(INBOX).getSyncKey()));
    }

    @Test
    public void anAccountWhoseProtocolVersionIsNotStoredYetSyncsAs25() {
        syncAccount(null, 0, 0);
        assertEquals("Hello", message().getSubject());
    }

    @Test
    public void bodyFetchAndFetchStoreTheWholeMessageOfATruncatedOne() {
        syncAccount("14.1", 0, 8);
        assertEquals(BODY.substring(0, 8), message().getText());
        assertEquals(0, new EasBodyFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message(), true));
        assertEquals(BODY, message().getText());

        // the whole fetch takes the item's properties as a sync takes a synced item's; asked as MIME, the body
        // is the MIME message's text part
        stub.changeItem(INBOX, mail, EasServerStub.content().put("Email:Subject", "Changed").body("New body"));
        account.setMessageFormat(2);
        assertEquals(0, fetchHandler(2).performSync(message()));
        assertEquals("Changed", message().getSubject());
        assertEquals("New body", message().getText());
        assertEquals(1, message().getFlagLoaded());
    }

    @Test
    public void htmlBodyFetchStoresTheHtmlBody() {
        syncAccount("14.1", 1, 8);
        stub.changeItem(INBOX, mail, EasServerStub.content().body(2, "<p>Hello in HTML</p>"));
        assertEquals(0, new EasHtmlBodyFetchHandler(context, account, mailbox(INBOX), alarm, 1, factory)
                .performSync(java.util.List.of(message())));
        assertEquals("<p>Hello in HTML</p>", message().getHtml());
    }

    @Test
    public void messageFetchWritesTheMessageAsAnEmlFile() throws Exception {
        syncAccount("14.1", 0, 0);
        EasMessageFetchHandler handler = new EasMessageFetchHandler(context, account, mailbox(INBOX), alarm, factory);
        assertEquals(0, handler.performSync(message()));
        String eml = read(handler.getFile().getAbsolutePath());
        assertTrue(eml.contains("Subject: Hello"));
        assertTrue(eml.contains(BODY));
    }

    @Test
    public void mimeCalendarFetchStoresTheMeetingOfTheInvitation() {
        syncAccount("14.1", 0, 0);
        stub.changeItem(INBOX, mail, meeting("Room 1"));
        assertEquals(0, new EasMimeCalendarFetchHandler(context, account, mailbox(INBOX), new EngineSyncAdapterFactory(factory),
                alarm, factory).performSync(message()));
        assertEquals("Room 1", meetingInfo(EmailAdapterHelper.MEETING_LOCATION));
        assertEquals("2024-06-01T09:00:00.000Z", meetingInfo(EmailAdapterHelper.MEETING_DTSTART));
        assertEquals("ann@example.com", meetingInfo(EmailAdapterHelper.MEETING_ORGANIZER_EMAIL));
        assertEquals(1, message().getFlagCalendarLoaded());
    }

    @Test
    public void headerFetchRunsFrom12OnAndEveryFetchAnswersWrongPasswordWithTheAuthStatus() {
        syncAccount("14.1", 0, 0);
        assertEquals(0, new EasMessageHeaderFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message()));

        HostAuthEntity auth = factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);
        assertEquals(4, new EasMessageHeaderFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message()));
        assertEquals(4, fetchHandler(0).performSync(message()));
        assertEquals(4, new EasMessageFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message()));
        assertEquals(4, new EasSMIMEFetchHandler(context, account, mailbox(INBOX), new EngineSyncAdapterFactory(factory),
                alarm, factory).performSync(message()));
        assertEquals(4, new EasMimeCalendarFetchHandler(context, account, mailbox(INBOX), new EngineSyncAdapterFactory(factory),
                alarm, factory).performSync(message()));
    }

    @Test
    public void eventFetchStoresTheEventAsTheServerHasItNow() {
        String serverId = stub.addItem(CALENDAR, EasServerStub.content().put("Calendar:Subject", "Review")
                .put("Calendar:StartTime", "20240601T090000Z").put("Calendar:EndTime", "20240601T100000Z")
                .put("Calendar:BusyStatus", "2"));
        syncAccount("16.1", 0, 0);
        MailboxEntity calendar = mailbox(CALENDAR);
        long calendarId = factory.getCalendarRepository().getCalendarId(EMAIL, account.getAccountManagerType(), calendar);
        EventEntity event = factory.getCalendarRepository().getEvents(calendarId).get(0);
        assertEquals(serverId, event.getSyncId());

        stub.changeItem(CALENDAR, serverId, EasServerStub.content().put("Calendar:Subject", "Review, moved").body("Agenda"));
        assertEquals(0, new EasEventFetchHandler(context, account, calendar, alarm, factory).performSync(event.getId()));
        EventEntity fetched = factory.getCalendarRepository().getEvents(calendarId).get(0);
        assertEquals("Review, moved", fetched.getTitle());
        assertEquals("Agenda", fetched.getDescription());
    }

    @Test
    public void shareCalendarFetchDownloadsTheSharingAttachment() throws Exception {
        syncAccount("14.1", 0, 0);
        MessageEntity message = message();
        assertEquals(0, new EasShareCalendarFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message));
        AttachmentEntity attachment = factory.getAttachmentRepository().getAttachmentWithMessageId(message.getId())[0];
        assertEquals(3, attachment.getUiState());
        assertEquals(SHARING, read(Uri.parse(attachment.getContentUri()).getPath()));
        assertEquals(1, message().getFlagCalendarLoaded());
    }

    @Test
    public void shareCalendarFetchReportsAFailedDownload() {
        syncAccount("14.1", 0, 0);
        HostAuthEntity auth = factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);
        MessageEntity message = message();
        assertEquals(401, new EasShareCalendarFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message));
        assertEquals(8, factory.getAttachmentRepository().getAttachmentWithMessageId(message.getId())[0].getUiState());
    }

    @Test
    public void below12TheFetchesGoBySyncAndKeepTheMailboxSyncKeyValid() throws Exception {
        syncAccount("2.5", 0, 0);
        String key = mailbox(INBOX).getSyncKey();
        stub.changeItem(INBOX, mail, meeting("Room 2").body("Fetched by Sync"));
        assertEquals(0, fetchHandler(0).performSync(message()));
        assertEquals("Fetched by Sync", message().getText());
        account.setMessageFormat(1); // HTML allowed: the fetch asks for the MIME message
        stub.changeItem(INBOX, mail, EasServerStub.content().body(2, "<b>From MIME</b>"));
        assertEquals(0, fetchHandler(1).performSync(message()));
        assertEquals("<b>From MIME</b>", message().getHtml());

        EasSMIMEFetchHandler smime = new EasSMIMEFetchHandler(context, account, mailbox(INBOX),
                new EngineSyncAdapterFactory(factory), alarm, factory);
        assertEquals(0, smime.performSync(message()));
        File file = new File(new File(factory.getFileManager().getCacheDir(), "smime"),
                account.getId() + "_" + message().getId() + ".p7m");
        assertTrue(read(file.getPath()).contains("Subject: Hello"));

        assertEquals(0, new EasMimeCalendarFetchHandler(context, account, mailbox(INBOX), new EngineSyncAdapterFactory(factory),
                alarm, factory).performSync(message()));
        assertEquals("Room 2", meetingInfo(EmailAdapterHelper.MEETING_LOCATION));

        AttachmentEntity attachment = factory.getAttachmentRepository().getAttachmentWithMessageId(message().getId())[0];
        assertEquals(0, new EasAttachmentSync(context, account, alarm, null, factory).download(attachment, false));
        assertEquals(SHARING, read(Uri.parse(attachment.getContentUri()).getPath()));

        // every fetch stored the server's new key: a mail sync from it still gets new mail
        assertNotEquals(key, mailbox(INBOX).getSyncKey());
        stub.addItem(INBOX, EasServerStub.content().put("Email:Subject", "Later").body("x"));
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, 1);
        extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 0, mailbox(INBOX).getId());
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
        assertEquals(2, factory.getMessageRepository().getMessages(mailbox(INBOX).getId()).size());
    }

    @Test
    public void below12TheFetchStoresTheCcAsCcAndTakesAConversationIndexWithoutAConversationId() {
        syncAccount("2.5", 0, 0);
        stub.changeItem(INBOX, mail, EasServerStub.content().put("Email:Cc", "cy@example.com")
                .put("Email2:ConversationIndex", "01d9a1b2c3").body("Fetched with its index"));
        assertEquals(0, fetchHandler(0).performSync(message()));
        assertEquals("cy@example.com", message().getCc());
        assertEquals(EMAIL, message().getTo());
        assertEquals("Fetched with its index", message().getText());
    }

    @Test
    public void anItemGoneFromTheServerFailsTheFetchWithoutStoringIt() {
        syncAccount("14.1", 0, 8);
        stub.deleteItem(INBOX, mail);
        assertEquals(5, new EasBodyFetchHandler(context, account, mailbox(INBOX), alarm, factory).performSync(message(), true));
        assertEquals(BODY.substring(0, 8), message().getText());

        // below 12.0 the Sync fetch answers "object not found"
        account.setProtocolVersion("2.5");
        assertEquals(14, fetchHandler(0).performSync(message()));
    }
}

package com.brivirix.hd3.api.activesync.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.model.SyncKey;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.stub.eas.EasServerStub;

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
import java.util.List;
import java.util.stream.Collectors;

/**
 * The EAS jobs (FolderSync, Sync) against the EAS server stand-in, driven from the engine's entry as the
 * mail app's sync framework calls it: RequestCommandHandler.beginProcessing, then the sync service's job.
 */
@RunWith(RobolectricTestRunner.class)
public class EasJobsTest {
    private static final String EMAIL = "me@example.com";
    private static final String INBOX = "2";
    private static final String CONTACTS = "9";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EasServerStub stub = new EasServerStub(EMAIL, "secret");
    private AccountEntity account;

    @Before
    public void setUp() throws Exception {
        stub.start();
        stub.addFolder(INBOX, null, "Inbox", 2);
        stub.addFolder("8", null, "Calendar", 8);
        stub.addFolder(CONTACTS, null, "Contacts", 9);
        stub.addFolder("7", null, "Tasks", 7);
        stub.addFolder("10", null, "Notes", 10);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    /** An EAS account and its host auth pointing at the stand-in. */
    private void createAccount() {
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(stub.getPort());
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString("secret"));
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setProtocolVersion("14.1");
        account.setDeviceId("device1");
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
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

    private void sync(MailboxEntity... mailboxes) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, mailboxes.length);
        for (int i = 0; i < mailboxes.length; i++) {
            extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + i, mailboxes[i].getId());
        }
        request(extras, MailboxEntity.getKindMailbox(mailboxes[0].getType()));
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private String addMail(String folder, String subject) {
        return stub.addItem(folder, EasServerStub.content().put("Email:Subject", subject)
                .put("Email:From", "ann@example.com").put("Email:To", EMAIL)
                .put("Email:DateReceived", "2024-05-01T10:00:00.000Z").put("Email:Read", "0").body("text"));
    }

    private List<String> subjects(MailboxEntity mailbox) {
        return factory.getMessageRepository().getMessages(mailbox.getId()).stream()
                .map(MessageEntity::getSubject).sorted().collect(Collectors.toList());
    }

    @Test
    public void folderSyncCreatesUpdatesAndDeletesFoldersAndTheFirstSyncStoresTheInbox() throws Exception {
        addMail(INBOX, "Hello");
        createAccount();
        folderSync();

        int[][] expected = {{2, MailboxEntity.TYPE_INBOX}, {8, MailboxEntity.TYPE_CALENDAR},
                {9, MailboxEntity.TYPE_CONTACTS}, {7, MailboxEntity.TYPE_TASKS}, {10, MailboxEntity.TYPE_NOTES}};
        for (int[] e : expected) {
            assertEquals(e[1], mailbox(String.valueOf(e[0])).getType());
        }
        String key = account.getSyncKey();
        assertFalse(SyncKey.isInitialSyncKey(key));
        assertEquals(List.of("Hello"), subjects(mailbox(INBOX)));

        // the next folder sync, from the kept key, gets only the changes
        stub.addFolder("20", INBOX, "Projects", 12);
        stub.changeFolder("7", null, "To do");
        stub.deleteFolder("10");
        folderSync();
        assertNotEquals(key, account.getSyncKey());
        assertEquals(MailboxEntity.TYPE_MAIL, mailbox("20").getType());
        assertEquals("To do", mailbox("7").getDisplayName());
        assertNull(mailbox("10"));
        assertEquals(5, factory.getMailboxRepository().getMailboxes(account.getId()).stream()
                .filter(m -> m.getServerId() != null).count());
    }

    @Test
    public void mailSyncStoresMailsThenAppliesServerChangesAndDeletes() throws Exception {
        stub.addFolder("20", null, "Projects", 12);
        createAccount();
        folderSync();
        String first = addMail("20", "m0");
        for (int i = 1; i < 12; i++) { // more than one window: MoreAvailable pages
            addMail("20", "m" + i);
        }
        MailboxEntity projects = mailbox("20");
        sync(projects);
        MessageRepository messages = factory.getMessageRepository();
        assertEquals(12, subjects(projects).size());
        assertFalse(messages.getMessageByMailboxAndServerId(projects, first).getFlagRead());

        List<EasServerStub.Item> items = stub.items("20");
        stub.changeItem("20", first, EasServerStub.content().put("Email:Read", "1"));
        stub.deleteItem("20", items.get(1).serverId());
        sync(projects);
        assertTrue(messages.getMessageByMailboxAndServerId(projects, first).getFlagRead());
        assertNull(messages.getMessageByMailboxAndServerId(projects, items.get(1).serverId()));
        assertEquals(11, subjects(projects).size());
    }

    @Test
    public void localChangesGoUpToTheServer() throws Exception {
        String mail = addMail(INBOX, "Hello");
        createAccount();
        folderSync();
        MailboxEntity inbox = mailbox(INBOX);
        MailboxEntity contacts = mailbox(CONTACTS);

        MessageEntity message = factory.getMessageRepository().getMessageByMailboxAndServerId(inbox, mail);
        message.setFlagRead(true);
        MessageStateChangeEntity read = new MessageStateChangeEntity();
        read.setMessageId(message.getId());
        read.setServerId(mail);
        read.setNewFlagRead(1);
        factory.getMessageStateChangeRepository().save(read);
        ContactsRepository repository = factory.getContactsRepository();
        ContactEntity contact = repository.createEmptyContact();
        contact.setMailboxKey(contacts.getId());
        contact.getName().setFirstName("Dee");
        repository.save(contact);
        sync(inbox, contacts);

        assertEquals("1", stub.items(INBOX).get(0).value("Email:Read"));
        List<EasServerStub.Item> added = stub.items(CONTACTS);
        assertEquals(1, added.size());
        assertEquals("Dee", added.get(0).value("Contacts:FirstName"));
        // the contact now carries the server id the server gave it
        assertTrue(repository.isExistServerId(added.get(0).serverId(), contacts));
    }

    @Test
    public void aMessageStarredByTheAppGoesUpAsAFlagChange() throws Exception {
        String mail = addMail(INBOX, "Hello");
        createAccount();
        folderSync();
        MessageStateChangeEntity star = new MessageStateChangeEntity();
        star.setMessageId(factory.getMessageRepository().getMessageByMailboxAndServerId(mailbox(INBOX), mail).getId());
        star.setServerId(mail);
        star.setOldFlagFavorite(0);
        star.setNewFlagFavorite(1);
        factory.getMessageStateChangeRepository().save(star);
        sync(mailbox(INBOX));

        assertTrue(stub.items(INBOX).get(0).fields().get("Email:Flag").toString()
                .contains("<Email:Status>2</Email:Status>"));
    }

    @Test
    public void on16ALocalDraftIsUploadedOnceAndTakesTheServersIdsAndFileReference() throws Exception {
        stub.addFolder("3", null, "Drafts", 3);
        createAccount();
        account.setProtocolVersion("16.1");
        folderSync();
        MailboxEntity drafts = mailbox("3");
        MessageRepository messages = factory.getMessageRepository();
        MessageEntity draft = messages.createEmptyMessage();
        draft.setAccountKey(account.getId());
        draft.setMailboxKey(drafts.getId());
        draft.setSubject("Plan");
        draft.setTo("bob@example.com");
        draft.setText("the plan");
        messages.save(draft);
        File file = File.createTempFile("plan", ".txt");
        Files.write(file.toPath(), "steps".getBytes(StandardCharsets.UTF_8));
        AttachmentEntity attachment = factory.getAttachmentRepository().createEmptyAttachment();
        attachment.setMessageKey(draft.getId());
        attachment.setFileName("plan.txt");
        attachment.setMimeType("text/plain");
        attachment.setSize(file.length());
        attachment.setContentUri(Uri.fromFile(file).toString());
        factory.getAttachmentRepository().insertAttachment(attachment);
        addMail(INBOX, "Later");
        sync(drafts, mailbox(INBOX)); // the inbox after it in the same job
        sync(drafts);

        List<EasServerStub.Item> onServer = stub.items("3");
        assertEquals(1, onServer.size());
        assertEquals(onServer.get(0).serverId(), messages.getMessage(draft.getId()).getServerId());
        assertNotNull(messages.getMessage(draft.getId()).getConversationId());
        String fileReference = factory.getAttachmentRepository().getAttachment(attachment.getId()).getLocation();
        assertTrue(onServer.get(0).fields().get("AirSyncBase:Attachments").toString().contains(fileReference));
        assertEquals(List.of("Later"), subjects(mailbox(INBOX)));
    }

    /** A 16.1 account with a Drafts folder, and a draft saved there (not yet on the server). */
    private MessageEntity localDraftOn16(String subject) throws Exception {
        stub.addFolder("3", null, "Drafts", 3);
        createAccount();
        account.setProtocolVersion("16.1");
        folderSync();
        MessageEntity draft = factory.getMessageRepository().createEmptyMessage();
        draft.setAccountKey(account.getId());
        draft.setMailboxKey(mailbox("3").getId());
        draft.setSubject(subject);
        draft.setTo("bob@example.com");
        draft.setText("the plan");
        factory.getMessageRepository().save(draft);
        return draft;
    }

    private AttachmentEntity attach(MessageEntity draft, File file) {
        AttachmentEntity attachment = factory.getAttachmentRepository().createEmptyAttachment();
        attachment.setMessageKey(draft.getId());
        attachment.setFileName(file.getName());
        attachment.setMimeType("text/plain");
        attachment.setSize(file.length());
        attachment.setContentUri(Uri.fromFile(file).toString());
        return attachment;
    }

    @Test
    public void on16ADraftRenamedHereGoesUpWithItsNewSubject() throws Exception {
        MessageEntity draft = localDraftOn16("Plan");
        sync(mailbox("3"));
        MessageEntity stored = factory.getMessageRepository().getMessage(draft.getId());
        stored.setSubject("Plan v2");
        MessageStateChangeEntity change = new MessageStateChangeEntity();
        change.setMessageId(draft.getId());
        change.setServerId(stored.getServerId());
        change.setDraftChangeFlags(MessageStateChangeEntity.DRAFT_CHANGED_CONTENT);
        factory.getMessageStateChangeRepository().save(change);
        sync(mailbox("3"));
        assertEquals("Plan v2", stub.items("3").get(0).value("Email:Subject"));
    }

    @Test
    public void on16ADraftWhoseMimeCannotBeWrittenWholeIsNotUploadedCut() throws Exception {
        MessageEntity draft = localDraftOn16("Plan");
        AttachmentEntity forwarded = attach(draft, new File(context.getCacheDir(), "gone.txt"));
        forwarded.setLocation("ref-of-the-original"); // on the server already: not sent as an attachment
        factory.getAttachmentRepository().insertAttachment(forwarded);
        sync(mailbox("3"));
        assertTrue(stub.items("3").isEmpty());
        assertNull(factory.getMessageRepository().getMessage(draft.getId()).getServerId());
    }

    @Test
    public void on16AnUploadedAttachmentWhoseCachedFileIsGoneIsNotMarkedSaved() throws Exception {
        MessageEntity draft = localDraftOn16("Plan");
        File file = File.createTempFile("plan", ".txt");
        Files.write(file.toPath(), "steps".getBytes(StandardCharsets.UTF_8));
        AttachmentEntity attachment = attach(draft, file);
        attachment.setCachedFileUri(Uri.fromFile(new File(context.getCacheDir(), "gone.txt")).toString());
        factory.getAttachmentRepository().insertAttachment(attachment);
        sync(mailbox("3"));
        AttachmentEntity stored = factory.getAttachmentRepository().getAttachment(attachment.getId());
        assertNotNull(stored.getLocation());
        assertEquals(0, stored.getUiState());
    }

    @Test
    public void invalidSyncKeyStartsTheFolderOver() throws Exception {
        addMail(INBOX, "a");
        addMail(INBOX, "b");
        createAccount();
        folderSync();
        MailboxEntity inbox = mailbox(INBOX);
        String key = inbox.getSyncKey();
        assertEquals(List.of("a", "b"), subjects(inbox));

        stub.forgetSyncState(INBOX);
        addMail(INBOX, "c");
        sync(inbox);
        assertEquals(List.of("a", "b", "c"), subjects(inbox));
        assertNotEquals(key, mailbox(INBOX).getSyncKey());
        assertFalse(SyncKey.isInitialSyncKey(mailbox(INBOX).getSyncKey()));
    }

    @Test
    public void wrongPasswordRaisesTheAuthenticationErrorNotification() throws Exception {
        createAccount();
        folderSync();
        HostAuthEntity auth = factory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);

        sync(mailbox(INBOX));
        assertNotNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("AuthError_" + account.getId(), 0));
    }
}

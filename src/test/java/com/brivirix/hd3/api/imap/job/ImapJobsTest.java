package com.brivirix.hd3.api.imap.job;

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

import com.brivirix.hd3.api.imap.protocol.ImapRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.model.SyncKey;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The IMAP jobs (folder LIST, folder sync) against GreenMail on loopback, driven from the engine's entry as
 * the mail app's sync framework calls it: RequestCommandHandler.beginProcessing, then the sync service's job.
 * The server side is changed through a second Jakarta Mail connection, as another mail client would.
 */
@RunWith(RobolectricTestRunner.class)
public class ImapJobsTest {
    private static final String EMAIL = "me@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final GreenMail server = new GreenMail(
            new ServerSetup(0, InetAddress.getLoopbackAddress().getHostAddress(), ServerSetup.PROTOCOL_IMAP));
    private HostAuthEntity auth;
    private AccountEntity account;
    private Store client;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.setUser(EMAIL, EMAIL, "secret");
        auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(server.getImap().getPort());
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString("secret"));
        factory.getHostAuthRepository().save(auth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_IMAP);
        account.setHostAuthKeyRecv(auth.getId());
        factory.getAccountRepository().save(account);
        client = ImapRequest.connect(auth);
        client.getFolder("Work").create(Folder.HOLDS_MESSAGES);
    }

    @After
    public void tearDown() {
        ImapRequest.close(client);
        server.stop();
    }

    private void request(Bundle extras, int kind) {
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, kind);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    private void folderSync() {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        request(extras, MailboxEntity.KIND_EMAIL);
    }

    private void sync(MailboxEntity mailbox) {
        Bundle extras = new Bundle();
        extras.putInt(MailboxEntity.SYNC_EXTRA_MAILBOX_COUNT, 1);
        extras.putLong(MailboxEntity.SYNC_EXTRA_MAILBOX_ID + 0, mailbox.getId());
        request(extras, MailboxEntity.KIND_EMAIL);
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private List<MessageEntity> messages(MailboxEntity mailbox) {
        return factory.getMessageRepository().getMessages(mailbox.getId());
    }

    private List<String> subjects(MailboxEntity mailbox) {
        return messages(mailbox).stream().map(MessageEntity::getSubject).sorted().collect(Collectors.toList());
    }

    private MessageEntity message(MailboxEntity mailbox, String subject) {
        return messages(mailbox).stream().filter(m -> subject.equals(m.getSubject())).findFirst().orElse(null);
    }

    private static MimeMessage mail(String subject) throws Exception {
        MimeMessage mail = new MimeMessage((Session) null);
        mail.setFrom("Ann <ann@example.com>");
        mail.setRecipients(Message.RecipientType.TO, EMAIL);
        mail.setSubject(subject);
        mail.setText("text of " + subject);
        return mail;
    }

    private void append(String folder, MimeMessage... mails) throws Exception {
        client.getFolder(folder).appendMessages(mails);
    }

    /** Opens the server's folder read-write, as another client; the caller closes it. */
    private Folder open(String name) throws Exception {
        Folder folder = client.getFolder(name);
        folder.open(Folder.READ_WRITE);
        return folder;
    }

    @Test
    public void folderSyncStoresTheFoldersByKindAndDropsTheOnesGone() throws Exception {
        for (String name : List.of("Drafts", "Sent", "Trash", "Junk")) {
            client.getFolder(name).create(Folder.HOLDS_MESSAGES);
        }
        append("INBOX", mail("Hello"));
        folderSync();

        assertEquals(MailboxEntity.TYPE_INBOX, mailbox("INBOX").getType());
        assertEquals(MailboxEntity.TYPE_DRAFTS, mailbox("Drafts").getType());
        assertEquals(MailboxEntity.TYPE_SENT, mailbox("Sent").getType());
        assertEquals(MailboxEntity.TYPE_TRASH, mailbox("Trash").getType());
        assertEquals(MailboxEntity.TYPE_JUNK, mailbox("Junk").getType());
        assertEquals(MailboxEntity.TYPE_MAIL, mailbox("Work").getType());
        assertFalse(SyncKey.isInitialSyncKey(account.getSyncKey()));
        // the first sync after the folder sync took the inbox
        assertEquals(List.of("Hello"), subjects(mailbox("INBOX")));

        client.getFolder("Work").delete(false);
        folderSync();
        assertNull(mailbox("Work"));
        assertNotNull(mailbox("Junk"));
    }

    @Test
    public void mailSyncStoresTheMailsThenTheServersFlagChangesAndDeletes() throws Exception {
        folderSync();
        for (int i = 0; i < 11; i++) { // with the rich one, more than one window of 10
            append("Work", mail("m" + i));
        }
        MimeMessage rich = mail("rich");
        MimeBodyPart html = new MimeBodyPart();
        html.setText("<p>Hi</p>", "UTF-8", "html");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("data");
        file.setFileName("notes.txt");
        rich.setContent(new MimeMultipart(html, file));
        rich.saveChanges();
        append("Work", rich);
        MailboxEntity work = mailbox("Work");
        sync(work);

        assertEquals(12, messages(work).size());
        MessageEntity stored = message(work, "rich");
        assertEquals("<p>Hi</p>", stored.getHtml());
        assertEquals("ann@example.com", stored.getFromAddress());
        assertEquals("notes.txt", stored.getAttachments().get(0).getFileName());
        MessageEntity first = message(work, "m0");
        assertFalse(first.getFlagRead());
        String key = mailbox("Work").getSyncKey();

        Folder folder = open("Work");
        Message m0 = ((UIDFolder) folder).getMessageByUID(Long.parseLong(first.getServerId()));
        m0.setFlags(new Flags(Flags.Flag.SEEN), true);
        m0.setFlag(Flags.Flag.FLAGGED, true);
        ((UIDFolder) folder).getMessageByUID(Long.parseLong(message(work, "m1").getServerId()))
                .setFlag(Flags.Flag.DELETED, true);
        folder.close(true);
        append("Work", mail("new"));
        sync(work);

        first = message(work, "m0");
        assertTrue(first.getFlagRead());
        assertNotEquals(0, first.getFlagFavorite());
        assertNull(message(work, "m1"));
        assertNotNull(message(work, "new"));
        assertEquals(12, messages(work).size());
        assertNotEquals(key, mailbox("Work").getSyncKey());
    }

    @Test
    public void localReadFlagAndDeleteGoUpToTheServer() throws Exception {
        folderSync();
        append("Work", mail("a"), mail("b"));
        MailboxEntity work = mailbox("Work");
        sync(work);

        MessageEntity a = message(work, "a");
        a.setFlagRead(true);
        MessageStateChangeEntity read = new MessageStateChangeEntity();
        read.setMessageId(a.getId());
        read.setServerId(a.getServerId());
        read.setNewFlagRead(1);
        factory.getMessageStateChangeRepository().save(read);
        factory.getMessageRepository().delete(message(work, "b").getId());
        sync(work);

        Folder folder = open("Work");
        Message[] left = folder.getMessages();
        assertEquals(1, left.length);
        assertEquals("a", left[0].getSubject());
        assertTrue(left[0].isSet(Flags.Flag.SEEN));
        folder.close(false);
        assertEquals(List.of("a"), subjects(work));
    }

    @Test
    public void aLocalDraftIsAppendedAndTakesItsUid() throws Exception {
        client.getFolder("Drafts").create(Folder.HOLDS_MESSAGES);
        folderSync();
        MailboxEntity drafts = mailbox("Drafts");
        MessageEntity draft = factory.getMessageRepository().createEmptyMessage();
        draft.setAccountKey(account.getId());
        draft.setMailboxKey(drafts.getId());
        draft.setSubject("Plan");
        draft.setTo("bob@example.com");
        draft.setText("the plan");
        factory.getMessageRepository().save(draft);
        sync(drafts);

        Folder folder = open("Drafts");
        Message[] onServer = folder.getMessages();
        assertEquals(1, onServer.length);
        assertEquals("Plan", onServer[0].getSubject());
        assertTrue(onServer[0].isSet(Flags.Flag.DRAFT));
        assertEquals(String.valueOf(((UIDFolder) folder).getUID(onServer[0])),
                factory.getMessageRepository().getMessage(draft.getId()).getServerId());
        folder.close(false);
        assertEquals(1, messages(drafts).size()); // not fetched again as the server's own
    }

    @Test
    public void aChangedUidValidityStartsTheFolderOver() throws Exception {
        folderSync();
        append("Work", mail("a"), mail("b"));
        MailboxEntity work = mailbox("Work");
        sync(work);

        // the folder made again: UIDs restart at 1 under a new UIDVALIDITY (GreenMail's is in seconds)
        client.getFolder("Work").delete(false);
        Thread.sleep(1100);
        client.getFolder("Work").create(Folder.HOLDS_MESSAGES);
        append("Work", mail("c"));
        sync(work);
        assertEquals(List.of("c"), subjects(work));
    }

    @Test
    public void wrongPasswordRegistersTheAuthenticationError() throws Exception {
        folderSync();
        auth.setPassword(new SecretString("changed"));
        factory.getHostAuthRepository().save(auth);

        sync(mailbox("INBOX"));
        assertNotNull(Shadows.shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("AuthError_" + account.getId(), 0));
    }
}

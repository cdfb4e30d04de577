package com.brivirix.hd3.api.imap.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.imap.protocol.ImapRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import org.eclipse.angus.mail.imap.AppendUID;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;

import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Sync of one IMAP folder: new and changed messages down, local flag changes and deletions up.
 * The sync key is "UIDVALIDITY:lowest UID:highest UID" of the messages synced; each pass takes the
 * messages above that range first, then those below it, newest first, up to the window.
 */
public class JobImapSync extends AbstractSyncJob {
    private static final String TAG = "ImapJobSync";
    private static final String AS = AirSync.NAMESPACE;
    private static final String EMAIL = Email.NAMESPACE;
    private static final String ASB = AirSyncBase.NAMESPACE;

    public JobImapSync(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                       BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        super(context, notifier, domainFactory, adapter, mailbox, config);
    }

    /**
     * Sends the adapter's local changes (STORE, \Deleted + EXPUNGE, APPEND) and hands the server's
     * changes to it as one Sync response; a network failure is returned as 131093, other failures
     * are thrown with their status (401 = login refused).
     */
    @Override
    public int run(AccountEntity account) throws JobCommonException {
        final AbstractJobSyncAdapter adapter = (AbstractJobSyncAdapter) mAdapter;
        mMoreAvailable = false;
        mLooping = false;
        mErrorDetails = null;
        Store store = null;
        try {
            store = ImapRequest.connect(mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(account));
            final IMAPFolder folder = (IMAPFolder) store.getFolder(mMailbox.getServerId());
            folder.open(Folder.READ_WRITE);
            try {
                exchange(account, adapter, (IMAPStore) store, folder);
            } finally {
                folder.close(false);
            }
            return 0;
        } catch (MessagingException e) {
            LogTimber.tag(TAG, account.getId()).w("Sync of %s failed: %s", mMailbox.getServerId(), e.getMessage());
            mErrorDetails = e.getMessage();
            final JobCommonException failure = ImapRequest.failure(e);
            if (failure.getStatusCode() == ImapRequest.STATUS_NETWORK_FAILED) {
                return failure.getStatusCode();
            }
            throw failure;
        } catch (IOException | RuntimeException e) {
            mErrorDetails = e.getMessage();
            throw new JobCommonException(ImapRequest.STATUS_GENERAL_FAILURE, e);
        } finally {
            ImapRequest.close(store);
        }
    }

    private void exchange(AccountEntity account, AbstractJobSyncAdapter adapter, IMAPStore store, IMAPFolder folder)
            throws MessagingException, IOException {
        final long validity = folder.getUIDValidity();
        long[] key = parseKey(adapter.getSyncKey());
        adapter.onCommandPrepare();
        final List<Element> commands = new ArrayList<>();
        final List<Element> responses = new ArrayList<>();
        final Set<Long> appended = new HashSet<>();
        if (key != null && key[0] != validity) {
            // the server renumbered the folder: start it over; the local changes name the old UIDs
            LogTimber.tag(TAG, account.getId()).w("UIDVALIDITY of %s changed: %d -> %d", mMailbox.getServerId(), key[0], validity);
            adapter.wipeAndInitSyncKey();
            mDomainFactory.getMailboxRepository().updateSyncKey(mMailbox, "0", false);
            key = null;
        } else {
            upSync(account, adapter, store, folder, responses, appended);
        }
        String newKey = adapter.getSyncKey();
        if (!mConfig.isUpSyncOnly()) {
            newKey = downSync(folder, validity, key, appended, commands);
        }

        final AirSync.CollectionElement collection = new AirSync.CollectionElement();
        collection.addString(AS, "SyncKey", newKey);
        collection.addString(AS, "CollectionId", mMailbox.getServerId());
        collection.addString(AS, "Status", "1");
        if (mMoreAvailable) {
            collection.addChild(Element.create(AS, "MoreAvailable", false));
        }
        if (!commands.isEmpty()) {
            commands.forEach(collection.addChild(new AirSync.CommandsElement())::addChild);
        }
        if (!responses.isEmpty()) {
            responses.forEach(collection.addChild(new AirSync.ResponsesElement())::addChild);
        }
        final AirSync.SyncElement sync = new AirSync.SyncElement();
        sync.addChild(new AirSync.CollectionsElement()).addChild(collection);

        mMoreAvailable = adapter.parse(mMailbox.getServerId(), sync);
        mLooping = adapter.isLooping();
        adapter.cleanup(false, mMoreAvailable, true);
        adapter.onCommandExecuted();
    }

    /**
     * The adapter's changes as STORE, its deletes as \Deleted + EXPUNGE, its adds (drafts) as APPEND;
     * the UIDs the drafts took go into {@code appended}.
     */
    private void upSync(AccountEntity account, AbstractJobSyncAdapter adapter, IMAPStore store, IMAPFolder folder,
                        List<Element> responses, Set<Long> appended) throws MessagingException, IOException {
        final List<AddElement> adds = new ArrayList<>(orEmpty(adapter.getAddItemList()));
        final List<ChangeElement> changes = orEmpty(adapter.getChangeItemList());
        final List<DeleteElement> deletes = new ArrayList<>(orEmpty(adapter.getDeleteItemList()));
        for (DeleteAndAddItem item : orEmpty(adapter.getDeleteAndAddItemList())) {
            deletes.add(item.getDeleteItem());
            adds.add(item.getAddItem());
        }
        for (ChangeElement change : changes) {
            final Message message = message(folder, change.mServerId);
            if (message == null) {
                final ContainerElement response = (ContainerElement) Element.create(AS, "Change", true);
                response.addString(AS, "ServerId", change.mServerId == null ? null : change.mServerId.value());
                response.addString(AS, "Status", "8"); // object not found
                responses.add(response);
                continue;
            }
            final ApplicationDataElement data = change.mApplicationData;
            if (data != null && data.mEmail != null && data.mEmail.mRead != null) {
                message.setFlag(Flags.Flag.SEEN, data.mEmail.mRead.booleanValue());
            }
            if (data != null && data.mEmail != null && data.mEmail.mFlag != null) {
                final StringElement status = data.mEmail.mFlag.mStatus;
                message.setFlag(Flags.Flag.FLAGGED, status != null && status.intValue() != 0);
            }
        }
        final List<Message> deleted = new ArrayList<>();
        for (DeleteElement delete : deletes) {
            final Message message = message(folder, delete.mServerId);
            if (message != null) {
                message.setFlag(Flags.Flag.DELETED, true);
                deleted.add(message);
            }
        }
        if (!deleted.isEmpty()) {
            if (store.hasCapability("UIDPLUS")) {
                folder.expunge(deleted.toArray(new Message[0]));
            } else {
                folder.expunge();
            }
        }
        for (AddElement add : adds) {
            final AppendUID[] uids = folder.appendUIDMessages(new Message[]{draft(account, add.mApplicationData)});
            final ContainerElement response = (ContainerElement) Element.create(AS, "Add", true);
            response.addString(AS, "ClientId", add.mClientId == null ? null : add.mClientId.value());
            if (uids != null && uids[0] != null) {
                response.addString(AS, "ServerId", String.valueOf(uids[0].uid));
                appended.add(uids[0].uid);
            }
            response.addString(AS, "Status", uids != null && uids[0] != null ? "1" : "5");
            response.addChild(Element.create(AS, "ApplicationData", true)); // the draft response reads it, as 16.0 sends it
            responses.add(response);
        }
        LogTimber.tag(TAG, account.getId()).i("Up to %s: %d changes, %d deletes, %d adds",
                mMailbox.getServerId(), changes.size(), deleted.size(), adds.size());
    }

    /**
     * Compares the server's UIDs and FLAGS with the stored messages of the synced range (Changes and
     * Deletes), then adds the messages above and below it up to the window (the drafts just appended
     * are already here); returns the new key.
     */
    private String downSync(IMAPFolder folder, long validity, long[] key, Set<Long> appended, List<Element> commands)
            throws MessagingException, IOException {
        final Message[] all = folder.getMessages();
        final FetchProfile flags = new FetchProfile();
        flags.add(UIDFolder.FetchProfileItem.UID);
        flags.add(FetchProfile.Item.FLAGS);
        folder.fetch(all, flags);
        final TreeMap<Long, Message> server = new TreeMap<>();
        for (Message message : all) {
            server.put(folder.getUID(message), message);
        }
        // a first sync holds the empty range just above the newest message
        long high = key != null ? key[2] : server.isEmpty() ? 0 : server.lastKey();
        long low = key != null ? key[1] : high + 1;

        for (MessageEntity stored : mDomainFactory.getMessageRepository().getMessages(mMailbox.getId())) {
            final long uid = uid(stored.getServerId());
            if (uid < low || uid > high) {
                continue;
            }
            final Message message = server.get(uid);
            if (message == null) {
                final ContainerElement delete = (ContainerElement) Element.create(AS, "Delete", true);
                delete.addString(AS, "ServerId", stored.getServerId());
                commands.add(delete);
            } else if (message.isSet(Flags.Flag.SEEN) != stored.getFlagRead()
                    || message.isSet(Flags.Flag.FLAGGED) != (stored.getFlagFavorite() != 0)) {
                final ContainerElement change = (ContainerElement) Element.create(AS, "Change", true);
                change.addString(AS, "ServerId", stored.getServerId());
                final ContainerElement data = change.addChild((ContainerElement) Element.create(AS, "ApplicationData", true));
                data.addString(EMAIL, "Read", message.isSet(Flags.Flag.SEEN) ? "1" : "0");
                data.addChild(flag(message.isSet(Flags.Flag.FLAGGED)));
                commands.add(change);
            }
        }

        final List<Long> taken = new ArrayList<>();
        for (Long uid : server.tailMap(high, false).keySet()) {
            if (taken.size() >= mConfig.getWindowSize()) {
                break;
            }
            if (!appended.contains(uid)) {
                taken.add(uid);
            }
            high = uid;
        }
        for (Long uid : server.headMap(low, false).descendingKeySet()) {
            if (taken.size() >= mConfig.getWindowSize()) {
                break;
            }
            if (!appended.contains(uid)) {
                taken.add(uid);
            }
            low = uid;
        }
        final Message[] messages = new Message[taken.size()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = server.get(taken.get(i));
        }
        final FetchProfile envelope = new FetchProfile();
        envelope.add(FetchProfile.Item.ENVELOPE);
        envelope.add(FetchProfile.Item.CONTENT_INFO);
        folder.fetch(messages, envelope);
        for (int i = 0; i < messages.length; i++) {
            commands.add(add(taken.get(i), messages[i]));
        }
        mMoreAvailable = !server.tailMap(high, false).isEmpty() || !server.headMap(low, false).isEmpty();
        return validity + ":" + low + ":" + high;
    }

    /** The server's message as an Add: addresses, subject, date, read/flag, body and attachment metadata. */
    private ContainerElement add(long uid, Message message) throws MessagingException, IOException {
        final ContainerElement add = (ContainerElement) Element.create(AS, "Add", true);
        add.addString(AS, "ServerId", String.valueOf(uid));
        final ContainerElement data = add.addChild((ContainerElement) Element.create(AS, "ApplicationData", true));
        data.addString(EMAIL, "From", addresses(message.getFrom()));
        data.addString(EMAIL, "To", addresses(message.getRecipients(Message.RecipientType.TO)));
        data.addString(EMAIL, "Cc", addresses(message.getRecipients(Message.RecipientType.CC)));
        data.addString(EMAIL, "Subject", message.getSubject());
        final Date date = message.getReceivedDate() != null ? message.getReceivedDate() : message.getSentDate();
        if (date != null) {
            data.addString(EMAIL, "DateReceived", DateTimeUtils.parseMillisToTasksDate(date.getTime(), false));
        }
        data.addString(EMAIL, "Read", message.isSet(Flags.Flag.SEEN) ? "1" : "0");
        if (message.isSet(Flags.Flag.FLAGGED)) {
            data.addChild(flag(true));
        }
        final String[] body = new String[2];
        final ContainerElement attachments = (ContainerElement) Element.create(ASB, "Attachments", true);
        walk(message, "", uid, body, attachments);
        if (body[1] != null) {
            final ContainerElement element = data.addChild((ContainerElement) Element.create(ASB, "Body", true));
            element.addString(ASB, "Type", body[0]);
            element.addString(ASB, "EstimatedDataSize", String.valueOf(body[1].getBytes(StandardCharsets.UTF_8).length));
            element.addString(ASB, "Data", body[1]);
        }
        if (!attachments.children().isEmpty()) {
            data.addChild(attachments);
        }
        return add;
    }

    /**
     * Walks the MIME tree: the first text/html part (else the first text/plain part) is the body
     * ({@code body} = {type, text}: 2 HTML, 1 text); parts with a file name are attachments, referred
     * to as "uid/section".
     */
    private static void walk(Part part, String section, long uid, String[] body, ContainerElement attachments)
            throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                walk(multipart.getBodyPart(i), (section.isEmpty() ? "" : section + ".") + (i + 1), uid, body, attachments);
            }
            return;
        }
        final String fileName = part.getFileName();
        if (fileName != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
            final ContainerElement attachment = attachments.addChild((ContainerElement) Element.create(ASB, "Attachment", true));
            attachment.addString(ASB, "DisplayName", fileName != null ? fileName : "attachment");
            attachment.addString(ASB, "FileReference", uid + "/" + (section.isEmpty() ? "1" : section));
            attachment.addString(ASB, "Method", "1");
            attachment.addString(ASB, "EstimatedDataSize", String.valueOf(Math.max(0, part.getSize())));
            final String[] contentId = part.getHeader("Content-ID");
            attachment.addString(ASB, "ContentId", contentId == null ? null : contentId[0]);
            attachment.addString(ASB, "IsInline", Part.INLINE.equalsIgnoreCase(part.getDisposition()) ? "1" : "0");
        } else if (part.isMimeType("text/html") && !"2".equals(body[0])) {
            body[0] = "2";
            body[1] = String.valueOf(part.getContent());
        } else if (part.isMimeType("text/plain") && body[1] == null) {
            body[0] = "1";
            body[1] = String.valueOf(part.getContent());
        }
    }

    /**
     * A draft Add of the adapter as the message to APPEND, marked \Draft and \Seen: its MIME body
     * (type 4; the text, or the file it names when marked NxDataType), else one built from its fields.
     */
    private MimeMessage draft(AccountEntity account, ApplicationDataElement data) throws MessagingException, IOException {
        final StringElement body = data == null || data.mBody == null ? null : data.mBody.mData;
        final String type = data == null || data.mBody == null || data.mBody.mType == null ? null : data.mBody.mType.value();
        final MimeMessage draft;
        if (body != null && body.value() != null && "4".equals(type)) {
            try (InputStream in = body.getAttribute("NxDataType") != null ? new FileInputStream(body.value())
                    : new ByteArrayInputStream(body.value().getBytes(StandardCharsets.UTF_8))) {
                draft = new MimeMessage(null, in);
            }
        } else {
            draft = new MimeMessage((Session) null);
            draft.setFrom(new InternetAddress(account.getEmailAddress()));
            final ApplicationDataElement.EmailProperties email = data == null ? null : data.mEmail;
            if (email != null) {
                setRecipients(draft, Message.RecipientType.TO, email.mTo);
                setRecipients(draft, Message.RecipientType.CC, email.mCc);
                setRecipients(draft, Message.RecipientType.BCC, email.mBcc);
                draft.setSubject(email.mSubject == null ? null : email.mSubject.value(), "UTF-8");
            }
            draft.setText(body == null || body.value() == null ? "" : body.value(), "UTF-8", "2".equals(type) ? "html" : "plain");
            draft.setSentDate(new Date());
        }
        draft.setFlag(Flags.Flag.DRAFT, true);
        draft.setFlag(Flags.Flag.SEEN, true);
        return draft;
    }

    private static void setRecipients(MimeMessage message, Message.RecipientType type, StringElement value)
            throws MessagingException {
        if (value != null && !TextUtils.isEmpty(value.value())) {
            message.setRecipients(type, InternetAddress.parse(value.value(), false));
        }
    }

    /** Email:Flag of a flagged (status 2, active) or unflagged (empty: cleared) message. */
    private static Element flag(boolean flagged) {
        final Email.FlagElement flag = Email.FlagElement.createInstance();
        if (flagged) {
            flag.addString(EMAIL, "Status", "2");
            flag.addString(EMAIL, "FlagType", "Follow up");
        }
        return flag;
    }

    private static String addresses(jakarta.mail.Address[] addresses) {
        return addresses == null || addresses.length == 0 ? null : InternetAddress.toUnicodeString(addresses);
    }

    /** The message of a stored server id (its UID), or null when the server no longer has it. */
    private static Message message(IMAPFolder folder, StringElement serverId) throws MessagingException {
        final long uid = uid(serverId == null ? null : serverId.value());
        return uid < 0 ? null : folder.getMessageByUID(uid);
    }

    private static long uid(String serverId) {
        try {
            return serverId == null ? -1 : Long.parseLong(serverId);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** {validity, low, high} of a key "validity:low:high"; null for no key or another form. */
    private static long[] parseKey(String key) {
        final String[] parts = key == null ? new String[0] : key.split(":");
        if (parts.length != 3) {
            return null;
        }
        try {
            return new long[]{Long.parseLong(parts[0]), Long.parseLong(parts[1]), Long.parseLong(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }
}

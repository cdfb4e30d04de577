package com.brivirix.hd3.domain.repository;

import android.telephony.SmsManager;
import android.text.TextUtils;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.BodyEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.EmailChangeData;
import com.brivirix.hd3.domain.model.EmailStateChangeData;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.model.FetchEmailItem;
import com.brivirix.hd3.domain.model.GmailAllMailId;
import com.brivirix.hd3.domain.model.MessageFlags;
import com.brivirix.hd3.domain.model.MessageType;
import com.brivirix.hd3.domain.model.ServerEmailChange;
import com.brivirix.hd3.domain.model.UpdateDraftInfo;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

/**
 * Messages keyed by id, with their bodies, what the entity has no field for (per-message extras) and the
 * messages deleted here whose deletion is still to be sent. The entity handed out is the stored one.
 */
public class MessageRepository {
    private static final int FLAG_SMS = 0x10000000;
    private static final int FLAG2_MOVED = 0x4;
    private static final int SNIPPET_LENGTH = 200;

    /** Stored values the entity has no field for. */
    private static final class Extra {
        long lastReplyTime;
        long historyId;
        String snippet;
        String threadTopic;
        String conversationIndex;
        String displayName;
        String searchText;
        boolean calendarSharingInvitation;
    }

    private static final class Deleted {
        final long messageId;
        final long accountId;
        final long mailboxId;
        final String serverId;
        final boolean sms;

        Deleted(MessageEntity m) {
            messageId = m.getId();
            accountId = m.getAccountKey();
            mailboxId = m.getMailboxKey();
            serverId = m.getServerId();
            sms = (m.getFlags() & FLAG_SMS) != 0;
        }
    }

    private final DomainFactory mFactory;
    private final Map<Long, MessageEntity> mMessages = new LinkedHashMap<>();
    private final Map<Long, BodyEntity> mBodies = new HashMap<>();
    private final Map<Long, Extra> mExtras = new HashMap<>();
    private final List<Deleted> mDeleted = new ArrayList<>();
    private final Set<Long> mSmsSent = new HashSet<>();
    private long mNextId = 1;

    public MessageRepository(DomainFactory factory) {
        mFactory = factory;
    }

    private AttachmentRepository attachments() {
        return mFactory.getAttachmentRepository();
    }

    private Extra extra(long messageId) {
        Extra e = mExtras.get(messageId);
        if (e == null) {
            e = new Extra();
            mExtras.put(messageId, e);
        }
        return e;
    }

    private static boolean inMailbox(MessageEntity m, MailboxEntity mailbox) {
        return inMailbox(m.getAccountKey(), m.getMailboxKey(), mailbox);
    }

    private static boolean inMailbox(long accountKey, long mailboxKey, MailboxEntity mailbox) {
        return mailboxKey == mailbox.getId()
                || (accountKey == mailbox.getAccountKey()
                && mailboxKey == GmailAllMailId.createMailboxId(mailbox.getAccountKey()));
    }

    private MessageEntity find(MailboxEntity mailbox, String serverId) {
        if (serverId == null) {
            return null;
        }
        for (MessageEntity m : mMessages.values()) {
            if (serverId.equals(m.getServerId()) && inMailbox(m, mailbox)) {
                return m;
            }
        }
        return null;
    }

    // ---- create / save / read

    public MessageEntity createEmptyMessage() {
        return new MessageEntity();
    }

    public BodyEntity createEmptyBody() {
        return new BodyEntity();
    }

    /** Stores the message (giving it an id when it has none) with its attachments. */
    public synchronized void save(MessageEntity message) {
        if (message.getId() <= 0) {
            message.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, message.getId() + 1);
        }
        mMessages.put(message.getId(), message);
        if (message.getAttachments() != null) {
            for (AttachmentEntity a : message.getAttachments()) {
                a.setMessageKey(message.getId());
                a.setAccountKey(message.getAccountKey());
                attachments().insertAttachment(a);
            }
        }
        if (message.getHtml() != null || message.getText() != null) {
            BodyEntity body = mBodies.get(message.getId());
            if (body == null) {
                body = new BodyEntity();
                body.setId(message.getId());
                mBodies.put(message.getId(), body);
            }
            body.setHtmlContent(message.getHtml());
            body.setTextContent(message.getText());
        }
    }

    public synchronized void saveEmail(ArrayList<MessageEntity> messages, long accountId, boolean newMessage) {
        for (MessageEntity m : messages) {
            m.setAccountKey(accountId);
            save(m);
        }
    }

    /** Stores a draft again under its former id, with its body. */
    public synchronized void insertDraft(MessageEntity message, BodyEntity body, long messageId) {
        message.setId(messageId);
        mMessages.put(messageId, message);
        mNextId = Math.max(mNextId, messageId + 1);
        if (body != null) {
            body.setId(messageId);
            mBodies.put(messageId, body);
        }
    }

    public synchronized MessageEntity getMessage(long messageId) {
        return mMessages.get(messageId);
    }

    /** The folder's messages, in the order they were stored. */
    public synchronized List<MessageEntity> getMessages(long mailboxId) {
        List<MessageEntity> result = new ArrayList<>();
        for (MessageEntity m : mMessages.values()) {
            if (m.getMailboxKey() == mailboxId) {
                result.add(m);
            }
        }
        return result;
    }

    public synchronized MessageEntity getMessageByMailboxAndServerId(MailboxEntity mailbox, String serverId) {
        return find(mailbox, serverId);
    }

    public synchronized long getMessageIdByServerId(MailboxEntity mailbox, String serverId) {
        MessageEntity m = find(mailbox, serverId);
        return m == null ? -1L : m.getId();
    }

    public synchronized long getMessageId(long mailboxKey, String serverId) {
        for (MessageEntity m : mMessages.values()) {
            if (m.getMailboxKey() == mailboxKey && serverId != null && serverId.equals(m.getServerId())) {
                return m.getId();
            }
        }
        return -1L;
    }

    public synchronized long getAlreadyItem(long accountId, MailboxEntity mailbox, String serverId) {
        MessageEntity m = find(mailbox, serverId);
        return m != null && m.getAccountKey() == accountId ? m.getId() : -1L;
    }

    public synchronized String[] getServerIdsAlreadySynced(long accountId, long mailboxId, String[] serverIds) {
        Set<String> wanted = new HashSet<>();
        for (String s : serverIds) {
            wanted.add(s);
        }
        List<String> found = new ArrayList<>();
        for (MessageEntity m : mMessages.values()) {
            if (m.getAccountKey() == accountId && m.getMailboxKey() == mailboxId && wanted.contains(m.getServerId())) {
                found.add(m.getServerId());
            }
        }
        return found.toArray(new String[0]);
    }

    /** Messages of the folder made here that are not on the server yet. */
    public synchronized List<MessageEntity> getAddMessageList(MailboxEntity mailbox) {
        List<MessageEntity> result = new ArrayList<>();
        for (MessageEntity m : mMessages.values()) {
            if (m.getMailboxKey() == mailbox.getId() && TextUtils.isEmpty(m.getServerId())) {
                result.add(m);
            }
        }
        return result;
    }

    public synchronized EmailChangeData getEmailChangeDataByServerId(MailboxEntity mailbox, String serverId) {
        MessageEntity m = find(mailbox, serverId);
        MessageType type = mailbox.isGmailFolder() ? MessageType.Gmail : MessageType.Normal;
        if (m == null) {
            return new EmailChangeData(-1L, type, null, 0L, false, 0, 0, 0, 0L, 0L, null, 0L, null, null);
        }
        Extra e = extra(m.getId());
        return new EmailChangeData(m.getId(), type, m.getSubject(), m.getTimeStamp(), m.getFlagRead(), m.getFlags(),
                m.getFlags2(), m.getFlagFavorite(), e.lastReplyTime, m.getFlagReminder(), m.getCategories(),
                e.historyId, m.getFlagSubject(), m.getFlagType());
    }

    public synchronized int getFlags2(long messageId) {
        MessageEntity m = mMessages.get(messageId);
        return m == null ? 0 : m.getFlags2();
    }

    public synchronized void updateFlags2(long messageId, int flags2) {
        MessageEntity m = mMessages.get(messageId);
        if (m != null) {
            m.setFlags2(flags2);
        }
    }

    public List<String> getCategoryList(AccountEntity account, String categories) {
        return mFactory.getCategoryRepository().buildCategories(account.getId(), categories);
    }

    // ---- bodies

    public synchronized BodyEntity getMessageFullBodyByMessageId(long messageId) {
        return mBodies.get(messageId);
    }

    public synchronized String getHtmlReplyBodyWithMessageId(long messageId) {
        BodyEntity body = mBodies.get(messageId);
        return body == null ? null : body.getHtmlReply();
    }

    public synchronized String getTextBody(long messageId) {
        BodyEntity body = mBodies.get(messageId);
        if (body != null && body.getTextContent() != null) {
            return body.getTextContent();
        }
        MessageEntity m = mMessages.get(messageId);
        return m == null ? null : m.getText();
    }

    /** The message a draft answers or forwards (the body's source key). */
    public synchronized MessageEntity findOriginalMessage(long messageId) {
        BodyEntity body = mBodies.get(messageId);
        return body == null || body.getSourceKey() <= 0 ? null : mMessages.get(body.getSourceKey());
    }

    /** Puts the stored body and attachments of a draft onto the entity before it is sent up. */
    public synchronized void fillDraftUpSync(MessageEntity message) throws IllegalAccessException {
        if (!mMessages.containsKey(message.getId())) {
            throw new IllegalAccessException("draft " + message.getId() + " is not stored");
        }
        BodyEntity body = mBodies.get(message.getId());
        if (body != null) {
            message.setHtml(body.getHtmlContent());
            message.setText(body.getTextContent());
        }
        AttachmentEntity[] stored = attachments().getAttachmentWithMessageId(message.getId());
        List<AttachmentEntity> list = new ArrayList<>();
        if (stored != null) {
            for (AttachmentEntity a : stored) {
                list.add(a);
            }
        }
        message.setAttachments(list);
    }

    /**
     * A draft already on a server that can't change drafts is sent up as a delete plus an add; only a remote
     * draft of a remote drafts folder (EAS 16) is changed in place.
     */
    public boolean isUpSyncDeleteAndAdd(MessageEntity message) {
        final MailboxEntity mailbox = mFactory.getMailboxRepository().getMailbox(message.getMailboxKey());
        return !TextUtils.isEmpty(message.getServerId())
                && !(MessageEntity.isRemoteDraft(message.getFlags2()) && mailbox != null && mailbox.isRemoteDrafts());
    }

    public synchronized void updateBody(long messageId, FetchEmailBody fetched) {
        BodyEntity body = mBodies.get(messageId);
        if (body == null) {
            body = new BodyEntity();
            body.setId(messageId);
            mBodies.put(messageId, body);
        }
        body.setTextContent(fetched.getTextBody());
        body.setHtmlContent(fetched.getHtmlBody());
        MessageEntity m = mMessages.get(messageId);
        if (m != null) {
            m.setText(fetched.getTextBody());
            m.setHtml(fetched.getHtmlBody());
        }
    }

    /** Stores a fetched HTML body (textOnly: the body is plain text); a remote draft's body is also its editable reply body. */
    public synchronized void updateMessageBody(long messageId, String body, boolean isRemoteDraft, boolean textOnly) {
        updateBody(messageId, new FetchEmailBody.Builder().withTextBody(textOnly ? body : getTextBody(messageId))
                .withHtmlBody(textOnly ? null : body).build());
        if (isRemoteDraft && !textOnly) {
            mBodies.get(messageId).setHtmlReply(body);
        }
        MessageEntity m = mMessages.get(messageId);
        if (m != null) {
            m.setNeedToHtmlFetch(false);
        }
    }

    /** A short plain-text preview of the body (the calendar's snippets too). */
    public static String getSnippet(String textBody, String htmlBody) {
        String text = !TextUtils.isEmpty(textBody) ? textBody
                : htmlBody == null ? "" : htmlBody.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1>", " ")
                .replaceAll("<[^>]*>", " ").replace("&nbsp;", " ");
        text = text.replaceAll("\\s+", " ").trim();
        return text.length() > SNIPPET_LENGTH ? text.substring(0, SNIPPET_LENGTH) : text;
    }

    /** Keeps the words of the message that a search looks in (subject, people, body). */
    public synchronized void updateMessageFts(int mailboxType, long messageId) {
        MessageEntity m = mMessages.get(messageId);
        if (m != null) {
            String text = TextUtils.join(" ", new String[]{m.getSubject(), m.getFrom(), m.getTo(), m.getCc(),
                    getSnippet(getTextBody(messageId), m.getHtml())});
            extra(messageId).searchText = text.toLowerCase(Locale.ROOT);
        }
    }

    public synchronized int updateEmailFetchItem(long messageId, FetchEmailItem item) {
        MessageEntity m = mMessages.get(messageId);
        if (m == null) {
            return 0;
        }
        Extra e = extra(messageId);
        if (item.getFlagLoaded() != null) m.setFlagLoaded(item.getFlagLoaded());
        if (item.getFlagsFetchError() != null) m.setFetchErrFlags(item.getFlagsFetchError());
        if (item.getCategoryIndex() != null) m.setCategories(item.getCategoryIndex());
        if (item.getPriority() != null) m.setPriority(item.getPriority());
        if (item.getThreadTopic() != null) e.threadTopic = item.getThreadTopic();
        if (item.getConversationId() != null) m.setConversationId(item.getConversationId());
        if (item.getConversationIndex() != null) e.conversationIndex = item.getConversationIndex();
        if (item.getToList() != null) m.setTo(item.getToList());
        if (item.getCcList() != null) m.setCc(item.getCcList());
        if (item.getTimestamp() != null) m.setTimeStamp(item.getTimestamp());
        if (item.getDisplayName() != null) e.displayName = item.getDisplayName();
        if (item.getFromList() != null) m.setFrom(item.getFromList());
        if (item.getFlags() != null) m.setFlags(item.getFlags());
        if (item.getReplyToList() != null) m.setReplyTo(item.getReplyToList());
        if (item.getSubject() != null) m.setSubject(item.getSubject());
        if (item.getSnippet() != null) e.snippet = item.getSnippet();
        return 1;
    }

    // ---- flag updates

    private List<MessageEntity> copies(MessageEntity message) {
        List<MessageEntity> result = new ArrayList<>(2);
        result.add(message);
        MessageEntity stored = mMessages.get(message.getId());
        if (stored != null && stored != message) {
            result.add(stored);
        }
        return result;
    }

    public synchronized void updateFlagLoaded(MessageEntity message, int flagLoaded) {
        for (MessageEntity m : copies(message)) {
            m.setFlagLoaded(flagLoaded);
        }
    }

    public synchronized void updateFetchError(MessageEntity message, int fetchError) {
        for (MessageEntity m : copies(message)) {
            m.setFetchErrFlags(fetchError);
        }
    }

    public synchronized void updateFlagLoadedAndFetchError(MessageEntity message, int flagLoaded, int fetchError) {
        updateFlagLoaded(message, flagLoaded);
        updateFetchError(message, fetchError);
    }

    public synchronized void updateMimeFlagLoaded(MessageEntity message, int flagMimeLoaded) {
        for (MessageEntity m : copies(message)) {
            m.setFlagMimeLoaded(flagMimeLoaded);
        }
    }

    public synchronized void updateCalendarLoaded(MessageEntity message, int flagCalendarLoaded) {
        for (MessageEntity m : copies(message)) {
            m.setFlagCalendarLoaded(flagCalendarLoaded);
        }
    }

    public synchronized void updateCalendarSharingInvitation(MessageEntity message, boolean invitation) {
        updateCalendarLoaded(message, 1);
        extra(message.getId()).calendarSharingInvitation = invitation;
    }

    /** The fetch of the message ended: it no longer waits for its full content. */
    public synchronized void fetchCompleted(Long messageId) {
        MessageEntity m = mMessages.get(messageId);
        if (m != null) {
            m.setNeedToHtmlFetch(false);
        }
    }

    public synchronized boolean updateDraftCategory(long messageId, String category) {
        MessageEntity m = mMessages.get(messageId);
        if (m == null) {
            return false;
        }
        m.setCategories(category);
        return true;
    }

    public synchronized void updateMessage(MessageEntity message, UpdateDraftInfo info) {
        for (MessageEntity m : copies(message)) {
            m.setFlags2(info.getFlags2());
            m.setServerId(info.getServerId());
            if (info.getConversationId() != null) {
                m.setConversationId(info.getConversationId());
            }
        }
        if (info.getConversationIndex() != null) {
            extra(message.getId()).conversationIndex = info.getConversationIndex();
        }
    }

    public synchronized void updateServerIdByClientId(long clientId, String serverId) {
        MessageEntity m = mMessages.get(clientId);
        if (m != null) {
            m.setServerId(serverId);
        }
    }

    public synchronized void clearNewMailFlagsIfNeed(MailboxEntity mailbox) {
        for (MessageEntity m : mMessages.values()) {
            if (inMailbox(m, mailbox) && m.getFlagNewMail() != 0) {
                m.setFlagNewMail(0);
            }
        }
    }

    /**
     * Graph ids link messages to the focused-inbox service of Office 365; that service is not held by this
     * install, so no message has one and there is nothing to clear.
     */
    public void clearGraphIdByMessageIds(MailboxEntity mailbox, List<Long> messageIds) {
    }

    /** Applies the server's changes of flags, read state, categories and follow-up flag. */
    public synchronized void batchUpdateMessage(AccountEntity account, ArrayList<ServerEmailChange> changes) {
        for (ServerEmailChange change : changes) {
            MessageEntity m = mMessages.get(change.getId());
            if (m == null) {
                continue;
            }
            Extra e = extra(m.getId());
            if (change.getRead() != null) {
                m.setFlagRead(change.getRead());
            }
            m.setFlags(change.getFlags());
            m.setFlags2(change.getFlags2() & ~FLAG2_MOVED);
            m.setCategories(change.getCategoryIndex());
            e.lastReplyTime = change.getLastReplyTime();
            if (change.getHistoryId() > 0) {
                e.historyId = change.getHistoryId();
            }
            if (change.getPriorityFocusInbox() != null) {
                m.setPriorityFocusInbox(change.getPriorityFocusInbox());
            }
            if (change.getFlag() != null) {
                applyFlag(m, change.getFlag(), account.isGmailProtocolType());
            }
        }
    }

    private static void applyFlag(MessageEntity m, MessageFlags flag, boolean gmail) {
        int status = flag.getStatus();
        m.setFlagFavorite(status == 0 ? 0 : status == 1 ? 2 : 1);
        if (status == 0 || gmail) {
            return;
        }
        m.setFlagStartDate(parse(flag.getUtcStartDate()));
        m.setFlagDueDate(parse(flag.getUtcEndDate()));
        m.setFlagCompleteDate(parse(flag.getDateCompleted()));
        m.setFlagViewStartDate(parse(flag.getStartDate()));
        m.setFlagViewEndDate(parse(flag.getDueDate()));
        m.setFlagViewCompleteDate(parse(flag.getDateCompleted()));
        m.setFlagReminder(parse(flag.getReminderTime()));
        m.setFlagReminderStatus(flag.getReminderSet() ? 0 : 2);
        if (flag.getSubject() != null) {
            m.setFlagSubject(flag.getSubject());
        }
        m.setFlagType(flag.getType() != null ? flag.getType() : "Follow up");
    }

    private static long parse(String date) {
        if (date == null) {
            return DateTimeUtils.NO_DATE;
        }
        try {
            return DateTimeUtils.parseEmailDateTimeMillisToMillis(date);
        } catch (RuntimeException e) {
            return DateTimeUtils.NO_DATE;
        }
    }

    /** Puts back the local state of messages whose pending changes lost a conflict on the server. */
    public synchronized void updateConflictMessage(HashSet<Long> messageIds, HashMap<Long, EmailStateChangeData> states) {
        for (Long id : messageIds) {
            MessageEntity m = mMessages.get(id);
            EmailStateChangeData s = states.get(id);
            if (m == null || s == null) {
                continue;
            }
            if (s.getFlagRead() != null) m.setFlagRead(s.getFlagRead());
            if (s.getCategories() != null) m.setCategories(s.getCategories());
            if (s.getFlagged() != null) m.setFlagFavorite(s.getFlagged());
            if (s.getFlagFavoriteComplete() != null) m.setFlagFavoriteComplete(s.getFlagFavoriteComplete());
            if (s.getFlagStartDate() != null) m.setFlagStartDate(s.getFlagStartDate());
            if (s.getFlagDueDate() != null) m.setFlagDueDate(s.getFlagDueDate());
            if (s.getFlagCompleteDate() != null) m.setFlagCompleteDate(s.getFlagCompleteDate());
            if (s.getFlagInfo() != null) m.setFlagInfo(s.getFlagInfo());
            if (s.getFlagViewCompleteDate() != null) m.setFlagViewCompleteDate(s.getFlagViewCompleteDate());
            if (s.getFlagViewStartDate() != null) m.setFlagViewStartDate(s.getFlagViewStartDate());
            if (s.getFlagViewEndDate() != null) m.setFlagViewEndDate(s.getFlagViewEndDate());
            if (s.getFlagReminder() != null) m.setFlagReminder(s.getFlagReminder());
            if (s.getFlagReminderStatus() != null) m.setFlagReminderStatus(s.getFlagReminderStatus());
            if (s.getFlagSubject() != null) m.setFlagSubject(s.getFlagSubject());
            if (s.getFlagType() != null) m.setFlagType(s.getFlagType());
        }
    }

    // ---- delete

    private void remove(long messageId) {
        mMessages.remove(messageId);
        mBodies.remove(messageId);
        mExtras.remove(messageId);
    }

    /** Removes the stored message and its body; its attachments stay (the draft is stored again). */
    public synchronized void deleteMessageById(long messageId, DeleteOptionParam option) {
        remove(messageId);
    }

    /** Removes messages the server deleted, with their attachments. */
    public synchronized void deleteMessages(AccountEntity account, ArrayList<Long> messageIds) {
        for (Long id : messageIds) {
            remove(id);
            attachments().deleteMessageAttachments(id);
        }
    }

    /** Deletes a message here: its deletion is sent up on the next sync of its folder. */
    public synchronized void delete(long messageId) {
        MessageEntity m = mMessages.get(messageId);
        if (m == null) {
            return;
        }
        if (!TextUtils.isEmpty(m.getServerId())) {
            mDeleted.add(new Deleted(m));
        }
        remove(messageId);
        attachments().deleteMessageAttachments(messageId);
    }

    /** (message id, server id) of the folder's messages deleted here. */
    public synchronized List<Pair<Long, String>> getDeletedMessages(MailboxEntity mailbox) {
        List<Pair<Long, String>> result = new ArrayList<>();
        for (Deleted d : mDeleted) {
            // a Gmail message was kept under All Mail: its deletion goes up from the account's label folders
            if (inMailbox(d.accountId, d.mailboxId, mailbox)) {
                result.add(new Pair<>(d.messageId, d.serverId));
            }
        }
        return result;
    }

    /** Internet Message-IDs of deleted messages: MessageEntity has no Message-ID member, so none is known. */
    public synchronized List<String> getInternetMessageIdInDeletedMessagesByIds(ArrayList<Long> messageIds) {
        return new ArrayList<>();
    }

    public synchronized void deleteInDeletedMessage(long accountId, ArrayList<Long> messageIds) {
        mDeleted.removeIf(d -> d.accountId == accountId && messageIds.contains(d.messageId));
    }

    /** After a full sync, drops the copies of messages moved out of the folder (the server re-adds them). */
    public synchronized void deleteMovedItemsForPreventDuplicate(MailboxEntity mailbox) {
        List<Long> ids = new ArrayList<>();
        for (MessageEntity m : mMessages.values()) {
            if (inMailbox(m, mailbox) && (m.getFlags2() & FLAG2_MOVED) != 0 && !TextUtils.isEmpty(m.getServerId())) {
                ids.add(m.getId());
            }
        }
        for (Long id : ids) {
            remove(id);
            attachments().deleteMessageAttachments(id);
        }
    }

    public synchronized void wipeAll(MailboxEntity mailbox) {
        wipe(mailbox, false);
    }

    public synchronized void wipeSMS(MailboxEntity mailbox) {
        wipe(mailbox, true);
    }

    private void wipe(MailboxEntity mailbox, boolean smsOnly) {
        for (Iterator<MessageEntity> it = mMessages.values().iterator(); it.hasNext(); ) {
            MessageEntity m = it.next();
            if (inMailbox(m, mailbox) && (!smsOnly || (m.getFlags() & FLAG_SMS) != 0)) {
                it.remove();
                mBodies.remove(m.getId());
                mExtras.remove(m.getId());
                attachments().deleteMessageAttachments(m.getId());
            }
        }
        mDeleted.removeIf(d -> d.mailboxId == mailbox.getId() && (!smsOnly || d.sms));
    }

    // ---- SMS

    /** Sends, through the phone, the SMS messages that the server put into the (remote outbox) folder. */
    public synchronized void sendSMSSendRequestIfNeeded(long mailboxId) {
        for (MessageEntity m : mMessages.values()) {
            if (m.getMailboxKey() == mailboxId && (m.getFlags() & FLAG_SMS) != 0 && !mSmsSent.contains(m.getId())
                    && !TextUtils.isEmpty(m.getTo())) {
                String text = getTextBody(m.getId());
                SmsManager.getDefault().sendTextMessage(m.getTo(), null, text == null ? "" : text, null, null);
                mSmsSent.add(m.getId());
            }
        }
    }
}

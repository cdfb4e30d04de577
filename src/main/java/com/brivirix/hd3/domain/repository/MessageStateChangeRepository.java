package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.model.GmailAllMailId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Changes made here to messages (read, flag, categories, drafts) that wait to be sent to the server, in
 * the order they were made; the id of a change grows with each one.
 */
public class MessageStateChangeRepository {
    private static final int MAX_RETRY = 6;

    private final MessageRepository mMessageRepository;
    private final Map<Long, MessageStateChangeEntity> mChanges = new LinkedHashMap<>();
    private final Map<Long, Integer> mRetries = new HashMap<>();
    private long mNextId = 1;

    public MessageStateChangeRepository(MessageRepository messageRepository) {
        mMessageRepository = messageRepository;
    }

    /** Records a change made here; returns its id. */
    public synchronized long save(MessageStateChangeEntity change) {
        change.setId(mNextId++);
        mChanges.put(change.getId(), change);
        return change.getId();
    }

    private long accountOf(MessageStateChangeEntity change) {
        MessageEntity m = mMessageRepository.getMessage(change.getMessageId());
        return m == null ? -1 : m.getAccountKey();
    }

    public synchronized long getLastId(AccountEntity account) {
        long last = 0;
        for (MessageStateChangeEntity c : mChanges.values()) {
            if (accountOf(c) == account.getId()) {
                last = Math.max(last, c.getId());
            }
        }
        return last;
    }

    /** The folder's changes, leaving out those that only touch what the server version can't take. */
    public synchronized List<MessageStateChangeEntity> getPeekChange(long accountId, long mailboxId, boolean ignoreFavorite,
                                                                    boolean ignoreCategory, boolean ignoreExchangeFlag) {
        return peek(accountId, mailboxId, null, ignoreFavorite, ignoreCategory, ignoreExchangeFlag);
    }

    public synchronized List<MessageStateChangeEntity> getPeekChange(long accountId, Set<Long> messageIds, boolean ignoreFavorite,
                                                                    boolean ignoreCategory, boolean ignoreExchangeFlag) {
        return peek(accountId, null, messageIds, ignoreFavorite, ignoreCategory, ignoreExchangeFlag);
    }

    public synchronized List<MessageStateChangeEntity> getPeekChange(long accountId, long mailboxId, double protocolVersion,
                                                                    HashSet<Long> messageIds) {
        return peek(accountId, mailboxId, messageIds, protocolVersion < 12.0, protocolVersion < 14.0, protocolVersion < 12.0);
    }

    private List<MessageStateChangeEntity> peek(long accountId, Long mailboxId, Collection<Long> messageIds, boolean ignoreFavorite,
                                               boolean ignoreCategory, boolean ignoreExchangeFlag) {
        List<MessageStateChangeEntity> result = new ArrayList<>();
        for (MessageStateChangeEntity c : mChanges.values()) {
            MessageEntity m = mMessageRepository.getMessage(c.getMessageId());
            // a Gmail account's changes are asked for under All Mail, which holds its label folders' messages too
            if (m == null || m.getAccountKey() != accountId
                    || (mailboxId != null && m.getMailboxKey() != mailboxId && mailboxId != GmailAllMailId.createMailboxId(accountId))
                    || (messageIds != null && !messageIds.contains(c.getMessageId()))) {
                continue;
            }
            boolean sendable = c.getNewFlagRead() != -1 || c.isDraftChanged()
                    || (!ignoreFavorite && c.getNewFlagFavorite() != -1)
                    || (!ignoreCategory && c.getNewCategory() != null)
                    || (!ignoreExchangeFlag && (c.isFlagTimeChanged() || c.isFlagSubjectChanged() || c.isFlagTypeChanged()));
            if (sendable) {
                result.add(c);
            }
        }
        return result;
    }

    /** The server took the changes of these messages: those up to lastChangeId (all when -1) are done. */
    public synchronized void upsyncSuccessful(long[] messageIds, int count, long lastChangeId) {
        Set<Long> ids = first(messageIds, count);
        for (Iterator<MessageStateChangeEntity> it = mChanges.values().iterator(); it.hasNext(); ) {
            MessageStateChangeEntity c = it.next();
            if (ids.contains(c.getMessageId()) && (lastChangeId < 0 || c.getId() <= lastChangeId)) {
                it.remove();
                mRetries.remove(c.getId());
            }
        }
    }

    /** The changes of these messages failed: they are sent again, and dropped after too many tries. */
    public synchronized void upsyncRetry(long[] messageIds, int count) {
        Set<Long> ids = first(messageIds, count);
        for (Iterator<MessageStateChangeEntity> it = mChanges.values().iterator(); it.hasNext(); ) {
            MessageStateChangeEntity c = it.next();
            if (ids.contains(c.getMessageId())) {
                Integer tries = mRetries.get(c.getId());
                int next = tries == null ? 1 : tries + 1;
                if (next >= MAX_RETRY) {
                    it.remove();
                    mRetries.remove(c.getId());
                } else {
                    mRetries.put(c.getId(), next);
                }
            }
        }
    }

    /** Queues the current categories of these messages to be sent up, unless a change of them waits already. */
    public synchronized void upsyncRequestForMessages(long[] messageIds) {
        Set<Long> pending = new HashSet<>();
        for (MessageStateChangeEntity c : mChanges.values()) {
            pending.add(c.getMessageId());
        }
        for (long id : messageIds) {
            MessageEntity m = mMessageRepository.getMessage(id);
            if (m == null || pending.contains(id)) {
                continue;
            }
            MessageStateChangeEntity c = new MessageStateChangeEntity();
            c.setMessageId(id);
            c.setServerId(m.getServerId());
            c.setNewCategory(m.getCategories() == null ? "" : m.getCategories());
            save(c);
        }
    }

    private static Set<Long> first(long[] ids, int count) {
        Set<Long> set = new HashSet<>();
        for (int i = 0; i < Math.min(count, ids.length); i++) {
            set.add(ids[i]);
        }
        return set;
    }
}

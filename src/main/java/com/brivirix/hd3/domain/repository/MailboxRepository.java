package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.NxFolderPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Folders keyed by id. {@link #getMailbox} hands out a copy, as a database would: what is changed on it
 * is kept only through {@link #save} or the update methods. Sync status, next-page tokens and favourites
 * are kept here by mailbox id.
 */
public class MailboxRepository {
    private final Map<Long, MailboxEntity> mMailboxes = new LinkedHashMap<>();
    private final Map<Long, Integer> mSyncStatus = new HashMap<>();
    private final Map<String, String> mPageTokens = new HashMap<>();
    private final Set<Long> mFavorites = new HashSet<>();
    private final Set<Long> mInitializedAccounts = new HashSet<>();
    private long mNextId = 1;

    public synchronized MailboxEntity newSystemMailbox(long accountId, int mailboxType) {
        MailboxEntity mailbox = new MailboxEntity();
        mailbox.setAccountKey(accountId);
        mailbox.setType(mailboxType);
        return mailbox;
    }

    /** Stores the mailbox, giving it an id when it has none; returns the id. */
    public synchronized long save(MailboxEntity mailbox) {
        if (mailbox.getId() <= 0) {
            mailbox.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, mailbox.getId() + 1);
        }
        mMailboxes.put(mailbox.getId(), mailbox);
        return mailbox.getId();
    }

    /** Removes a folder that the server deleted, with what is kept here for it. */
    public synchronized void delete(MailboxEntity mailbox) {
        mMailboxes.remove(mailbox.getId());
        mSyncStatus.remove(mailbox.getId());
        mFavorites.remove(mailbox.getId());
    }

    public synchronized MailboxEntity getMailbox(long id) {
        final MailboxEntity mailbox = mMailboxes.get(id);
        return mailbox == null ? null : mailbox.clone();
    }

    /** The account's mailboxes in the order they were added. */
    public synchronized List<MailboxEntity> getMailboxes(long accountId) {
        List<MailboxEntity> result = new ArrayList<>();
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId) {
                result.add(m);
            }
        }
        return result;
    }

    public synchronized long findMailboxOfType(long accountId, int mailboxType) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && m.getType() == mailboxType) {
                return m.getId();
            }
        }
        return -1L;
    }

    public synchronized long findMailBoxKey(long accountId, String folderServerId) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && folderServerId != null && folderServerId.equals(m.getServerId())) {
                return m.getId();
            }
        }
        return -1L;
    }

    public synchronized long getCorporateDirectoryMailbox(long accountId) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && m.isLocalLDAPContactsFolder()) {
                return m.getId();
            }
        }
        return -1L;
    }

    public synchronized Map<String, Long> getSyncIdAndMailboxId(long accountId, List<String> syncIds) {
        Map<String, Long> result = new HashMap<>();
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && m.getServerId() != null && syncIds.contains(m.getServerId())) {
                result.put(m.getServerId(), m.getId());
            }
        }
        return result;
    }

    public synchronized boolean hasMailboxByMailboxKind(AccountEntity account, int kind) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == account.getId() && MailboxEntity.getKindMailbox(m.getType()) == kind) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasContactFolders(long accountId) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && MailboxEntity.getKindMailbox(m.getType()) == MailboxEntity.KIND_CONTACTS
                    && !m.isLocalContactFolder() && !m.isLocalLDAPContactsFolder()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasExistFolder(MailboxEntity mailbox) {
        return mMailboxes.containsKey(mailbox.getId());
    }

    /** Marks the named folders of the account as favourites that are synced. */
    public synchronized void updateFavoriteAndSyncable(long accountId, List<String> folderNames) {
        for (MailboxEntity m : mMailboxes.values()) {
            if (m.getAccountKey() == accountId && folderNames.contains(m.getDisplayName())) {
                mFavorites.add(m.getId());
            }
        }
    }

    /** Virtual folders and rules are not kept for accounts here; records that the account was set up. */
    public synchronized void initVirtualFolders(AccountEntity account) {
        mInitializedAccounts.add(account.getId());
    }

    public synchronized void initRule(AccountEntity account) {
        mInitializedAccounts.add(account.getId());
    }

    public synchronized void updateSyncKey(MailboxEntity mailbox, String syncKey, boolean updateSyncTime) {
        for (MailboxEntity m : copies(mailbox)) {
            m.setSyncKey(syncKey);
            if (updateSyncTime) {
                m.setSyncTime(System.currentTimeMillis());
            }
        }
    }

    public synchronized void updateSyncLookback(MailboxEntity mailbox, int syncLookback) {
        for (MailboxEntity m : copies(mailbox)) {
            m.setSyncLookback(syncLookback);
        }
    }

    public synchronized void updatePermission(MailboxEntity mailbox, NxFolderPermission permission) {
        for (MailboxEntity m : copies(mailbox)) {
            m.setPermission(permission);
        }
    }

    public synchronized void updateSyncStatus(MailboxEntity mailbox, int status) {
        mSyncStatus.put(mailbox.getId(), status);
    }

    public synchronized void cleanSyncStatus(MailboxEntity mailbox) {
        mSyncStatus.remove(mailbox.getId());
    }

    public synchronized void updateNextPageToken(AccountEntity account, MailboxEntity mailbox, int tokenKind, String token) {
        String key = account.getId() + "/" + mailbox.getId() + "/" + tokenKind;
        if (token == null) {
            mPageTokens.remove(key);
        } else {
            mPageTokens.put(key, token);
        }
    }

    /** The given entity and, when it is another object, the stored one of the same id. */
    private List<MailboxEntity> copies(MailboxEntity mailbox) {
        List<MailboxEntity> result = new ArrayList<>(2);
        result.add(mailbox);
        MailboxEntity stored = mMailboxes.get(mailbox.getId());
        if (stored != null && stored != mailbox) {
            result.add(stored);
        }
        return result;
    }
}

package com.brivirix.hd3.domain.repository;

import android.accounts.Account;
import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.CommonDeleteItem;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Items of one PIM kind (contacts, tasks, notes) keyed by row id, with what waits to be sent up:
 * new items (no server id yet), changed items (dirty), items deleted here (with and without server id)
 * and items moved to another folder. The sync adapters write server changes through {@link ItemOperations}.
 */
public abstract class SyncRelatedRepository {
    /** Items that failed this many times are not sent again (AbstractExtJobSyncAdapter.TRY_COUNT_MAX). */
    private static final int MAX_TRY_COUNT = 6;

    private static final class Row {
        final CommonSyncEntity entity;
        String changeKey;
        boolean dirty;
        long syncedMailboxKey = -1;

        Row(CommonSyncEntity entity) {
            this.entity = entity;
        }
    }

    private static final class LocalDelete {
        final long rowId;
        final long mailboxId;
        final String serverId;

        LocalDelete(long rowId, long mailboxId, String serverId) {
            this.rowId = rowId;
            this.mailboxId = mailboxId;
            this.serverId = serverId;
        }
    }

    private final SyncStateRepository mSyncStateRepository;
    private final MailboxRepository mMailboxRepository;
    private final String mAuthority;
    private final Map<Long, Row> mRows = new LinkedHashMap<>();
    private final List<LocalDelete> mLocalDeletes = new ArrayList<>();
    private long mNextId = 1;

    protected SyncRelatedRepository(SyncStateRepository syncStateRepository, MailboxRepository mailboxRepository, String authority) {
        mSyncStateRepository = syncStateRepository;
        mMailboxRepository = mailboxRepository;
        mAuthority = authority;
    }

    // ---- local changes (made on this device)

    /** Stores a new or changed item of this device: it is sent up on the next sync of its folder. */
    public synchronized long save(CommonSyncEntity entity) {
        Row row = mRows.get(entity.getRawId());
        if (row == null || row.entity != entity) {
            row = insert(entity);
        }
        row.dirty = !TextUtils.isEmpty(entity.getServerId());
        return entity.getRawId();
    }

    /** Deletes an item on this device: the deletion is sent up when the item is on the server. */
    public synchronized void delete(long rowId) {
        Row row = mRows.remove(rowId);
        if (row != null) {
            mLocalDeletes.add(new LocalDelete(rowId, row.entity.getMailboxKey(), row.entity.getServerId()));
        }
    }

    // ---- reads for the sync adapters

    public ItemOperations createItemOperations(AccountEntity account) {
        return new ItemOperations(this);
    }

    /** The folder's items, in the order they were stored. */
    public synchronized List<CommonSyncEntity> getItems(MailboxEntity mailbox) {
        List<CommonSyncEntity> result = new ArrayList<>();
        for (Row row : mRows.values()) {
            if (row.entity.getMailboxKey() == mailbox.getId()) {
                result.add(row.entity);
            }
        }
        return result;
    }

    public synchronized List<CommonSyncEntity> getAddItems(MailboxEntity mailbox) {
        List<CommonSyncEntity> result = new ArrayList<>();
        for (Row row : mRows.values()) {
            if (row.entity.getMailboxKey() == mailbox.getId() && TextUtils.isEmpty(row.entity.getServerId())
                    && row.entity.getTryCount() < MAX_TRY_COUNT) {
                result.add(row.entity);
            }
        }
        return result;
    }

    public synchronized List<CommonSyncEntity> getUpdateItems(MailboxEntity mailbox) {
        List<CommonSyncEntity> result = new ArrayList<>();
        for (Row row : mRows.values()) {
            if (row.dirty && row.entity.getMailboxKey() == mailbox.getId() && !TextUtils.isEmpty(row.entity.getServerId())
                    && row.entity.getTryCount() < MAX_TRY_COUNT) {
                result.add(row.entity);
            }
        }
        return result;
    }

    public synchronized CommonSyncEntity getUpdateItem(MailboxEntity mailbox, String serverId) {
        Row row = find(serverId, mailbox.getId());
        return row == null ? null : row.entity;
    }

    public synchronized List<CommonDeleteItem> getDeleteItems(MailboxEntity mailbox) {
        List<CommonDeleteItem> result = new ArrayList<>();
        for (LocalDelete d : mLocalDeletes) {
            if (d.mailboxId == mailbox.getId() && !TextUtils.isEmpty(d.serverId)) {
                CommonDeleteItem item = new CommonDeleteItem();
                item.setId(d.rowId);
                item.setServerId(d.serverId);
                result.add(item);
            }
        }
        return result;
    }

    /** Row ids of items deleted here that never reached the server. */
    public synchronized List<String> getLocalDeleteItem(MailboxEntity mailbox) {
        List<String> result = new ArrayList<>();
        for (LocalDelete d : mLocalDeletes) {
            if (d.mailboxId == mailbox.getId() && TextUtils.isEmpty(d.serverId)) {
                result.add(String.valueOf(d.rowId));
            }
        }
        return result;
    }

    public synchronized boolean isExistServerId(String serverId, MailboxEntity mailbox) {
        return find(serverId, mailbox.getId()) != null;
    }

    public boolean isSyncable(AccountEntity account, int kind) {
        return mSyncStateRepository.getSyncAutomatically(
                new Account(account.getEmailAddress(), account.getAccountManagerType()), mAuthority);
    }

    /** Items that were moved here from this folder become a delete on it and an add in their new folder. */
    public synchronized int cleanUpMovedItems(MailboxEntity mailbox) {
        int moved = 0;
        for (Row row : mRows.values()) {
            CommonSyncEntity e = row.entity;
            if (row.syncedMailboxKey == mailbox.getId() && e.getMailboxKey() != mailbox.getId()
                    && !TextUtils.isEmpty(e.getServerId())) {
                mLocalDeletes.add(new LocalDelete(e.getRawId(), mailbox.getId(), e.getServerId()));
                e.setServerId(null);
                row.syncedMailboxKey = -1;
                row.dirty = false;
                moved++;
            }
        }
        return moved;
    }

    /** True while the folder still has local changes to send. */
    public synchronized boolean hasMoreItemToSync(MailboxEntity mailbox) {
        if (!getAddItems(mailbox).isEmpty() || !getUpdateItems(mailbox).isEmpty()) {
            return true;
        }
        for (LocalDelete d : mLocalDeletes) {
            if (d.mailboxId == mailbox.getId()) {
                return true;
            }
        }
        return false;
    }

    // ---- wipe

    public synchronized void wipeData(MailboxEntity mailbox) {
        wipe(mailbox.getId());
    }

    public synchronized void wipeData(AccountEntity account) {
        wipeDataAndExceptMailbox(account.getId(), -1);
    }

    public void wipeDataByAccountId(long accountId) {
        wipeDataAndExceptMailbox(accountId, -1);
    }

    public synchronized void wipeDataAndExceptMailbox(long accountId, long keepMailboxId) {
        for (MailboxEntity m : mMailboxRepository.getMailboxes(accountId)) {
            if (m.getId() != keepMailboxId) {
                wipe(m.getId());
            }
        }
    }

    private void wipe(long mailboxId) {
        mRows.values().removeIf(row -> row.entity.getMailboxKey() == mailboxId);
        mLocalDeletes.removeIf(d -> d.mailboxId == mailboxId);
    }

    // ---- used by ItemOperations and the subclasses

    synchronized List<CommonSyncEntity> allItems() {
        List<CommonSyncEntity> result = new ArrayList<>();
        for (Row row : mRows.values()) {
            result.add(row.entity);
        }
        return result;
    }

    synchronized List<Long> rowIdsOf(long mailboxId, List<String> serverIds) {
        List<Long> result = new ArrayList<>();
        for (String serverId : serverIds) {
            Row row = find(serverId, mailboxId);
            if (row != null) {
                result.add(row.entity.getRawId());
            }
        }
        return result;
    }

    synchronized void removeRows(List<Long> rowIds) {
        for (Long id : rowIds) {
            mRows.remove(id);
        }
    }

    synchronized void removeLocalDeletes(long mailboxId) {
        mLocalDeletes.removeIf(d -> d.mailboxId == mailboxId && TextUtils.isEmpty(d.serverId));
    }

    private Row find(String serverId, long mailboxId) {
        if (serverId == null) {
            return null;
        }
        for (Row row : mRows.values()) {
            if (row.entity.getMailboxKey() == mailboxId && serverId.equals(row.entity.getServerId())) {
                return row;
            }
        }
        return null;
    }

    private Row insert(CommonSyncEntity entity) {
        if (entity.getRawId() <= 0) {
            entity.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, entity.getRawId() + 1);
        }
        Row row = new Row(entity);
        mRows.put(entity.getRawId(), row);
        return row;
    }

    synchronized void applyServerItem(String serverId, String changeKey, long mailboxId, CommonSyncEntity entity) {
        Row row = find(serverId, mailboxId);
        if (row != null && row.entity != entity) {
            mRows.remove(row.entity.getRawId());
            entity.setId(row.entity.getRawId());
            row = null;
        }
        entity.setServerId(serverId);
        entity.setMailboxKey(mailboxId);
        if (row == null) {
            row = insert(entity);
        }
        row.changeKey = changeKey;
        row.dirty = false;
        row.syncedMailboxKey = mailboxId;
    }

    synchronized void appendBody(String serverId, long mailboxId, String bodySlice) {
        Row row = find(serverId, mailboxId);
        if (row != null) {
            String body = row.entity.getBody();
            row.entity.setBody(body == null ? bodySlice : body + bodySlice);
        }
    }

    synchronized void deleteServerItem(String serverId, long mailboxId) {
        Row row = find(serverId, mailboxId);
        if (row != null) {
            mRows.remove(row.entity.getRawId());
        }
        for (Iterator<LocalDelete> it = mLocalDeletes.iterator(); it.hasNext(); ) {
            LocalDelete d = it.next();
            if (d.mailboxId == mailboxId && serverId.equals(d.serverId)) {
                it.remove();
            }
        }
    }

    synchronized void deleteLocalItem(long rowId, long mailboxId) {
        mLocalDeletes.removeIf(d -> d.rowId == rowId && d.mailboxId == mailboxId);
        mRows.remove(rowId);
    }

    /** Result of an add sent up: the item gets its server id, or stays new with its try count. */
    synchronized void applyAddResult(long rowId, long mailboxKey, String serverId, String changeKey, int tryCount, int syncDirty) {
        Row row = mRows.get(rowId);
        if (row == null) {
            return;
        }
        row.entity.setTryCount(tryCount);
        if (syncDirty == 0 && !TextUtils.isEmpty(serverId)) {
            row.entity.setServerId(serverId);
            row.changeKey = changeKey;
            row.syncedMailboxKey = mailboxKey;
            row.dirty = false;
        }
    }

    /** Result of a change sent up: syncDirty null keeps the item changed (retry), 0 clears it. */
    synchronized void applyUpdateResult(String serverId, String changeKey, long mailboxKey, int tryCount,
                                        Integer syncDirty, Integer omissibleFlags) {
        Row row = find(serverId, mailboxKey);
        if (row == null) {
            return;
        }
        row.entity.setTryCount(tryCount);
        if (changeKey != null) {
            row.changeKey = changeKey;
        }
        if (syncDirty != null) {
            row.dirty = syncDirty != 0;
        }
        if (omissibleFlags != null && row.entity instanceof ContactEntity) {
            ((ContactEntity) row.entity).setFlags(omissibleFlags);
        }
    }
}

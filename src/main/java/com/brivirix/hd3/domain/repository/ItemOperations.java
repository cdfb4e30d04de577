package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.model.ResponseResultItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of item writes collected while a sync response is parsed. Writes are grouped by
 * {@link #addSeparatorOperation()}; {@link #safeExecute()} applies the groups in order, a group that
 * fails is skipped without stopping the others.
 */
public class ItemOperations {
    private final SyncRelatedRepository mRepository;
    private final List<List<Runnable>> mGroups = new ArrayList<>();
    private List<Runnable> mCurrent = new ArrayList<>();

    ItemOperations(SyncRelatedRepository repository) {
        mRepository = repository;
    }

    public void newItem(String serverId, String changeKey, String mailboxId, CommonSyncEntity item) {
        long mailbox = Long.parseLong(mailboxId);
        mCurrent.add(() -> mRepository.applyServerItem(serverId, changeKey, mailbox, item));
    }

    public void updateItemWithServerId(String serverId, String changeKey, String mailboxId, CommonSyncEntity item) {
        newItem(serverId, changeKey, mailboxId, item);
    }

    public void updateItemBodyWithServerId(String serverId, String mailboxId, String bodySlice) {
        long mailbox = Long.parseLong(mailboxId);
        mCurrent.add(() -> mRepository.appendBody(serverId, mailbox, bodySlice));
    }

    public void deleteItem(String serverId, long mailboxId) {
        mCurrent.add(() -> mRepository.deleteServerItem(serverId, mailboxId));
    }

    public void deleteLocalItem(String localRowId, long mailboxId) {
        long rowId = Long.parseLong(localRowId);
        mCurrent.add(() -> mRepository.deleteLocalItem(rowId, mailboxId));
    }

    public void updateItemWithClientId(String clientId, long mailboxKey, int status, String serverId, String changeKey,
                                       int tryCount, int syncDirty, ResponseResultItem result) {
        long rowId = Long.parseLong(clientId);
        mCurrent.add(() -> mRepository.applyAddResult(rowId, mailboxKey, serverId, changeKey, tryCount, syncDirty));
    }

    public void updateItemWithServerId(String serverId, String changeKey, String mailboxKey, int tryCount, int status,
                                       Integer syncDirty, Integer omissibleFlags, ResponseResultItem result) {
        long mailbox = Long.parseLong(mailboxKey);
        mCurrent.add(() -> mRepository.applyUpdateResult(serverId, changeKey, mailbox, tryCount, syncDirty, omissibleFlags));
    }

    public void addSeparatorOperation() {
        if (!mCurrent.isEmpty()) {
            mGroups.add(mCurrent);
            mCurrent = new ArrayList<>();
        }
    }

    public void safeExecute() {
        addSeparatorOperation();
        for (List<Runnable> group : mGroups) {
            try {
                for (Runnable op : group) {
                    op.run();
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        mGroups.clear();
    }

    public void clear() {
        mGroups.clear();
        mCurrent.clear();
    }
}

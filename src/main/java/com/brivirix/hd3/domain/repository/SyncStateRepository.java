package com.brivirix.hd3.domain.repository;

import android.accounts.Account;

import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.HashMap;
import java.util.Map;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.MutableSharedFlow;
import kotlinx.coroutines.flow.SharedFlowKt;

/**
 * Per-authority sync switches of the phone's accounts (kept here instead of the system's sync
 * framework) and the stream of manual folder-sync requests per account.
 */
public class SyncStateRepository {
    private final Map<String, Boolean> mSyncable = new HashMap<>();
    private final Map<String, Boolean> mAutomatic = new HashMap<>();
    private final Map<Long, MutableSharedFlow<Integer>> mFolderRequests = new HashMap<>();

    private static String key(Account account, String authority) {
        return account.type + "/" + account.name + "/" + authority;
    }

    public synchronized boolean getIsSyncable(Account account, String authority) {
        Boolean value = mSyncable.get(key(account, authority));
        return value != null && value;
    }

    public synchronized void setIsSyncable(Account account, String authority, boolean syncable) {
        mSyncable.put(key(account, authority), syncable);
    }

    /** True unless sync was switched off for the authority (new accounts sync automatically). */
    public synchronized boolean getSyncAutomatically(Account account, String authority) {
        Boolean value = mAutomatic.get(key(account, authority));
        return value == null || value;
    }

    public synchronized void setSyncAutomatically(Account account, String authority, boolean sync) {
        mAutomatic.put(key(account, authority), sync);
    }

    private synchronized MutableSharedFlow<Integer> folderRequests(long accountId) {
        MutableSharedFlow<Integer> flow = mFolderRequests.get(accountId);
        if (flow == null) {
            flow = SharedFlowKt.MutableSharedFlow(0, 64, BufferOverflow.DROP_OLDEST);
            mFolderRequests.put(accountId, flow);
        }
        return flow;
    }

    /** Emits the mailbox kind of every manual sync request of the account (-1 = all kinds). */
    public Flow<Integer> monitorIntentSyncFolder(AccountEntity account) {
        return folderRequests(account.getId());
    }

    public void notifySyncFolder(AccountEntity account, int mailboxKind) {
        folderRequests(account.getId()).tryEmit(mailboxKind);
    }
}

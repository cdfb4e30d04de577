/*
 * Turns a sync request bundle into queued work. beginProcessing reads the request flags and
 * mailbox ids from the extras. If the request is implicit and the stored account's sync key is no
 * longer initial, it stops there. Otherwise it enqueues one command per known mailbox through
 * enqueueSyncItems, writes the mailbox kind into the extras and passes them to the sync job
 * creator. The delta count and extra type fixed at construction go into every enqueued command,
 * and manual requests also notify the sync state repository after scheduling.
 */
package com.brivirix.hd3.engine.service;

import android.accounts.Account;
import android.os.Bundle;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.EasConstants;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.JobWorkerManager;
import com.brivirix.hd3.domain.model.SyncKey;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.SyncStateRepository;
import com.brivirix.hd3.engine.extension.StringExtensionKt;

import java.util.ArrayList;

public class RequestCommandHandler {
    private static String TAG = "RequestCommandHandler";

    private final Account mAccount;
    /**
     * Only the sign matters: a value above zero makes every enqueued command carry loadMore true,
     * for example 25 gives "true" and 0 gives "false".
     */
    private final int mDeltaMessageCount;
    private final int mDeltaExtraType;
    private final SyncStateRepository mSyncStateRepository;
    private final AccountRepository mAccountRepository;
    private final JobWorkerManager mJobWorkerManager;
    private final MailboxRepository mMailboxRepository;
    private final EasCommandRepository mCommandRepository;

    public RequestCommandHandler(Account account, int contentResolverDeltaMessageCount, int contentResolverDeltaExtraType, DomainFactory factory) {
        mSyncStateRepository = factory.getSyncStateRepository();
        mAccountRepository = factory.getAccountRepository();
        mJobWorkerManager = factory.getJobWorkerManager();
        mMailboxRepository = factory.getMailboxRepository();
        mCommandRepository = factory.getEasCommandRepository();
        mAccount = account;
        mDeltaMessageCount = contentResolverDeltaMessageCount;
        mDeltaExtraType = contentResolverDeltaExtraType;
    }

    /**
     * Returns false only when an implicit request is ignored, and true once the job has been
     * handed off. The caller's bundle is modified in place.
     */
    public boolean beginProcessing(Bundle extras, int mailboxKind) {
        final boolean accountOnly = MailboxEntity.isAccountOnlyExtras(extras);
        final boolean pushOnly = MailboxEntity.isPushOnlyExtras(extras);
        final long[] mailboxIds = MailboxEntity.getMailboxIdsFromBundle(extras);
        final boolean isManualSync = extras.getBoolean("__extra_manual__");
        final boolean isFolderSync = extras.containsKey("extra_folder_sync");
        // When the key is absent, "SYNC_FROM_USER" is used. The value is passed unchanged as
        // syncFrom to every enqueued command.
        final String syncFrom = extras.getString("EXTRA_SYNC_FROM", "SYNC_FROM_USER");

        Log.i(TAG, "accountOnly=" + accountOnly);
        Log.i(TAG, "pushOnly=" + pushOnly);
        Log.i(TAG, "manualSync=" + isManualSync);

        // Only the calendar and contacts kinds get this extra log line, and both blocks log the
        // same format.
        if (mailboxKind == MailboxEntity.KIND_CALENDAR) {
            LogTimber.i("Sync requested. %d, %b, %b, %b, [%s]", mailboxKind, accountOnly, pushOnly, isManualSync, StringExtensionKt.toCsv(mailboxIds));
        }

        if (mailboxKind == MailboxEntity.KIND_CONTACTS) {
            LogTimber.i("Sync requested. %d, %b, %b, %b, [%s]", mailboxKind, accountOnly, pushOnly, isManualSync, StringExtensionKt.toCsv(mailboxIds));
        }

        // 명시적인 요청이 아니면 계정의 초기 동기화 전에만 sync를 허용함
        if (!isGenericReqStatus(accountOnly, pushOnly, mailboxIds, isManualSync, isFolderSync)) {
            AccountEntity entity = mAccountRepository.getAccount(mAccount.name);
            // If no account record exists, the initial-sync check is skipped and the request goes
            // ahead as if explicit.
            if (entity != null) {
                String syncKey = entity.getSyncKey();
                // Any non-initial key means the account has already synced once, so an implicit
                // request returns false before anything is enqueued or scheduled.
                boolean isInitialSync = SyncKey.isInitialSyncKey(syncKey);
                if (!isInitialSync) {
                    LogTimber.i("Ignored an implicit sync request from the system. (EmailAddress %s)", mAccount.name);
                    return false;
                }
            }
        }

        // The boolean is computed here from the constructor count. The list of enqueued ids
        // returned by enqueueSyncItems is not used by this method.
        if (mailboxIds != null) {
            enqueueSyncItems(mailboxIds, syncFrom,
                    mDeltaMessageCount > 0,
                    mDeltaExtraType);
        }

        LogTimber.i("sync requested mailbox id(s) :%s, mailboxKind=%d", StringExtensionKt.toCsv(mailboxIds), mailboxKind);

        // Both keys are written before syncPending receives the bundle, so the job sees the
        // mailbox kind and extra_schedule set to false.
        extras.putInt("EXTRA_KIND_MAILBOX", mailboxKind);
        extras.putBoolean("extra_schedule", false);
        mJobWorkerManager.getSyncJobCreator().syncPending(mAccount, mailboxKind, extras);

        // Manual 사용자 동기화 상태를 전달한다.
        if (isManualSync) {
            // The account is looked up again here because the earlier lookup only runs for
            // implicit requests.
            AccountEntity account = mAccountRepository.getAccount(mAccount.name);
            if (account != null) {
                mSyncStateRepository.notifySyncFolder(account, mailboxKind);
            }
        }

        return true;
    }

    /**
     * A request counts as explicit if it is account-only, push-only, manual, or a folder sync. It
     * is also explicit if it has any mailbox id array, even an empty one. Only when all five are
     * absent is it treated as an implicit system request.
     */
    private boolean isGenericReqStatus(boolean accountOnly, boolean pushOnly, long[] mailboxIds, boolean isManualSync, boolean isFolderSync) {
        if (accountOnly) {
            return true;
        }
        if (pushOnly) {
            return true;
        }
        if (mailboxIds != null) {
            return true;
        }
        if (isManualSync) {
            return true;
        }
        if (isFolderSync) {
            return true;
        }

        return false;
    }

    public void endProcessing() {
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns the ids that resolved to a
     * mailbox, in input order. Unknown ids are logged and skipped, and duplicate ids are enqueued
     * once per occurrence.
     */
    public ArrayList<Long> enqueueSyncItems(long[] mailboxIds, String syncFrom, boolean loadMore, int extraType) {
        if (EasConstants.LOGVV) {
            Log.v(TAG, "enqueueSyncItems invoked..." + String.format("mailboxIds[%s]", StringExtensionKt.toCsv(mailboxIds)));
        }
        if (mailboxIds == null || mailboxIds.length == 0) {
            LogTimber.i("mailboxIds is empty");
            return null;
        }

        final ArrayList<Long> syncableMailboxId = new ArrayList<>();
        for (long id : mailboxIds) {
            MailboxEntity mailboxEntity = mMailboxRepository.getMailbox(id);
            if (mailboxEntity == null) {
                LogTimber.e("enqueueSyncItems : Null folderInfo fetched...");
                continue;
            }

            // Each command carries the mailbox's id, account key and type, plus syncFrom,
            // extraType and loadMore converted to the string "true" or "false".
            mCommandRepository.enqueue(mailboxEntity.getId(),
                    mailboxEntity.getAccountKey(),
                    mailboxEntity.getType(), syncFrom,
                    extraType, String.valueOf(loadMore));

            if (EasConstants.LOGV) {
                Log.v(TAG, "adding command 'SYNC_ITEMS' - type:" + mailboxEntity.getType() + ", serverId:" + mailboxEntity.getServerId());
            }

            syncableMailboxId.add(id);
        }

        return syncableMailboxId;
    }
}

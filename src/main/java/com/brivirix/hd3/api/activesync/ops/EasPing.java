package com.brivirix.hd3.api.activesync.ops;

import android.accounts.Account;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobPing;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainConstsKt;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;
import com.brivirix.hd3.engine.eas.handler.FolderSyncHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * EAS Ping (push) of one account: holds a Ping request open until the server reports changes,
 * and can be aborted or restarted from another thread.
 */
public class EasPing implements CommandNotifier {
    /** Receiver of a push account's ping outcome. */
    public interface PushFallback {
    }

    public static final int STOPPED_REASON_NONE = 0;
    public static final int STOPPED_REASON_ABORT = 1;
    public static final int STOPPED_REASON_RESTART = 2;
    /** Ping status: heartbeat expired without changes. */
    public static final int STATUS_NO_CHANGES = 1;
    /** Ping status: changes in at least one folder. */
    public static final int STATUS_CHANGES_FOUND = 2;
    /** Engine status of a ping that was stopped. */
    public static final int STATUS_STOPPED = -501;
    /** Ping status: the heartbeat is out of the server's range. */
    public static final int STATUS_HEARTBEAT_OUT_OF_RANGE = 5;
    /** Ping status: more folders than the server watches. */
    public static final int STATUS_TOO_MANY_FOLDERS = 6;
    /** Ping status: the folder hierarchy changed. */
    public static final int STATUS_FOLDER_SYNC_NEEDED = 7;
    private static final String TAG = "EasPing";
    /** Seconds the server holds a ping when nothing changes, until it says otherwise. */
    private static final int DEFAULT_HEARTBEAT = 470;
    /** Folder kind -> the content authority that syncs it and the EAS class of its items. */
    private static final Map<Integer, String[]> KINDS = Map.of(
            MailboxEntity.KIND_EMAIL, new String[]{DomainConstsKt.getDefaultProvider(), "Email"},
            MailboxEntity.KIND_CALENDAR, new String[]{CalendarContract.AUTHORITY, "Calendar"},
            MailboxEntity.KIND_CONTACTS, new String[]{ContactsContract.AUTHORITY, "Contacts"},
            MailboxEntity.KIND_TASKS, new String[]{TaskEntity.AUTHORITY, "Tasks"},
            MailboxEntity.KIND_NOTES, new String[]{NoteEntity.AUTHORITY, "Notes"});
    /** Time the watchdog allows a held ping beyond its timeout. */
    private static final long WATCHDOG_ALLOWANCE = 60 * 1000L;

    private final Context mContext;
    private final long mAccountId;
    private final AccountEntity mAccount;
    private final Account mAmAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    private final AccountRepository mAccountRepository;

    private final Object mLock = new Object();
    private NxCommonRequest mPendingRequest;
    private boolean mStopped;
    private int mStoppedReason = STOPPED_REASON_NONE;
    private int mHeartbeat = DEFAULT_HEARTBEAT;
    private int mMaxFolders = Integer.MAX_VALUE;

    public EasPing(Context context, AccountEntity account, Account amAccount, CommandAlarm commandAlarm,
                   PushFallback pushFallback, AllowSyncOption allowSyncOption, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mAccountId = account.getId();
        mAmAccount = amAccount;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mAccountRepository = domainFactory.getAccountRepository();
    }

    /**
     * Pings for the given authorities' folders.
     *
     * @return the Ping status (1 no changes, 2 changes, 5 heartbeat out of range, 6 too many folders,
     * 7 folder sync needed), or {@link #STATUS_STOPPED}
     */
    public int doPing(Set<String> authsToSync, boolean waitForResponse) {
        final AccountEntity account = getAccount();
        if (account == null || isStopped()) {
            return STATUS_STOPPED;
        }
        final Map<String, String> folders = new LinkedHashMap<>();
        for (MailboxEntity mailbox : mDomainFactory.getMailboxRepository().getMailboxes(mAccountId)) {
            final String[] kind = KINDS.get(MailboxEntity.getKindMailbox(mailbox.getType()));
            if (mailbox.getServerId() != null && kind != null && authsToSync.contains(kind[0])
                    && folders.size() < mMaxFolders) {
                folders.put(mailbox.getServerId(), kind[1]);
            }
        }
        if (folders.isEmpty()) {
            LogTimber.tag(TAG, mAccountId).i("no folder to ping");
            return STATUS_STOPPED;
        }
        final JobPing job = new JobPing(mContext, this, mDomainFactory, mHeartbeat, folders);
        final int status;
        try {
            final EasConnection connection = new EasConnection(mContext, account, mCommandAlarm, mDomainFactory);
            status = job.run(account, connection.auth());
        } catch (IOException e) {
            if (getStoppedReason() != STOPPED_REASON_NONE) {
                return STATUS_STOPPED;
            }
            return EasCommonException.handleException(mContext, TAG, e);
        }
        LogTimber.tag(TAG, mAccountId).d("Ping status %d, changed %s", status, job.getChangedFolders());
        if (status == STATUS_CHANGES_FOUND) {
            for (String serverId : job.getChangedFolders()) {
                final long mailboxId = mDomainFactory.getMailboxRepository().findMailBoxKey(mAccountId, serverId);
                if (mailboxId != -1L) {
                    mDomainFactory.getSyncServiceManager().requestSyncForMailbox(account.getEmailAddress(),
                            account.getProtocolType(), mailboxId);
                }
            }
        } else if (status == STATUS_HEARTBEAT_OUT_OF_RANGE && job.getHeartbeat() > 0) {
            mHeartbeat = job.getHeartbeat();
        } else if (status == STATUS_TOO_MANY_FOLDERS && job.getMaxFolders() > 0) {
            mMaxFolders = job.getMaxFolders();
        } else if (status == STATUS_FOLDER_SYNC_NEEDED) {
            new FolderSyncHandler(mContext, account, mCommandAlarm, mDomainFactory).doFolderSync();
        }
        return status;
    }

    /** Stops the ping: the open request is aborted, or the next one is not sent. */
    public void abort() {
        stop(STOPPED_REASON_ABORT);
    }

    /** Ends the open ping so that it is sent again (e.g. with other folders). */
    public void restart() {
        stop(STOPPED_REASON_RESTART);
    }

    private void stop(int reason) {
        synchronized (mLock) {
            mStoppedReason = reason;
            if (mPendingRequest != null) {
                mPendingRequest.abort();
            } else {
                mStopped = true;
            }
        }
    }

    public void clearStatus() {
        synchronized (mLock) {
            mStopped = false;
            mStoppedReason = STOPPED_REASON_NONE;
        }
    }

    public boolean isStopped() {
        synchronized (mLock) {
            return mStopped;
        }
    }

    public int getStoppedReason() {
        synchronized (mLock) {
            return mStoppedReason;
        }
    }

    /** True while the account still exists and the ping was not stopped. */
    public boolean isPushMode() {
        return getAccount() != null && !isStopped();
    }

    /** True when the ping ended normally or because of a user's restart. */
    public boolean isSuccessOrUserAction(int pingStatus) {
        return pingStatus == STATUS_NO_CHANGES || pingStatus == STATUS_CHANGES_FOUND
                || (pingStatus == STATUS_STOPPED && getStoppedReason() == STOPPED_REASON_RESTART);
    }

    /** The stored account; null once it was removed. */
    public AccountEntity getAccount() {
        return mAccountRepository.getAccount(mAccountId);
    }

    public long getAccountId() {
        return mAccountId;
    }

    public Account getAmAccount() {
        return mAmAccount;
    }

    public String getName() {
        return mAmAccount != null ? mAmAccount.name : mAccount.getEmailAddress();
    }

    @Override
    public void onRequestPrepared(NxCommonRequest request, int timeout) {
        synchronized (mLock) {
            mPendingRequest = request;
            if (mStopped) {
                request.abort();
            }
        }
        mCommandAlarm.setAlarm(System.currentTimeMillis(), request, timeout + WATCHDOG_ALLOWANCE);
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {
        synchronized (mLock) {
            mPendingRequest = null;
        }
        mCommandAlarm.clearAlarm(request);
    }

    @Override
    public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
    }
}

/*
 * Runs one folder-hierarchy sync for an account and returns a status code, picking the job by the
 * account's protocol type. doFolderSync sets the repository sync mark and broadcasts the start,
 * runs runFolderHierarchy, then clears the mark and broadcasts the end. The ActiveSync branch
 * retries once on some statuses, maps status 1 to 0, and restores backed-up settings after a first
 * sync. The handler passes itself to the jobs as their interrupt status.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobSyncFolderHierarchy;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.ews.ops.EWSSharedFolder;
import com.brivirix.hd3.api.gsuite.job.GmailJobFolderHierarchy;
import com.brivirix.hd3.api.imap.job.JobImapFolderHierarchy;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.AppBackupManager;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.engine.AbstractSyncHandler;
import com.brivirix.hd3.engine.FolderInitHandler;

public class FolderSyncHandler extends AbstractSyncHandler implements CommandInterruptStatus {

    // logging tag
    public static final String TAG = "EasFolderSyncHandler";
    /**
     * Android account built from the entity's email address and account-manager type, used only
     * for the start and done broadcasts.
     */
    private final Account mAmAccount;

    private final EnvironmentManager mEnvManager;
    private final AppBackupManager mBackupManager;
    private final CrashReportManager mCrashManager;

    public FolderSyncHandler(Context context, AccountEntity account, CommandAlarm commandAlarm,
                         DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
        mEnvManager = domainFactory.getEnvManager();
        mBackupManager = domainFactory.getBackupManager();
        mCrashManager = domainFactory.getCrashReportManager();
        mAmAccount = new Account(mAccount.getEmailAddress(), account.getAccountManagerType());
    }


    /**
     * The finally clears the sync mark and sends the done broadcast even if runFolderHierarchy
     * throws, for example on an unknown protocol; the exception then propagates and the log line
     * is skipped.
     */
    public int doFolderSync() {
        int result;
        onStartFolderHierarchy(mAmAccount);
        try {
            result = runFolderHierarchy();
        } finally {
            onDoneFolderHierarchy(mAmAccount);
        }

        LogTimber.tag(TAG, mAccount.getId()).d("doFolderSync done. %d", result);
        return result;
    }

    private int runFolderHierarchy() {
        LogTimber.tag(TAG, mAccount.getId()).d("Sending Account syncKey: " +  mAccount.getSyncKey());
        // An empty or null key is stored as "0" before any branch runs, so the ActiveSync branch's
        // initial-sync check treats a missing key as a first sync.
        if (TextUtils.isEmpty(mAccount.getSyncKey())) {
            mAccount.setSyncKey("0");
        }

        final int protocolType = mAccount.getProtocolType();

        // 2: EWS shared folders, 1: IMAP, 3: Gmail
        if (protocolType == AccountEntity.PROTOCOL_EWS || protocolType == AccountEntity.PROTOCOL_GMAIL || protocolType == AccountEntity.PROTOCOL_IMAP) {

            // When folder initialisation finishes for an account, its callback asks the sync
            // service to request that account's first items.
            final FolderInitHandler initHandler = new FolderInitHandler(mContext, mCommandAlarm, mDomainFactory,
                    accountEntity -> {
                        mSyncServiceManager.requestFirstSyncItems(accountEntity,
                                true);
                    });

            // Receive-side host auth is fetched, or created if absent, and handed to whichever of
            // the three jobs runs.
            HostAuthEntity hostAuth =  mAccountRepository.getOrCreateHostAuthRecv(mAccount);
            if (protocolType == AccountEntity.PROTOCOL_EWS) {
                final EWSSharedFolder task = new EWSSharedFolder(mContext, mAccount, mCommandAlarm, mDomainFactory);
                return task.syncFolderHierarchy(EWSClassType.ALL_SHARED_FOLDERS, null, mAccount, hostAuth, initHandler);
            } else if (protocolType == AccountEntity.PROTOCOL_IMAP){
                final JobImapFolderHierarchy job = new JobImapFolderHierarchy(mContext,
                        this,
                        mAccount, hostAuth, initHandler, mDomainFactory);
                // A JobCommonException is logged and turned into STATUS_GENERAL_FAILURE, so the
                // caller gets a status code instead of the exception.
                try {
                    return job.call(mAccount);
                } catch (JobCommonException e) {
                    e.printStackTrace();
                    LogTimber.wtf(e);
                    return EasCommonException.STATUS_GENERAL_FAILURE;
                }
            } else {
                final GmailJobFolderHierarchy job = new GmailJobFolderHierarchy(mContext,
                        this,
                        mAccount, hostAuth, initHandler, mDomainFactory);
                try {
                    return job.run(mAccount, null);
                } catch (JobCommonException e) {
                    e.printStackTrace();
                    LogTimber.wtf(e);
                    return EasCommonException.STATUS_GENERAL_FAILURE;
                }
            }
        } else if (protocolType == AccountEntity.PROTOCOL_EAS) {
            // Exchange ActiveSync
            final FolderInitHandler initHandler = new FolderInitHandler(mContext, mCommandAlarm, mDomainFactory,
                    accountEntity -> {
                        mSyncServiceManager.requestFirstSyncItems(accountEntity,
                                true);
                    });

            // Declared outside the try so the finally block can log whatever value it last held,
            // including codes set in the catch blocks.
            int status = 0;
            try {
                final JobSyncFolderHierarchy job = new JobSyncFolderHierarchy(mContext,
                        mAccount, mHostAuth, this, this, initHandler, mDomainFactory);
                // Read before any run, so it records whether this sync started from key "0",
                // however the runs leave the key.
                final boolean initSync = "0".equals(mAccount.getSyncKey());
                status = job.run(mAccount, getAuth(true));
                // For 6, 8, 9 or 11 the job runs exactly once more and the second result replaces
                // the first; for example 8 then 1 takes the success path, while 8 then 8 is
                // returned as 8.
                switch (status) {
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                        // try the folder sync once more
                        status = job.run(mAccount, getAuth(true));
                        break;
                    // The IllegalStateException is caught by the general catch below, so status 10
                    // ends with 131085 being returned.
                    case 10:
                        throw new IllegalStateException("FolderSync command request that contains a semantic or syntactic error was sent...");
                    default:
                        break;
                }

                // Status 1 is the only value turned into 0; every other status is returned
                // unchanged.
                if (status == 1) {
                    // restore backed-up settings after the first folder sync
                    if (initSync) {
                        // An import failure goes to the crash report manager but does not fail the
                        // folder sync. The finally clears the stored setting whether or not the
                        // import worked, so it is applied at most once.
                        try {
                            mBackupManager.importSetting(mAccount.getEmailAddress());
                        } catch (Exception e) {
                            e.printStackTrace();
                            mCrashManager.sendException(e);
                        } finally {
                            mBackupManager.clearSetting();
                        }
                    }
                    return 0;
                }
                return status;
            } catch (EasCommonException e) {
                status = e.getStatusCode();
                return status;
            } catch (Exception e) {
                status = 131085;
                return status;
            } finally {
                // Logs the raw status, so a successful sync logs 1 while the caller receives 0.
                LogTimber.tag(TAG, mAccount.getId()).i("Folder hierarchy response :" + status);
            }
        } else {
            throw NPDebug.shouldNotBeHere();
        }
    }

    /**
     * Clears the sync mark that onStartFolderHierarchy set and announces that the hierarchy sync
     * has ended.
     */
    private void onDoneFolderHierarchy(Account amAccount) {
        mAccountRepository.updateSyncMark(mAccount, false);
        mEnvManager.broadcastHierarchyDone(amAccount);
    }

    private void onStartFolderHierarchy(Account amAccount) {
        mAccountRepository.updateSyncMark(mAccount, true);
        mEnvManager.broadcastHierarchyStart(amAccount);
    }

    /**
     * Always false, so jobs given this handler as their interrupt status never see an interruption
     * request from it.
     */
    @Override
    public boolean isInterrupted() {
        return false;
    }
}

/*
 * Fetches the first sync key for one mailbox by running an initial-sync job, using an adapter
 * chosen for the mailbox's folder class. performSync first checks that the mailbox key is still
 * initial, then runs the job with fresh auth properties and reduces every outcome to an int
 * status: 0 for success, 5 for a non-initial key, otherwise the job status or the code derived
 * from an exception.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobInitialSync;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.engine.SyncAdapterFactory;

import java.util.Properties;

/**
 * Handler of 1st syncKey get operation
 */
public class InitMailboxSyncHandler extends EasSyncHandler {
    // tags for logging
    private static final String TAG = "InitMailboxSyncHandler";

    /**
     * Supplies the init-sync adapter for the collection type derived from the mailbox type.
     */
    private final SyncAdapterFactory adapterFactory;

    public InitMailboxSyncHandler(
            Context context, AccountEntity account, MailboxEntity mailbox,
            SyncAdapterFactory adapterFactory,
            CommandAlarm commandAlarm,
            DomainFactory domainFactory) {

        super(context, account, mailbox, commandAlarm, domainFactory);
        this.adapterFactory = adapterFactory;
    }

    public int performSync() {

        final String syncKey = getMailbox().getSyncKey();
        final String collectionType = MailboxEntity.getFolderClass(getMailbox().getType());

        LogTimber.tag(TAG, mAccount.getId()).d("Init Sync start. [%s, DisplayName[%s], Id[%d], ServerId[%s], Type[%d]]"
                , collectionType, getMailbox().getDisplayName(), getMailbox().getId(), getMailbox().getServerId(), getMailbox().getType());

        // A key such as "42" returns 5 at once, without building an adapter or contacting the
        // server.
        if (!isInitSyncKey(syncKey)) {
            // If our Key isn't "0", something is wrong...
            LogTimber.tag(TAG).w("invalid init sync key: %s", syncKey);
            return 5;
        }

        final BaseJobSyncAdapter adapter = adapterFactory.createInitSyncAdapter(this, collectionType);
        try {
            final Properties authProp = getAuth(true);
            final JobInitialSync task = new JobInitialSync(mContext, this, adapter, getMailbox().getServerId(), getAccount(), getMailbox(), mDomainFactory);
            final int status = task.run(mAccount, authProp);
            // Only job status 1 counts as success and leads to the final return of 0; any other
            // status is returned as it came.
            if (status != 1) {
                LogTimber.tag(TAG).d("Init Sync has failed. ServerId[%s] , statusCode: %d", getMailbox().getServerId(), status);
                return status;
            }
            LogTimber.tag(TAG).d("Init Sync has finished. ServerId[%s], first syncKey[%s]", getMailbox().getServerId(), adapter.getSyncKey());
        } catch (Exception e) {
            // Unwraps one level of cause, so a wrapped exception is classified by its underlying
            // error; deeper causes are not unwrapped.
            if (e.getCause() instanceof Exception) {
                e = (Exception) e.getCause();
            }
            int statusCode = EasCommonException.handleException(mContext, TAG, e);
            LogTimber.tag(TAG).d("Init Sync has failed. ServerId[%s] , statusCode: %d", getMailbox().getServerId(), statusCode);
            return statusCode;
        }

        return 0;
    }

    /**
     * Null, empty and "0" all count as initial keys, matching the "0" default used by the folder
     * sync.
     */
    private boolean isInitSyncKey(String syncKey) {
        return TextUtils.isEmpty(syncKey) || "0".equals(syncKey);
    }
}

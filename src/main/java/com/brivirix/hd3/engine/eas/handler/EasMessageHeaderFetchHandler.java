/*
 * Runs a single header fetch for one message and converts the outcome into this handler's integer
 * result codes. performSync first rejects non-email mailboxes and protocol versions below 12.0,
 * then runs a JobFetchMessageHeaderOperation with the account's auth. A status returned by the job
 * and a thrown EasCommonException are mapped by separate chains of checks. An IOException from
 * creating or running the job yields 5.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.Job;
import com.brivirix.hd3.api.activesync.job.JobFetchMessageHeaderOperation;
import com.brivirix.hd3.api.base.ops.MessageHeaderFetchOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.EmailServiceStatus;

import java.io.IOException;

public class EasMessageHeaderFetchHandler extends EasSyncHandler implements MessageHeaderFetchOperation {
    private static final String TAG = EasMimeCalendarFetchHandler.class.getSimpleName();
    private final boolean mOver2007;

    public EasMessageHeaderFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm, DomainFactory factory) {
        super(context, account, mailbox, alarm, factory);
        // Computed once from the protocol version; for servers below 12.0, performSync returns 7
        // without sending any request.
        mOver2007 = getProtocolVersion() >= 12.0;
    }

    public int performSync(MessageEntity message) {
        if (getMailbox().getType() >= MailboxEntity.TYPE_NOT_EMAIL) {
            return 5;
        }

        if (!mOver2007) {
            return 7;
        }

        int status;

        try {
            final Job job = new JobFetchMessageHeaderOperation(mContext, this, mAccount, getMailbox(), message, mDomainFactory);

            try {
                status = job.run(mAccount, getAuth(true));
                LogTimber.tag(TAG, mAccount.getId()).d("Fetch (message header) status: %d", status);

                // Job status 1 becomes 0. Other job statuses are classified by EasGlobalError, and
                // anything unrecognised falls back to 5.
                if (status == 1) {
                    status = 0;
                } else if (EasGlobalError.isNeedsProvisioning(status)) {
                    status = 6;
                } else if (EasGlobalError.isDeniedAccess(status)) {
                    status = 7;
                } else {
                    status = 5;
                }
            } catch (final EasCommonException e) {
                LogTimber.tag(TAG, mAccount.getId()).d("Fetch (message header) failed", e.getStatusCode());
                final int statusCode = e.getStatusCode();

                // The checks run in order and the first match wins. Specific codes such as 500
                // (giving 3) and the out-of-memory code (giving 13) are decided before the generic
                // EasGlobalError and network classifications. A code matching none of them gives
                // 3.
                if (statusCode == EasCommonException.STATUS_NEEDS_PROVISIONING || statusCode == EasCommonException.STATUS_PROVISIONING_FAILED) {
                    status = 6;
                } else if (statusCode == EasCommonException.STATUS_UNAUTHORIZED) {
                    status = 4;
                } else if (statusCode == 500) {
                    status = 3;
                } else if (statusCode == EasCommonException.STATUS_OUT_OF_MEMORY) {
                    LogTimber.tag(TAG, mAccount.getId()).d("** sync error (out_of_memory) and then retry only once.");
                    status = 13;
                } else if (JobCommonException.isCriticalIOException(statusCode)) {
                    status = 10;
                } else if (EasGlobalError.isNeedsProvisioning(statusCode)) {
                    status = 6;
                } else if (EasGlobalError.isDeniedAccess(statusCode)) {
                    status = 7;
                } else if (EasGlobalError.isTransientError(statusCode)) {
                    status = 3;
                } else if (EmailServiceStatus.GeneralErrors.isFatalNetworkError(statusCode)) {
                    status = 14;
                } else {
                    status = 3;
                }
            }
        } catch (IOException ignore) {
            LogTimber.tag(TAG, mAccount.getId()).d("Fetch (message header) IOException failed");
            status = 5;
        }

        return status;
    }
}

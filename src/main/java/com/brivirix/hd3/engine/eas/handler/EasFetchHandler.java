/*
 * Fetches one email message from the server and chooses the job by protocol version. Protocol 12.0
 * and later uses an item-operation job. Older protocols use a fetch adapter from the
 * SyncAdapterFactory, with a MIME job when HTML is allowed and a plain job otherwise. Whichever
 * job runs, its status or a thrown EasCommonException is mapped to a service status number. The
 * finally block writes the outcome back to the message: loaded flags on success, a fetch error on
 * out-of-memory, or a reset of the loaded state for a failed internal request.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.Job;
import com.brivirix.hd3.api.activesync.job.JobFetchItemOperation;
import com.brivirix.hd3.api.activesync.job.JobFetchSync;
import com.brivirix.hd3.api.activesync.job.JobMimeFetchSync;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.ops.MessageFetchItemOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.EmailServiceStatus;
import com.brivirix.hd3.engine.SyncAdapterFactory;

import java.io.IOException;

public class EasFetchHandler
        extends EasSyncHandler
        implements MessageFetchItemOperation {

    private static final String TAG = "EasFetchHandler";

    private final PolicyEntity mPolicy;
    private final SyncAdapterFactory mAdapterFactory;
    /**
     * Passed only to the item-operation job; the older-protocol jobs do not receive it.
     */
    private final boolean mFullFetch;
    private final boolean mHtmlEmail;
    private final boolean mOver2007;

    private static final int ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR = 7;
    private static final int SYNC_OBJECT_NOT_FOUND_ERROR = 8;
    /**
     * Supplied by the caller and reported to the jobs through getMessageFormat, unlike the body
     * fetch handler, which fixes it.
     */
    private int mMessageFormat;

    public EasFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox,
            SyncAdapterFactory adapterFactory, CommandAlarm alarm, int messageFormat,
            boolean fullFetch, DomainFactory factory) {
        super(context, account, mailbox, alarm, factory);
        final PolicyRepository policyRepository = factory.getPolicyRepository();
        mPolicy = policyRepository.restorePolicyWithIdProxy(account.getPolicyKey());
        mAdapterFactory = adapterFactory;
        mFullFetch = fullFetch;
        mHtmlEmail = getAllowHtmlEmail(mPolicy.getDontAllowHtml(), false);
        mOver2007 = getProtocolVersion() >= 12.0;
        mMessageFormat = messageFormat;
    }

    @Override
    public int getMessageFormat() {
        return mMessageFormat;
    }

    /**
     * Treated as an external request, so a failure does not reset the message's loaded state.
     */
    public int performSync(MessageEntity messageEntity) {
        return performSync(messageEntity, false);
    }

    /**
     * Returns 5 without any network call for non-email mailboxes. internalRequest changes only
     * what the finally block writes after a failure.
     */
    public int performSync(MessageEntity messageEntity, boolean internalRequest) {
        if (getMailbox().getType() >= MailboxEntity.TYPE_NOT_EMAIL) {
            return 5;
        }

        final JobSyncProxy.Configure configure = new JobSyncProxy.Configure(this, mPolicy,
                mHtmlEmail, 1);

        int result = 1;

        try {
            Job job = null;
            if (mOver2007) {
                job = new JobFetchItemOperation(mContext, this, mAccount, mAccountRepository
                        .getOrCreateHostAuthRecv(mAccount), configure, getMailbox(), messageEntity,
                        mFullFetch, mDomainFactory);

            } else {
                // The adapter supplies the sync key for the MIME job and is handed whole to the
                // plain job.
                BaseJobSyncAdapter adapter = mAdapterFactory.createFetchAdapter(this);
                if (mHtmlEmail) {
                    job = new JobMimeFetchSync(mContext, this,
                            adapter.getSyncKey(),
                            getMailbox().getServerId(), messageEntity, mDomainFactory);
                } else {
                    // A message already at loaded state 6 is not fetched again on this path.
                    if (messageEntity.getFlagLoaded() != 6) {
                        job = new JobFetchSync(mContext, this, adapter, configure, getMailbox()
                                .getServerId(), messageEntity.getServerId(),
                                getAccount(), getMailbox(), mDomainFactory);
                    } else {
                        // result is still 1 here, not 0, so the finally block does not mark the
                        // skipped message loaded.
                        return 0;
                    }
                }
            }

            try {
                result = job.run(mAccount, getAuth(true));
                if (result == 1) {
                    result = 0;
                } else if (EasGlobalError.isNeedsProvisioning(result)) {
                    LogTimber.tag(TAG, mAccount.getId())
                            .i("Fetch failed... " + result);
                    result = 6;
                } else if (EasGlobalError.isDeniedAccess(result)) {
                    LogTimber.tag(TAG, mAccount.getId()).i("Fetch failed... " + result);
                    result = 7;
                } else if (isObjectNotFoundError(result, mOver2007)) {
                    LogTimber.tag(TAG, mAccount.getId()).i("Fetch failed... " + result);
                    result = 14;
                } else {
                    LogTimber.tag(TAG, mAccount.getId()).i("Fetch failed... " + result);
                    result = 5;
                }

            } catch (EasCommonException e) {
                LogTimber.tag(TAG, mAccount.getId())
                        .i("(EasCommonException) Fetch failed... " + e.getStatusCode());
                int statusCode = e.getStatusCode();
                // Kept when the code matches no case and none of the checks in the default branch.
                result = 3;
                switch (statusCode) {
                    case EasCommonException.STATUS_NEEDS_PROVISIONING:
                    case EasCommonException.STATUS_PROVISIONING_FAILED:
                        result = 6;
                        break;

                    case EasCommonException.STATUS_UNAUTHORIZED:
                        result = 4;
                        break;

                    case 500:
                        result = 3;
                        break;

                    case EasCommonException.STATUS_OUT_OF_MEMORY:
                        LogTimber.tag(TAG, mAccount.getId())
                                .i("** sync error (out_of_memory) and then retry only once.");
                        result = statusCode; // recorded on the message below
                        // The early return still runs the finally block, which sees the
                        // out-of-memory code in result and records a fetch error on the message.
                        return 13;

                    default:
                        // Checked first, so a code that is both a critical I/O error and
                        // provisioning-related or transient maps to 10.
                        if (JobCommonException.isCriticalIOException(statusCode)) {
                            result = 10;

                        } else if (EasGlobalError.isNeedsProvisioning(statusCode)) {
                            result = 6;

                        } else if (EasGlobalError.isDeniedAccess(statusCode)) {
                            result = 7;

                        } else if (EasGlobalError.isTransientError(statusCode)) {
                            result = 3;

                        } else if (EmailServiceStatus.GeneralErrors.isFatalNetworkError(statusCode)) {
                            result = 14;

                        }
                        break;
                }
            }

        } catch (IOException e) {
            // Need to catch IOException and return an appropriate error code.
            result = 5;

        } finally {
            // Runs on every exit. The first chain is exclusive, so a failed internal request is
            // reset to loaded state 7 with fetch error 0 only when the failure was neither
            // out-of-memory nor binder-transaction.
            if (messageEntity != null) {
                if (result == 0) {
                    mMessageRepository.updateFlagLoaded(messageEntity, 1);
                } else if (result == EasCommonException.STATUS_OUT_OF_MEMORY
                        || result == Exceptions.STATUS_OUT_OF_BINDER_TRANSACTION) {
                    mMessageRepository.updateFetchError(messageEntity, 1);
                } else if (internalRequest) {
                    mMessageRepository.updateFlagLoadedAndFetchError(messageEntity,
                            7,
                            0);
                }

                // Success also sets the MIME loaded flag on every path, including the
                // item-operation one.
                if (result == 0) {
                    mMessageRepository.updateMimeFlagLoaded(messageEntity, 1);
                }
            }
        }

        return result;
    }

    /**
     * Status 7 counts as object not found on the item-operation path and status 8 on the
     * older-protocol paths, as the two constants are named.
     */
    private boolean isObjectNotFoundError(int statusCode, boolean over2007) {
        if (over2007) {
            return (statusCode == ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR);
        } else {
            return (statusCode == SYNC_OBJECT_NOT_FOUND_ERROR);
        }
    }
}

/*
 * Fetches the body of one email message through an item-operation job and converts the outcome
 * into the service's own status numbers. The constructor restores the account policy and fixes the
 * HTML setting and the protocol check once. performSync runs the job and maps either its returned
 * status or a thrown EasCommonException to a result. Its finally block then records success, or an
 * out-of-memory or binder-transaction failure, on the message through the message repository.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.Job;
import com.brivirix.hd3.api.activesync.job.JobFetchItemOperation;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.ops.MessageBodyFetchOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.EmailServiceStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * As a MessageBodyFetchOperation it reports a fixed message format to the job that calls back into
 * it.
 */
public class EasBodyFetchHandler
        extends EasSyncHandler
        implements MessageBodyFetchOperation {

    private static final String TAG = "EasBodyFetchHandler";
    private final PolicyEntity mPolicy;
    private final MessageRepository mMessageRepo;
    /**
     * Derived from the policy's don't-allow-HTML setting with false as the second argument, and
     * handed to the job configuration.
     */
    private final boolean mHtmlEmail;
    /**
     * True for protocol 12.0 and later; performSync refuses to run otherwise because it has only
     * the item-operation path.
     */
    private final boolean mOver2007;

    private static final int ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR = 7;
    private static final int SYNC_OBJECT_NOT_FOUND_ERROR = 8;

    public EasBodyFetchHandler(Context context,
            AccountEntity account,
            MailboxEntity mailbox,
            CommandAlarm alarm,
            DomainFactory factory) {
        super(context, account, mailbox, alarm, factory);
        final PolicyRepository policyRepository = factory.getPolicyRepository();
        mMessageRepo = factory.getMessageRepository();
        mPolicy = policyRepository.restorePolicyWithIdProxy(account.getPolicyKey());
        mHtmlEmail = getAllowHtmlEmail(mPolicy.getDontAllowHtml(), false);
        mOver2007 = getProtocolVersion() >= 12.0;
    }

    @Override
    public int getMessageFormat() {
        return 2;
    }

    /**
     * Returns 5 without contacting the server for non-email mailboxes (type at or above
     * TYPE_NOT_EMAIL) or for protocols below 12.0. A job status of 1 becomes 0. Other statuses are
     * tested for provisioning, access denial and object-not-found in that order, and 5 covers
     * anything left.
     */
    public int performSync(@NotNull MessageEntity messageEntity, boolean fullFetch) {
        if (getMailbox().getType() >= MailboxEntity.TYPE_NOT_EMAIL) {
            return 5;
        }
        if (!mOver2007) {
            return 5;
        }

        final JobSyncProxy.Configure configure = new JobSyncProxy.Configure(this, mPolicy,
                mHtmlEmail, 1);

        int result = 1;

        try {
            Job job = new JobFetchItemOperation(mContext, this, mAccount, mAccountRepository
                    .getOrCreateHostAuthRecv(mAccount), configure, getMailbox(), messageEntity,
                    fullFetch, mDomainFactory);

            try {
                result = job.run(mAccount, getAuth(true));
                if (result == 1) {
                    result = 0;
                } else if (EasGlobalError.isNeedsProvisioning(result)) {
                    LogTimber.tag(TAG).i("Fetch failed... " + result);
                    result = 6;
                } else if (EasGlobalError.isDeniedAccess(result)) {
                    LogTimber.tag(TAG).i("Fetch failed... " + result);
                    result = 7;
                } else if (isObjectNotFoundError(result, mOver2007)) {
                    LogTimber.tag(TAG).i("Fetch failed... " + result);
                    result = 14;
                } else {
                    LogTimber.tag(TAG).i("Fetch failed... " + result);
                    result = 5;
                }

            } catch (EasCommonException e) {
                LogTimber.tag(TAG).i("(EasCommonException) Fetch failed... " + e.getStatusCode());
                int statusCode = e.getStatusCode();
                // Default for a code that matches none of the cases below, including the checks in
                // the default branch.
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
                        LogTimber.tag(TAG).i("** sync error (out_of_memory) and then retry only once.");
                        result = statusCode; // recorded on the message below
                        // Returns 13 straight away, but the finally block still sees result equal
                        // to the out-of-memory code and records the fetch error on the message.
                        return 13;

                    default:
                        // Checked first, so a code that is both a critical I/O error and, for
                        // example, transient maps to 10.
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
            // Runs on every exit, including the early return of 13. Only result 0 marks the
            // message loaded, and results other than 0, the out-of-memory code or the
            // binder-transaction code leave the message untouched.
            if (messageEntity != null) {
                if (result == 0) {
                    mMessageRepo.updateFlagLoaded(messageEntity, 1);
                } else if (result == EasCommonException.STATUS_OUT_OF_MEMORY
                        || result == Exceptions.STATUS_OUT_OF_BINDER_TRANSACTION) {
                    mMessageRepo.updateFetchError(messageEntity, 1);
                }
            }
        }

        return result;
    }

    private boolean isObjectNotFoundError(int statusCode, boolean over2007) {
        if (over2007) {
            return (statusCode == ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR);
        } else {
            return (statusCode == SYNC_OBJECT_NOT_FOUND_ERROR);
        }
    }
}

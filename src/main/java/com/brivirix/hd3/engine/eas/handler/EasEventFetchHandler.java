/*
 * Fetches a single calendar event from the server with an item-operation job and turns the outcome
 * into a service status number. The constructor loads the account policy, the calendar repository,
 * the HTML setting and a protocol 16.0 check. performSync checks the protocol, the mailbox kind
 * and the event's server id, runs the job, and maps either its status or a thrown
 * EasCommonException. Unlike the message fetch handlers, it writes nothing back to a repository
 * afterwards.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.Job;
import com.brivirix.hd3.api.activesync.job.JobEventFetchItemOperation;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.EmailServiceStatus;

import java.io.IOException;

public class EasEventFetchHandler
        extends EasSyncHandler {

    private static final String TAG = "EasEventFetchHandler";
    private final PolicyEntity mPolicy;
    private final CalendarRepository mCalendarRepo;
    private final boolean mHtmlEmail;
    /**
     * True for protocol 16.0 and later; performSync returns 5 otherwise.
     */
    private final boolean mOver2016;

    private static final int ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR = 7;
    private static final int SYNC_OBJECT_NOT_FOUND_ERROR = 8;

    public EasEventFetchHandler(Context context,
            AccountEntity account,
            MailboxEntity mailbox,
            CommandAlarm alarm,
            DomainFactory factory) {
        super(context, account, mailbox, alarm, factory);
        final PolicyRepository policyRepository = factory.getPolicyRepository();
        mPolicy = policyRepository.restorePolicyWithIdProxy(account.getPolicyKey());
        mCalendarRepo = factory.getCalendarRepository();
        mHtmlEmail = getAllowHtmlEmail(mPolicy.getDontAllowHtml(), false);
        mOver2016 = getProtocolVersion() >= 16.0;
    }

    /**
     * Preconditions, checked in order: protocol 16.0 or later, a calendar-kind mailbox, and a
     * non-empty server id stored for eventId. Any failure returns 5 before the job is built. A job
     * status of 1 becomes 0.
     */
    public int performSync(long eventId) {
        if (!mOver2016) {
            return 5;
        }

        final int kind = MailboxEntity.getKindMailbox(getMailbox().getType());
        if (kind != MailboxEntity.KIND_CALENDAR) {
            return 5;
        }

        final JobSyncProxy.Configure configure = new JobSyncProxy.Configure(this, mPolicy,
                mHtmlEmail, 1);

        int result = 1;

        // Translates the local event id into the server id the job needs; an empty or null id ends
        // the fetch with 5.
        String serverId = mCalendarRepo.getEventServerId(eventId);
        if (TextUtils.isEmpty(serverId)) {
            return 5;
        }

        try {
            // Uses the handler's mHostAuth directly, rather than the receive host auth that the
            // message fetch handlers get from the account repository.
            Job job = new JobEventFetchItemOperation(mContext, this, mAccount, configure,
                    getMailbox(), mHostAuth, eventId, serverId, mDomainFactory);

            try {
                result = job.run(mAccount, getAuth(true));
                if (result == 1) {
                    result = 0;
                } else if (EasGlobalError.isNeedsProvisioning(result)) {
                    LogTimber.tag(TAG, mAccount.getId())
                            .d("Fetch failed... " + result);
                    result = 6;
                } else if (EasGlobalError.isDeniedAccess(result)) {
                    LogTimber.tag(TAG, mAccount.getId())
                            .d("Fetch failed... " + result);
                    result = 7;
                } else if (isObjectNotFoundError(result, mOver2016)) {
                    LogTimber.tag(TAG, mAccount.getId())
                            .d("Fetch failed... " + result);
                    result = 14;
                } else {
                    LogTimber.tag(TAG, mAccount.getId())
                            .d("Fetch failed... " + result);
                    result = 5;
                }

            } catch (EasCommonException e) {
                LogTimber.tag(TAG, mAccount.getId())
                        .d("(EasCommonException) Fetch failed... " + e.getStatusCode());
                int statusCode = e.getStatusCode();
                // Stays 3 when the code matches no case and none of the checks in the default
                // branch.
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
                                .d("** sync error (out_of_memory) and then retry only once.");
                        // Returns 13 directly; nothing is recorded, because this handler has no
                        // finally block.
                        return 13;

                    default:
                        // Order matters: a code that is a critical I/O error maps to 10 even if a
                        // later check would also match it.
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
        }

        return result;
    }

    /**
     * Compares against status 7 when the flag is set and 8 otherwise.
     */
    private boolean isObjectNotFoundError(int statusCode, boolean over2016) {
        if (over2016) {
            return (statusCode == ITEM_OPERATION_OBJECT_NOT_FOUND_ERROR);
        } else {
            return (statusCode == SYNC_OBJECT_NOT_FOUND_ERROR);
        }
    }
}

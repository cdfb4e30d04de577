package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.status.EasGlobalError;

import java.io.IOException;
import java.util.Properties;

/**
 * Runs one message-level job that a protocol handler creates through its {@link Callback},
 * and turns the outcome into a sync status (0 success, 3 transient, 4 auth, 5 failure,
 * 6 provisioning, 7 access denied, 10 critical I/O).
 */
public abstract class BaseSyncHandler<T> {

    /** The protocol side: builds the job and gives the connection properties. */
    public interface Callback<T> {
        JobExecutor createExecutor(CommandAlarm alarm, AccountEntity account, MailboxEntity mailbox,
                                   MessageEntity message, T param) throws IOException;

        Properties getAuthInfo(boolean changePingSeq) throws JobCommonException;
    }

    protected final AccountEntity mAccount;
    protected final MailboxEntity mMailbox;
    protected final CommandAlarm mCommandAlarm;
    protected final DomainFactory mDomainFactory;
    protected final Callback<T> mCallback;

    protected BaseSyncHandler(Context context, AccountEntity account, MailboxEntity mailbox,
                              CommandAlarm commandAlarm, DomainFactory domainFactory, Callback<T> callback) {
        mAccount = account;
        mMailbox = mailbox;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mCallback = callback;
    }

    protected abstract String getTag();

    protected int execute(MessageEntity message, T param) {
        try {
            final Properties auth = mCallback.getAuthInfo(true);
            final JobExecutor executor = mCallback.createExecutor(mCommandAlarm, mAccount, mMailbox, message, param);
            final int status = executor.run(mAccount, auth);
            LogTimber.tag(getTag(), mAccount.getId()).d("job status: %d", status);
            if (status == 1) {
                return 0;
            } else if (EasGlobalError.isNeedsProvisioning(status)) {
                return 6;
            } else if (EasGlobalError.isDeniedAccess(status)) {
                return 7;
            }
            return 5;
        } catch (JobCommonException e) {
            LogTimber.tag(getTag(), mAccount.getId()).w("job failed: %d", e.getStatusCode());
            return fromErrorStatus(e.getStatusCode());
        } catch (NxHttpResponseException e) {
            LogTimber.tag(getTag(), mAccount.getId()).w("job failed: HTTP %d", e.getStatusCode());
            return fromErrorStatus(e.getStatusCode());
        } catch (IOException e) {
            LogTimber.tag(getTag(), mAccount.getId()).w("job failed: %s", e.getMessage());
            // a protocol's request exception that carries the HTTP error as its cause
            return e.getCause() instanceof NxHttpResponseException
                    ? fromErrorStatus(((NxHttpResponseException) e.getCause()).getStatusCode()) : 5;
        }
    }

    private static int fromErrorStatus(int statusCode) {
        if (statusCode == 401) {
            return 4;
        } else if (JobCommonException.isCriticalIOException(statusCode)) {
            return 10;
        } else if (EasGlobalError.isNeedsProvisioning(statusCode)) {
            return 6;
        } else if (EasGlobalError.isDeniedAccess(statusCode)) {
            return 7;
        }
        return 3;
    }
}

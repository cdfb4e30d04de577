package com.brivirix.hd3.api.imap.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

/**
 * IMAP LIST of the account's folders; changes are stored and reported to the callback.
 */
public class JobImapFolderHierarchy {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final AccountEntity mAccount;
    private final HostAuthEntity mHostAuth;
    private final JobFolderHierarchyDelegate.Callback mCallback;
    private final DomainFactory mDomainFactory;

    public JobImapFolderHierarchy(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                  JobFolderHierarchyDelegate.Callback callback, DomainFactory domainFactory) {
        mContext = context;
        mNotifier = notifier;
        mAccount = account;
        mHostAuth = hostAuth;
        mCallback = callback;
        mDomainFactory = domainFactory;
    }

    /** @return 0 on success, else the status of the failure */
    public int call(AccountEntity account) throws JobCommonException {
        throw new UnsupportedOperationException("IMAP client not written yet");
    }
}

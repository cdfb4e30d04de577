package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Properties;

/**
 * The account's Gmail labels and Google calendar/contact lists as folders; changes are stored and
 * reported to the callback.
 */
public class GmailJobFolderHierarchy {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final AccountEntity mAccount;
    private final HostAuthEntity mHostAuth;
    private final JobFolderHierarchyDelegate.Callback mCallback;
    private final DomainFactory mDomainFactory;

    public GmailJobFolderHierarchy(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                   JobFolderHierarchyDelegate.Callback callback, DomainFactory domainFactory) {
        mContext = context;
        mNotifier = notifier;
        mAccount = account;
        mHostAuth = hostAuth;
        mCallback = callback;
        mDomainFactory = domainFactory;
    }

    /**
     * @param auth connection properties; null = the account's stored OAuth token
     * @return 0 on success, else the status of the failure
     */
    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        throw new UnsupportedOperationException("Gmail client not written yet");
    }
}

package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Properties;

/**
 * EWS GetFolder of one folder: checks it still exists and stores its current permissions.
 */
public class EWSJobFolderChecker {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;
    private final AccountEntity mAccount;
    private final MailboxEntity mMailbox;

    public EWSJobFolderChecker(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                               AccountEntity account, MailboxEntity mailbox) {
        mContext = context;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mAccount = account;
        mMailbox = mailbox;
    }

    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
    }
}

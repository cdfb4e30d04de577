package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * ItemOperations Fetch (EAS 12.0+) of one message's body; stores it with the message.
 */
public class JobFetchItemOperation extends Job {
    final AccountEntity mAccount;
    final HostAuthEntity mHostAuth;
    final JobSyncProxy.Configure mConfigure;
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final boolean mFullFetch;

    public JobFetchItemOperation(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                 JobSyncProxy.Configure configure, MailboxEntity mailbox, MessageEntity message,
                                 boolean fullFetch, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mHostAuth = hostAuth;
        mConfigure = configure;
        mMailbox = mailbox;
        mMessage = message;
        mFullFetch = fullFetch;
    }
}

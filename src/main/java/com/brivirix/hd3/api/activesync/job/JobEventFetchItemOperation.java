package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * ItemOperations Fetch (EAS 16.0+) of one calendar event; stores it with the event.
 */
public class JobEventFetchItemOperation extends Job {
    final AccountEntity mAccount;
    final JobSyncProxy.Configure mConfigure;
    final MailboxEntity mMailbox;
    final HostAuthEntity mHostAuth;
    final long mEventId;
    final String mServerId;

    public JobEventFetchItemOperation(Context context, CommandNotifier notifier, AccountEntity account,
                                      JobSyncProxy.Configure configure, MailboxEntity mailbox, HostAuthEntity hostAuth,
                                      long eventId, String serverId, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mConfigure = configure;
        mMailbox = mailbox;
        mHostAuth = hostAuth;
        mEventId = eventId;
        mServerId = serverId;
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * Sync Fetch (EAS 2.5) of one message; the response is handed to the fetch adapter.
 */
public class JobFetchSync extends Job {
    final BaseJobSyncAdapter mAdapter;
    final JobSyncProxy.Configure mConfigure;
    final String mMailboxServerId;
    final String mMessageServerId;
    final AccountEntity mAccount;
    final MailboxEntity mMailbox;

    public JobFetchSync(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter, JobSyncProxy.Configure configure,
                        String mailboxServerId, String messageServerId, AccountEntity account, MailboxEntity mailbox,
                        DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mAdapter = adapter;
        mConfigure = configure;
        mMailboxServerId = mailboxServerId;
        mMessageServerId = messageServerId;
        mAccount = account;
        mMailbox = mailbox;
    }
}

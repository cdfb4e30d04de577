package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * Sync with sync key "0": gets a collection's first sync key, which the adapter stores.
 */
public class JobInitialSync extends Job {
    final BaseJobSyncAdapter mAdapter;
    final String mMailboxServerId;
    final AccountEntity mAccount;
    final MailboxEntity mMailbox;

    public JobInitialSync(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter, String mailboxServerId,
                          AccountEntity account, MailboxEntity mailbox, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mAdapter = adapter;
        mMailboxServerId = mailboxServerId;
        mAccount = account;
        mMailbox = mailbox;
    }
}

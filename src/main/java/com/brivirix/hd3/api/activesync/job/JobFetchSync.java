package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import java.io.IOException;
import java.util.Properties;

/**
 * Sync Fetch (EAS 2.5) of one message; the response is handed to the fetch adapter.
 */
public class JobFetchSync extends Job {
    final BaseJobSyncAdapter mAdapter;
    final String mMailboxServerId;
    final String mMessageServerId;
    final MailboxEntity mMailbox;

    public JobFetchSync(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter, JobSyncProxy.Configure configure,
                        String mailboxServerId, String messageServerId, AccountEntity account, MailboxEntity mailbox,
                        DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mAdapter = adapter;
        mMailboxServerId = mailboxServerId;
        mMessageServerId = messageServerId;
        mMailbox = mailbox;
    }

    /**
     * Fetches the message by Sync and hands the answer to the fetch adapter, which stores the message.
     *
     * @return the Sync status, or the fetch's when the collection's was 1 (8 = not found)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final SyncFetch fetch = new SyncFetch();
        final int status = fetch.run(this, auth, mMailbox, mAdapter.getSyncKey(), mMessageServerId, false);
        if (status == 1) {
            ((AbstractJobSyncAdapter) mAdapter).parse(mMailboxServerId, fetch.mResponse);
        }
        return status;
    }
}

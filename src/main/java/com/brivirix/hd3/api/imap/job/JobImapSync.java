package com.brivirix.hd3.api.imap.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

/**
 * Sync of one IMAP folder: new and changed messages down, local flag changes and deletions up.
 */
public class JobImapSync extends AbstractSyncJob {

    public JobImapSync(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                       BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        super(context, notifier, domainFactory, adapter, mailbox, config);
    }

    @Override
    public int run(AccountEntity account) throws JobCommonException {
        throw new UnsupportedOperationException("IMAP client not written yet");
    }
}

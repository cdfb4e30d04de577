package com.brivirix.hd3.api.imap.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * One pass of an IMAP sync of a mailbox: the same request and answer as a Gmail sync pass.
 */
public abstract class AbstractSyncJob extends com.brivirix.hd3.api.gsuite.job.AbstractSyncJob {

    public static class Config extends com.brivirix.hd3.api.gsuite.job.AbstractSyncJob.Config {
        public Config(int defaultWindowSize, int windowSizeVariable, int limitedWindowSize, boolean limitedSync,
                      boolean loadMore, int extraType, boolean upSyncOnly) {
            super(defaultWindowSize, windowSizeVariable, limitedWindowSize, limitedSync, loadMore, extraType, upSyncOnly);
        }
    }

    protected AbstractSyncJob(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                              BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        super(context, notifier, domainFactory, adapter, mailbox, config);
    }
}

package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

/**
 * One pass of a Gmail REST API (or IMAP) sync of a mailbox: what it was asked to do and what the server answered.
 */
public abstract class AbstractSyncJob {
    public static class Config {
        private final int mDefaultWindowSize;
        private final int mWindowSizeVariable;
        private final int mLimitedWindowSize;
        private final boolean mLimitedSync;
        private final boolean mUpSyncOnly;

        /**
         * @param defaultWindowSize  items per pass normally
         * @param windowSizeVariable growth step of the window when the server keeps reporting more
         * @param limitedWindowSize  items per pass of a limited sync
         * @param loadMore           the user asked for older items
         * @param extraType          kind of extra request (0 = none)
         * @param upSyncOnly         only send local changes
         */
        public Config(int defaultWindowSize, int windowSizeVariable, int limitedWindowSize, boolean limitedSync,
                      boolean loadMore, int extraType, boolean upSyncOnly) {
            mDefaultWindowSize = defaultWindowSize;
            mWindowSizeVariable = windowSizeVariable;
            mLimitedWindowSize = limitedWindowSize;
            mLimitedSync = limitedSync;
            mUpSyncOnly = upSyncOnly;
        }

        public boolean isUpSyncOnly() {
            return mUpSyncOnly;
        }

        /** The limited window for a limited sync, else {@link JobSyncProxy#windowSize}. */
        public int getWindowSize() {
            if (mLimitedSync) {
                return mLimitedWindowSize;
            }
            return JobSyncProxy.windowSize(mDefaultWindowSize, mWindowSizeVariable);
        }
    }

    protected final CommandNotifier mNotifier;
    protected final DomainFactory mDomainFactory;
    protected final BaseJobSyncAdapter mAdapter;
    protected final MailboxEntity mMailbox;
    protected final Config mConfig;

    /** Set by {@link #run}. */
    protected boolean mMoreAvailable;
    protected boolean mLooping;
    protected String mErrorDetails;

    protected AbstractSyncJob(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                              BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mAdapter = adapter;
        mMailbox = mailbox;
        mConfig = config;
    }

    /**
     * Runs the pass.
     *
     * @return 0 on success, else the status of the failure (131093 = network failure)
     */
    public abstract int run(AccountEntity account) throws JobCommonException;

    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    /** True when the server answered with the sync state it was sent. */
    public boolean isLooping() {
        return mLooping;
    }

    /** The server's message for a failed pass; null otherwise. */
    public String getErrorDetails() {
        return mErrorDetails;
    }
}

package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;

import java.util.Properties;

/**
 * EWS SyncFolderItems of one folder (and the up-sync of the adapter's local changes).
 * Status 0 = ok, 65561 = no permission on the folder, 131093 = network failure.
 */
public class EWSJobSyncFolderItems {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;
    private final FocusedInboxSyncManager mPrioritySyncManager;
    private final BaseJobSyncAdapter mAdapter;
    private final MailboxEntity mMailbox;
    private final EWSJobSyncProxy.Config mConfig;

    private boolean mMoreAvailable;
    private boolean mLooping;
    private String mErrorDetails;

    public EWSJobSyncFolderItems(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                                 FocusedInboxSyncManager prioritySyncManager, BaseJobSyncAdapter adapter,
                                 MailboxEntity mailbox, EWSJobSyncProxy.Config config) {
        mContext = context;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mPrioritySyncManager = prioritySyncManager;
        mAdapter = adapter;
        mMailbox = mailbox;
        mConfig = config;
    }

    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
    }

    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    /** True when the server answered with the sync state it was sent. */
    public boolean isLooping() {
        return mLooping;
    }

    /** The server's message for a failed request; null otherwise. */
    public String getErrorDetails() {
        return mErrorDetails;
    }
}

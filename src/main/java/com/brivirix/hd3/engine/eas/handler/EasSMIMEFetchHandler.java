/*
 * Fetches S/MIME content for one message into a file by delegating performSync to an
 * SMIMEFetchHandler that takes this object as its callback. createExecutor builds the job from the
 * Param it is given. The param's own version flag picks an item operation job for 12.0 and later,
 * or a sync-based job that uses a fetch adapter's sync key. Both jobs write to the param's
 * SMIMEFile. getAuthInfo exposes the inherited auth lookup.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.activesync.job.JobFetchSMIMESync;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.SMIMEFetchHandler;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.ops.MessageFetchSMIMEOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;
import com.brivirix.hd3.engine.SyncAdapterFactory;

import java.io.IOException;
import java.util.Properties;

public class EasSMIMEFetchHandler extends EasSyncHandler implements BaseSyncHandler.Callback<SMIMEFetchHandler.Param>, MessageFetchSMIMEOperation {
    private static final String TAG = EasSMIMEFetchHandler.class.getSimpleName();

    private final SyncAdapterFactory mSyncAdapterFactory;
    private SMIMEFetchHandler mHandler;

    public EasSMIMEFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, SyncAdapterFactory factory,
                                                CommandAlarm alarm, DomainFactory domainFactory) {
        super(context, account, mailbox, alarm, domainFactory);
        // Created in the constructor with this handler as its callback; the alarm comes before the
        // account here, an argument order that differs from the calendar handler.
        mHandler = new SMIMEFetchHandler(context, alarm, account, mailbox, domainFactory, this);
        mSyncAdapterFactory = factory;
    }

    public int performSync(MessageEntity message) {
        return mHandler.performSync(message);
    }

    @Override
    public JobExecutor createExecutor(final CommandAlarm alarm, AccountEntity account, MailboxEntity mailbox, MessageEntity message, SMIMEFetchHandler.Param param)
            throws IOException {

        JobExecutor executor;

        // The version choice comes from param.isOver2007() rather than from this handler's own
        // protocol version. param and its file must be non-null, because the file path is logged
        // in both branches.
        final SMIMEFile file = param.getFile();

        if (param.isOver2007()) {
            // Call latest API.
            LogTimber.tag(TAG).v("try fetch s/mime (EAS 12.0 and later) %s", file.getAbsolutePath());
            executor = new JobFetchSMIMEItemOperation(mContext, getAccount(), this, getMailbox(), message, file, mDomainFactory);
        } else {
            LogTimber.tag(TAG).v("try fetch s/mime (EAS 2.5) %s", file.getAbsolutePath());
            // A new adapter is created on each call, just to supply the sync key for the pre-12.0
            // job.
            final BaseJobSyncAdapter adapter = mSyncAdapterFactory.createFetchAdapter(this);
            executor = new JobFetchSMIMESync(mContext, this, adapter.getSyncKey(), getMailbox(), message, file, mDomainFactory);
        }

        return executor;
    }

    public Properties getAuthInfo(boolean changePingSeq) throws JobCommonException {
        // Public wrapper that passes the ping sequence flag straight through to the inherited
        // getAuth.
        return super.getAuth(changePingSeq);
    }
}

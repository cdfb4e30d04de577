/*
 * Fetches calendar data for one message by delegating performSync to a MimeCalendarFetchHandler
 * that receives this object as its callback. createExecutor, the callback method, chooses the job
 * by protocol version. For 12.0 and later it builds an item operation with the host auth. For
 * older servers it builds a sync-based MIME fetch from a fetch adapter's sync key and the mailbox
 * server id. getAuthInfo exposes the inherited auth lookup under a public name.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobFetchCalendarItemOperation;
import com.brivirix.hd3.api.activesync.job.JobMimeCalendarFetchSync;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.MimeCalendarFetchHandler;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.ops.MessageMimeCalendarOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.engine.SyncAdapterFactory;

import java.io.IOException;
import java.util.Properties;

public class EasMimeCalendarFetchHandler extends EasSyncHandler implements BaseSyncHandler.Callback<Void>, MessageMimeCalendarOperation {
    private static final String TAG = EasMimeCalendarFetchHandler.class.getSimpleName();

    /**
     * Created in the constructor with this handler as its callback, so every performSync call runs
     * through it.
     */
    private MimeCalendarFetchHandler mHandler;
    private final boolean mOver2007;
    private final SyncAdapterFactory mSyncAdapterFactory;

    public EasMimeCalendarFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, SyncAdapterFactory factory,
                                                CommandAlarm alarm, DomainFactory domainFactory) {
        super(context, account, mailbox, alarm, domainFactory);
        mHandler = new MimeCalendarFetchHandler(context, account, mailbox, alarm, domainFactory, this);
        mSyncAdapterFactory = factory;
        // Evaluated once at construction; createExecutor relies on this stored value and does not
        // re-read the version.
        mOver2007 = getProtocolVersion() >= 12.0;
    }

    public int performSync(MessageEntity message) {
        return mHandler.performSync(message);
    }

    @Override
    public JobExecutor createExecutor(final CommandAlarm alarm, AccountEntity account, MailboxEntity mailbox, MessageEntity message, Void aVoid)
            throws IOException {
        JobExecutor executor;

        if (mOver2007) {
            // Fetch ICALENDAR.
            LogTimber.tag(TAG).v("try fetch iCalendar (EAS 12.0 and later)");
            executor = new JobFetchCalendarItemOperation(mContext, this, mAccount, getMailbox(), message, mHostAuth, mDomainFactory);
        } else {
            // fetch mime.
            LogTimber.tag(TAG).v("try fetch iCalendar (EAS 2.5)");
            // A new fetch adapter is created on each call, only to read its sync key for the
            // pre-12.0 job.
            final BaseJobSyncAdapter adapter = mSyncAdapterFactory.createFetchAdapter(this);
            executor = new JobMimeCalendarFetchSync(mContext, this, adapter.getSyncKey(), getMailbox().getServerId(), message, mDomainFactory);
        }
        return executor;
    }

    public Properties getAuthInfo(boolean changePingSeq) throws JobCommonException {
        // Public wrapper that passes the ping sequence flag straight through to the inherited
        // getAuth.
        return super.getAuth(changePingSeq);
    }
}

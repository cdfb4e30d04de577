package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.Properties;

/**
 * Sync Fetch (EAS 2.5) of a meeting message as MIME, to read its iCalendar part.
 */
public class JobMimeCalendarFetchSync extends Job {
    final String mSyncKey;
    final MessageEntity mMessage;

    public JobMimeCalendarFetchSync(Context context, CommandNotifier notifier, String syncKey, String mailboxServerId,
                                    MessageEntity message, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mSyncKey = syncKey;
        mMessage = message;
    }

    /**
     * Fetches the meeting message by Sync with MIMESupport and stores the meeting of its iCalendar part.
     *
     * @return the Sync status, or the fetch's when the collection's was 1 (8 = not found)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final SyncFetch fetch = new SyncFetch();
        final int status = fetch.run(this, auth, mDomainFactory.getMailboxRepository().getMailbox(mMessage.getMailboxKey()),
                mSyncKey, mMessage.getServerId(), true);
        if (status == 1) {
            JobFetchCalendarItemOperation.storeMeeting(mDomainFactory, mMessage, fetch.mimeData());
        }
        return status;
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * Sync Fetch (EAS 2.5) of a meeting message as MIME, to read its iCalendar part.
 */
public class JobMimeCalendarFetchSync extends JobMimeFetchSync {
    public JobMimeCalendarFetchSync(Context context, CommandNotifier notifier, String syncKey, String mailboxServerId,
                                    MessageEntity message, DomainFactory domainFactory) {
        super(context, notifier, syncKey, mailboxServerId, message, domainFactory);
    }

    /** Stores the meeting of the MIME's iCalendar part. */
    @Override
    void store(String mime) {
        JobFetchCalendarItemOperation.storeMeeting(mDomainFactory, mMessage, mime);
    }
}

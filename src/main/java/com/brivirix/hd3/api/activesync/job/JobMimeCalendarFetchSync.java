package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * Sync Fetch (EAS 2.5) of a meeting message as MIME, to read its iCalendar part.
 */
public class JobMimeCalendarFetchSync extends Job {
    final String mSyncKey;
    final String mMailboxServerId;
    final MessageEntity mMessage;

    public JobMimeCalendarFetchSync(Context context, CommandNotifier notifier, String syncKey, String mailboxServerId,
                                    MessageEntity message, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mSyncKey = syncKey;
        mMailboxServerId = mailboxServerId;
        mMessage = message;
    }
}

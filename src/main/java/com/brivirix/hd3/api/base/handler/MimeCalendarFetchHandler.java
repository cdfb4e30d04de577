package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * Fetches the iCalendar part of a meeting message; the job stores it with the message.
 */
public class MimeCalendarFetchHandler extends BaseSyncHandler<Void> {
    private static final String TAG = "MimeCalendarFetchHandler";

    public MimeCalendarFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm,
                                    DomainFactory domainFactory, Callback<Void> callback) {
        super(context, account, mailbox, commandAlarm, domainFactory, callback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public int performSync(MessageEntity message) {
        return execute(message, null);
    }
}

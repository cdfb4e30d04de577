package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.Properties;

/**
 * ItemOperations Fetch (EAS 12.0+) of a meeting message as MIME, to read its iCalendar part.
 */
public class JobFetchCalendarItemOperation extends Job {
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;

    public JobFetchCalendarItemOperation(Context context, CommandNotifier notifier, AccountEntity account, MailboxEntity mailbox,
                                         MessageEntity message, HostAuthEntity hostAuth, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mMailbox = mailbox;
        mMessage = message;
    }

    /**
     * Fetches the meeting message as MIME and stores the meeting of its iCalendar part with the message.
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final ItemOperationsFetch fetch = ItemOperationsFetch.item(mMailbox.getServerId(), mMessage.getServerId()).mime();
        final int status = fetch.run(this, auth);
        if (status == 1) {
            storeMeeting(mDomainFactory, mMessage, fetch.bodyData());
        }
        return status;
    }

    /** Reads the text/calendar part of the MIME and stores its meeting as the message's meeting info. */
    static void storeMeeting(DomainFactory domainFactory, MessageEntity message, String mime) {
        final String meetingInfo = MimeReader.meetingInfo(MimeReader.part(mime, "text/calendar"));
        if (meetingInfo == null) {
            return;
        }
        final MessageRepository messages = domainFactory.getMessageRepository();
        final MessageEntity stored = messages.getMessage(message.getId());
        message.setMeetingInfo(meetingInfo);
        if (stored != null) {
            stored.setMeetingInfo(meetingInfo);
        }
        messages.updateCalendarLoaded(message, 1);
    }
}

package com.brivirix.hd3.api.gsuite.ops;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.util.List;

/**
 * Sends the user's answers to meeting invitations of a Google calendar (attendee status of the event).
 */
public class GmailMeetingResponder {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public GmailMeetingResponder(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    public void execute(MailboxEntity mailbox, List<MeetingResponseInfo> responses) {
        throw new UnsupportedOperationException("Gmail client not written yet");
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * ItemOperations Fetch (EAS 12.0+) of a meeting message as MIME, to read its iCalendar part.
 */
public class JobFetchCalendarItemOperation extends Job {
    final AccountEntity mAccount;
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final HostAuthEntity mHostAuth;

    public JobFetchCalendarItemOperation(Context context, CommandNotifier notifier, AccountEntity account, MailboxEntity mailbox,
                                         MessageEntity message, HostAuthEntity hostAuth, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mMailbox = mailbox;
        mMessage = message;
        mHostAuth = hostAuth;
    }
}

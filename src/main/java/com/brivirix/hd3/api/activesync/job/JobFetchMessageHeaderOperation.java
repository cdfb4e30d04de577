package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.Properties;

/**
 * ItemOperations Fetch (EAS 12.0+) of a message's MIME headers.
 */
public class JobFetchMessageHeaderOperation extends Job {
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;

    public JobFetchMessageHeaderOperation(Context context, CommandNotifier notifier, AccountEntity account, MailboxEntity mailbox,
                                          MessageEntity message, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mMailbox = mailbox;
        mMessage = message;
    }

    /**
     * Fetches the message as MIME, which carries its headers. Nothing in the engine reads a message's
     * headers, so nothing is stored.
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        return ItemOperationsFetch.item(mMailbox.getServerId(), mMessage.getServerId()).mime().run(this, auth);
    }
}

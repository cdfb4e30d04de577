package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

/**
 * ItemOperations Fetch (EAS 12.0+) of a message as MIME into a file.
 */
public class JobFetchSMIMEItemOperation extends Job {
    final AccountEntity mAccount;
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final SMIMEFile mFile;

    public JobFetchSMIMEItemOperation(Context context, AccountEntity account, CommandNotifier notifier, MailboxEntity mailbox,
                                      MessageEntity message, SMIMEFile file, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mMailbox = mailbox;
        mMessage = message;
        mFile = file;
    }
}

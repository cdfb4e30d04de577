package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

/**
 * Sync Fetch (EAS 2.5) of a message with MIMESupport, written into a file.
 */
public class JobFetchSMIMESync extends Job {
    final String mSyncKey;
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final SMIMEFile mFile;

    public JobFetchSMIMESync(Context context, CommandNotifier notifier, String syncKey, MailboxEntity mailbox,
                             MessageEntity message, SMIMEFile file, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mSyncKey = syncKey;
        mMailbox = mailbox;
        mMessage = message;
        mFile = file;
    }
}

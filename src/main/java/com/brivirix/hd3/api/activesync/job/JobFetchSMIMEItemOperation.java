package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * ItemOperations Fetch (EAS 12.0+) of a message as MIME into a file.
 */
public class JobFetchSMIMEItemOperation extends Job {
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final SMIMEFile mFile;

    public JobFetchSMIMEItemOperation(Context context, AccountEntity account, CommandNotifier notifier, MailboxEntity mailbox,
                                      MessageEntity message, SMIMEFile file, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mMailbox = mailbox;
        mMessage = message;
        mFile = file;
    }

    /**
     * Fetches the message as MIME and writes it into {@link #mFile}.
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final ItemOperationsFetch fetch = ItemOperationsFetch.item(mMailbox.getServerId(), mMessage.getServerId()).mime();
        final int status = fetch.run(this, auth);
        if (status == 1) {
            writeMime(mFile, fetch.bodyData());
        }
        return status;
    }

    /** Writes the fetched MIME text into the file; a fetch that gave no MIME is a failure. */
    static void writeMime(SMIMEFile file, String mime) throws EasCommonException, IOException {
        if (mime == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "fetch: no MIME in the response");
        }
        try (OutputStream out = file.newBufferedOutputStream()) {
            out.write(mime.getBytes(StandardCharsets.UTF_8));
        }
    }
}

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
import java.util.Properties;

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

    /**
     * Fetches the message by Sync with MIMESupport and writes its MIME into {@link #mFile}.
     *
     * @return the Sync status, or the fetch's when the collection's was 1 (8 = not found)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final SyncFetch fetch = new SyncFetch();
        final int status = fetch.run(this, auth, mMailbox, mSyncKey, mMessage.getServerId(), true);
        if (status == 1) {
            JobFetchSMIMEItemOperation.writeMime(mFile, fetch.mimeData());
        }
        return status;
    }
}

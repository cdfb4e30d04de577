package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.Properties;

/**
 * Sync Fetch (EAS 2.5) of one message with MIMESupport; stores its MIME body.
 */
public class JobMimeFetchSync extends Job {
    final String mSyncKey;
    final MessageEntity mMessage;

    public JobMimeFetchSync(Context context, CommandNotifier notifier, String syncKey, String mailboxServerId,
                            MessageEntity message, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mSyncKey = syncKey;
        mMessage = message;
    }

    /**
     * Fetches the message by Sync with MIMESupport and stores its MIME through {@link #store}.
     *
     * @return the Sync status, or the fetch's when the collection's was 1 (8 = not found)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final SyncFetch fetch = new SyncFetch();
        final int status = fetch.run(this, auth, mDomainFactory.getMailboxRepository().getMailbox(mMessage.getMailboxKey()),
                mSyncKey, mMessage.getServerId(), true);
        if (status == 1) {
            store(fetch.mimeData());
        }
        return status;
    }

    /** Stores the HTML and plain-text parts of the MIME as the message's body. */
    void store(String mime) {
        if (mime != null) {
            mDomainFactory.getMessageRepository().updateBody(mMessage.getId(), MimeReader.body(mime));
        }
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.Properties;

/**
 * ItemOperations Fetch (EAS 12.0+) of one message's body; stores it with the message.
 */
public class JobFetchItemOperation extends Job {
    final AccountEntity mAccount;
    final HostAuthEntity mHostAuth;
    final JobSyncProxy.Configure mConfigure;
    final MailboxEntity mMailbox;
    final MessageEntity mMessage;
    final boolean mFullFetch;

    public JobFetchItemOperation(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                 JobSyncProxy.Configure configure, MailboxEntity mailbox, MessageEntity message,
                                 boolean fullFetch, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mHostAuth = hostAuth;
        mConfigure = configure;
        mMailbox = mailbox;
        mMessage = message;
        mFullFetch = fullFetch;
    }

    /**
     * Fetches the message (its folder and server id) with the body type of {@link #mConfigure}, whole
     * when {@link #mFullFetch}, else cut at the configured size, and stores the fetched properties and
     * body with the message as a sync stores a synced item's (a MIME body as its text and HTML parts).
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        mConfigure.config("Email", mAccount.getServerType());
        final int truncation = mFullFetch ? 0 : mConfigure.mTruncationSize;
        final ItemOperationsFetch fetch = ItemOperationsFetch.item(mMailbox.getServerId(), mMessage.getServerId())
                .body(mConfigure.mBodyType, truncation);
        final int status = fetch.run(this, auth);
        if (status != 1 || fetch.mProperties == null) {
            return status;
        }
        final MessageRepository messages = mDomainFactory.getMessageRepository();
        final MessageEntity stored = messages.getMessage(mMessage.getId());
        final MessageEntity message = stored != null ? stored : mMessage;
        new EmailAdapterHelper(mContext, mDomainFactory, mDomainFactory.getComplianceManager().getVeritas(mAccount), mAccount,
                mHostAuth.getAddress(), null, mAccount.getEmailAddress(), mAccount.getServerType(),
                EASVersion.getProtocolVersionDouble(mAccount.getProtocolVersion()))
                .parseEmailProperties(message, fetch.mProperties.mEmail, String.valueOf(mConfigure.mBodyType), truncation,
                        fetch.mProperties.mBody, fetch.mProperties.mAttachments, false, false);
        final FetchEmailBody body = mConfigure.mBodyType == JobSyncProxy.BODY_TYPE_MIME && fetch.bodyData() != null
                ? MimeReader.body(fetch.bodyData())
                : new FetchEmailBody.Builder().withTextBody(message.getText()).withHtmlBody(message.getHtml()).build();
        messages.updateBody(message.getId(), body);
        messages.updateMessageFts(mMailbox.getType(), message.getId());
        return status;
    }
}

package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobFetchAttachment;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.io.IOException;

/**
 * Downloads attachments (ItemOperations Fetch of a FileReference, or GetAttachment on EAS 2.5).
 */
public class EasAttachmentSync {
    private static final String TAG = "EasAttachmentSync";

    private final Context mContext;
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;

    /** @param notifier told of each request; may be null */
    public EasAttachmentSync(Context context, AccountEntity account, CommandAlarm commandAlarm, CommandNotifier notifier,
                             DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
    }

    /**
     * Downloads the attachment's content and stores it with the attachment.
     *
     * @return 0 on success, else the HTTP or EAS status
     */
    public int download(AttachmentEntity attachment, boolean background) {
        final MessageEntity message = mDomainFactory.getMessageRepository().getMessage(attachment.getMessageKey());
        final MailboxEntity mailbox = message == null ? null : mDomainFactory.getMailboxRepository().getMailbox(message.getMailboxKey());
        if (mailbox == null) {
            return 5;
        }
        final EasConnection connection = new EasConnection(mContext, mAccount, mCommandAlarm, mDomainFactory);
        try {
            final int status = new JobFetchAttachment(mContext, mNotifier != null ? mNotifier : connection, mDomainFactory,
                    attachment, connection.getProtocolVersion() >= 12.0).run(mAccount, connection.auth());
            if (status != 1) {
                LogTimber.tag(TAG, mAccount.getId()).i("attachment download failed: %d", status);
                return status;
            }
            mDomainFactory.getAttachmentRepository().updateUiState(attachment, 3);
            return 0;
        } catch (IOException e) {
            return EasCommonException.handleException(mContext, TAG, e);
        }
    }
}

package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * Fetches the attachments of a message with EWS GetAttachment.
 */
public class EwsAttachmentFetchHandler {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EwsAttachmentFetchHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /** @return 0 on success, else the status of the failure */
    public int execute(MessageEntity message, MailboxEntity mailbox) {
        throw new UnsupportedOperationException("EWS client not written yet");
    }
}

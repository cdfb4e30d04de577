package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Base64;

/**
 * Sends an outbox message of a Gmail account (messages.send with the raw MIME, base64url); Gmail files
 * the sent mail under SENT itself. Called by the sync job's sender, which keeps the outbox's bookkeeping.
 */
public class GmailJobSendMessage {
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;

    public GmailJobSendMessage(Context context, CommandNotifier notifier, DomainFactory factory) {
        mNotifier = notifier;
        mDomainFactory = factory;
    }

    /**
     * @param mime the message as written by Rfc822Output
     * @throws JobCommonException with the HTTP status or the connection failure when it was not sent
     */
    public void send(AccountEntity account, MessageEntity message, byte[] mime) throws JobCommonException {
        new GoogleApiRequest(mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(account),
                GoogleApiRequest.GMAIL_HOST, "POST", GoogleApiRequest.GMAIL_USER + "/messages/send",
                GoogleApiRequest.json("raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mime)))
                .execute(mNotifier);
    }
}

package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import org.w3c.dom.Element;

import java.util.Base64;
import java.util.List;

/**
 * Sends one outbox message of an EWS account: CreateItem of its MIME with MessageDisposition
 * SendAndSaveCopy, the copy going to Sent Items. The outbox bookkeeping is the sync job's.
 */
public class EWSJobSendItem {
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;

    public EWSJobSendItem(Context context, CommandNotifier notifier, DomainFactory factory) {
        mNotifier = notifier;
        mDomainFactory = factory;
    }

    /**
     * @param mime the message as RFC 822 (Rfc822Output)
     * @throws JobCommonException with the HTTP or failure status when the server did not send it
     */
    public void send(AccountEntity account, MessageEntity message, byte[] mime) throws JobCommonException {
        final List<Element> messages = new EwsRequest("CreateItem",
                EwsRequest.auth(account, mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(account)),
                "<m:CreateItem MessageDisposition=\"SendAndSaveCopy\"><m:SavedItemFolderId>"
                        + "<t:DistinguishedFolderId Id=\"sentitems\"/></m:SavedItemFolderId><m:Items><t:Message>"
                        + "<t:MimeContent CharacterSet=\"UTF-8\">" + Base64.getEncoder().encodeToString(mime) + "</t:MimeContent>"
                        + "</t:Message></m:Items></m:CreateItem>").execute(mNotifier);
        final String code = messages.isEmpty() ? "ErrorInternalServerError" : EwsRequest.responseCode(messages.get(0));
        if (!"NoError".equals(code)) {
            throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, "message " + message.getId() + " not sent: " + code);
        }
    }
}

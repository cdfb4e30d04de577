package com.brivirix.hd3.api.ews.handler;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.AttachmentRepository;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Fetches the attachments of a message with EWS GetAttachment.
 */
public class EwsAttachmentFetchHandler {
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EwsAttachmentFetchHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /**
     * Fetches the message's attachments that have an EWS attachment id and no content yet, and stores each
     * file with its attachment.
     *
     * @return 0 on success, else the status of the failure
     */
    public int execute(MessageEntity message, MailboxEntity mailbox) {
        final AttachmentRepository repository = mDomainFactory.getAttachmentRepository();
        final AttachmentEntity[] stored = repository.getAttachmentWithMessageId(message.getId());
        final List<AttachmentEntity> wanted = new ArrayList<>();
        final StringBuilder ids = new StringBuilder();
        for (AttachmentEntity attachment : stored == null ? new AttachmentEntity[0] : stored) {
            if (!TextUtils.isEmpty(attachment.getEwsAttachmentId()) && TextUtils.isEmpty(attachment.getContentUri())) {
                wanted.add(attachment);
                ids.append("<t:AttachmentId Id=\"").append(EwsRequest.escape(attachment.getEwsAttachmentId())).append("\"/>");
            }
        }
        if (wanted.isEmpty()) {
            return 0;
        }
        try {
            final List<Element> messages = new EwsRequest("GetAttachment",
                    EwsRequest.auth(mAccount, mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(mAccount)),
                    "<m:GetAttachment><m:AttachmentIds>" + ids + "</m:AttachmentIds></m:GetAttachment>")
                    .execute(EwsRequest.notifier(mCommandAlarm));
            int status = 0;
            for (int i = 0; i < wanted.size(); i++) {
                final String content = i < messages.size() ? EwsRequest.text(messages.get(i), "Content") : null;
                if (content == null) {
                    status = EwsRequest.STATUS_GENERAL_FAILURE;
                    continue;
                }
                repository.updateAttachment(new ByteArrayInputStream(Base64.getMimeDecoder().decode(content)), wanted.get(i));
                repository.updateUiState(wanted.get(i), 3);
            }
            return status;
        } catch (JobCommonException e) {
            return e.getStatusCode();
        } catch (IOException e) {
            return EwsRequest.STATUS_GENERAL_FAILURE;
        }
    }
}

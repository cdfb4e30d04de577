package com.brivirix.hd3.domain.platform;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Writes a stored message as an RFC 822 (MIME) message.
 */
public interface IRfc822Output {
    /**
     * @param account           the account owning the message
     * @param messageId         id of the message to write
     * @param out               where the MIME text goes
     * @param useSmartReply     leave out the quoted original (the server appends it)
     * @param sendBcc           write the Bcc header
     * @param attachments       attachments to write; null = the message's stored attachments
     * @param writeAttachments  write attachment parts at all
     * @param messageIdHeader   value of the Message-ID header; null = make a new one
     */
    void intWriteTo(AccountEntity account, long messageId, BufferedOutputStream out,
                    boolean useSmartReply, boolean sendBcc, List<AttachmentEntity> attachments,
                    boolean writeAttachments, String messageIdHeader) throws IOException;
}

package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;
import android.util.Base64;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.BodyEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.LoadHtmlBodyContent;
import com.brivirix.hd3.domain.platform.IRfc822Output;

import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Writes a stored message as MIME text: headers, an HTML (or plain text) body and base64 attachment
 * parts. The body comes from the message's stored body, or from the given LoadHtmlBodyContent.
 */
public class Rfc822Output implements IRfc822Output {
    private final DomainFactory mFactory;
    private final LoadHtmlBodyContent mBodyContent;

    public Rfc822Output(DomainFactory factory, LoadHtmlBodyContent bodyContent) {
        mFactory = factory;
        mBodyContent = bodyContent;
    }

    @Override
    public void intWriteTo(AccountEntity account, long messageId, BufferedOutputStream out, boolean useSmartReply,
                           boolean sendBcc, List<AttachmentEntity> attachments, boolean writeAttachments,
                           String messageIdHeader) throws IOException {
        MessageRepository messages = mFactory.getMessageRepository();
        MessageEntity message = messages.getMessage(messageId);
        if (message == null) {
            throw new IOException("message " + messageId + " is not stored");
        }
        SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        StringBuilder sb = new StringBuilder();
        header(sb, "Date", date.format(new Date(message.getTimeStamp() > 0 ? message.getTimeStamp() : System.currentTimeMillis())));
        header(sb, "Subject", encode(message.getSubject()));
        header(sb, "Message-ID", messageIdHeader != null ? messageIdHeader : "<" + UUID.randomUUID() + "@" + domain(account) + ">");
        header(sb, "From", message.getFrom() != null ? message.getFrom() : account.getEmailAddress());
        header(sb, "To", message.getTo());
        header(sb, "Cc", message.getCc());
        if (sendBcc) {
            header(sb, "Bcc", message.getBcc());
        }
        header(sb, "Reply-To", message.getReplyTo());
        header(sb, "MIME-Version", "1.0");

        if (attachments == null) {
            AttachmentEntity[] stored = mFactory.getAttachmentRepository().getAttachmentWithMessageId(messageId);
            attachments = stored == null ? Collections.emptyList() : Arrays.asList(stored);
        }
        boolean multipart = writeAttachments && !attachments.isEmpty();
        String boundary = "--_" + UUID.randomUUID();
        if (multipart) {
            header(sb, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            sb.append("\r\n--").append(boundary).append("\r\n");
        }
        writeBody(sb, body(messages, message, useSmartReply));
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));

        if (multipart) {
            AttachmentRepository store = mFactory.getAttachmentRepository();
            for (AttachmentEntity a : attachments) {
                StringBuilder part = new StringBuilder("\r\n--").append(boundary).append("\r\n");
                String name = a.getFileName() == null ? "attachment" : a.getFileName();
                header(part, "Content-Type", (a.getMimeType() == null ? "application/octet-stream" : a.getMimeType())
                        + "; name=\"" + encode(name) + "\"");
                header(part, "Content-Transfer-Encoding", "base64");
                header(part, "Content-Disposition", (TextUtils.isEmpty(a.getContentId()) ? "attachment" : "inline")
                        + "; filename=\"" + encode(name) + "\"");
                header(part, "Content-ID", TextUtils.isEmpty(a.getContentId()) ? null : "<" + a.getContentId() + ">");
                part.append("\r\n");
                out.write(part.toString().getBytes(StandardCharsets.UTF_8));
                try (InputStream in = store.openContent(a)) {
                    byte[] bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
                    out.write(Base64.encode(bytes, Base64.CRLF));
                }
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.flush();
    }

    /** [html, text] of the message: the new text, followed by the quoted original unless the server adds it. */
    private String[] body(MessageRepository messages, MessageEntity message, boolean useSmartReply) {
        BodyEntity body = mBodyContent != null
                ? (useSmartReply ? mBodyContent.getBodyContent(mFactory, message.getId())
                : mBodyContent.getFullBodyOnly(mFactory, message.getId()))
                : messages.getMessageFullBodyByMessageId(message.getId());
        if (body == null) {
            return new String[]{message.getHtml(), message.getText()};
        }
        String html = body.getHtmlContent();
        String text = body.getTextContent();
        if (!useSmartReply && mBodyContent == null) {
            if (html != null && body.getHtmlReply() != null) {
                html = html + nonNull(body.getIntroText()) + body.getHtmlReply();
            }
            if (text != null && body.getTextReply() != null) {
                text = text + nonNull(body.getIntroText()) + body.getTextReply();
            }
        }
        return new String[]{html, text};
    }

    private static void writeBody(StringBuilder sb, String[] body) {
        boolean html = !TextUtils.isEmpty(body[0]);
        header(sb, "Content-Type", (html ? "text/html" : "text/plain") + "; charset=utf-8");
        header(sb, "Content-Transfer-Encoding", "base64");
        sb.append("\r\n");
        String content = html ? body[0] : nonNull(body[1]);
        sb.append(Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.CRLF));
    }

    private static void header(StringBuilder sb, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            sb.append(name).append(": ").append(value).append("\r\n");
        }
    }

    /** RFC 2047 B-encoding for text that is not plain ASCII. */
    private static String encode(String text) {
        if (text == null) {
            return null;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 126) {
                return "=?UTF-8?B?" + Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "?=";
            }
        }
        return text;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    private static String domain(AccountEntity account) {
        String email = account.getEmailAddress();
        int at = email == null ? -1 : email.indexOf('@');
        return at < 0 ? "localhost" : email.substring(at + 1);
    }
}

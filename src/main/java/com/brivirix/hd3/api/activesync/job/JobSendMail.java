package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.ops.EasConnection;
import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.activesync.wbxml.Wbxml;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.HexStringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EASVersion;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The EAS sender of the outbox: ComposeMail SendMail, or SmartReply / SmartForward when the message's body
 * names a source message the server holds (the server then adds the original). From EAS 14.0 the command is
 * WBXML (ClientId, SaveInSentItems, Source, Mime as opaque data); below 14.0 the MIME is the request body and
 * the options are query parameters.
 */
public class JobSendMail extends Job {
    private static final String NS = "ComposeMail";
    /** MessageEntity.flags bit of a forward (bit 0 marks a reply; the meeting bits start at 0x4). */
    static final int FLAG_TYPE_FORWARD = 0x2;

    private MessageEntity mMessage;
    private byte[] mMime;
    private String mSendCommand;
    private String mSourceFolderId;
    private String mSourceItemId;

    public JobSendMail(Context context, CommandNotifier notifier, DomainFactory factory) {
        super(context, notifier, factory, "SendMail");
    }

    /**
     * Sends the message with the given MIME; returns normally when the server took it.
     *
     * @throws EasCommonException with the HTTP status or the ComposeMail status of a refused message
     */
    public void send(AccountEntity account, MessageEntity message, byte[] mime) throws EasCommonException, IOException {
        mMessage = message;
        mMime = mime;
        final String[] source = smartSource(mDomainFactory, message);
        mSourceFolderId = source == null ? null : source[0];
        mSourceItemId = source == null ? null : source[1];
        mSendCommand = source == null ? "SendMail" : (message.getFlags() & FLAG_TYPE_FORWARD) != 0 ? "SmartForward" : "SmartReply";
        final int status = run(account, new EasConnection(mContext, account, new CommandAlarm.NoAlarm(), mDomainFactory).auth());
        if (status != 1) {
            throw new EasCommonException(status, mSendCommand + " failed: status " + status);
        }
    }

    /**
     * The server ids (folder, item) of the original message a reply or forward names, when the server holds it;
     * null when the message goes as SendMail, its MIME then quoting the original itself.
     */
    public static String[] smartSource(DomainFactory factory, MessageEntity message) {
        final MessageEntity source = factory.getMessageRepository().findOriginalMessage(message.getId());
        final MailboxEntity folder = source == null ? null : factory.getMailboxRepository().getMailbox(source.getMailboxKey());
        return folder == null || TextUtils.isEmpty(folder.getServerId()) || TextUtils.isEmpty(source.getServerId()) ? null
                : new String[]{folder.getServerId(), source.getServerId()};
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final EasRequest request;
        if (EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) >= 14.0) {
            final TopLevelElement compose = Element.createTopLevel(NS, mSendCommand);
            // the same message keeps its ClientId, so that the server can tell a retry from a new message
            compose.addString(NS, "ClientId", mMessage.getId() + "." + mMessage.getTimeStamp());
            compose.addChild(Element.create(NS, "SaveInSentItems", false));
            if (mSourceItemId != null) {
                final ContainerElement source = compose.addChild(new ContainerElement(NS, "Source"));
                source.addString(NS, "FolderId", mSourceFolderId);
                source.addString(NS, "ItemId", mSourceItemId);
            }
            final HexStringElement mime = compose.addChild(new HexStringElement(NS, "Mime"));
            mime.setBytes(mMime);
            request = new EasRequest(mSendCommand, auth, Wbxml.encode(compose));
        } else {
            request = new EasRequest(mSendCommand, auth, mMime).asMimeMessage("&SaveInSent=T" + (mSourceItemId == null ? ""
                    : "&CollectionId=" + encode(mSourceFolderId) + "&ItemId=" + encode(mSourceItemId)));
        }
        final NxCommonResponse response = request.execute(mNotifier);
        mNotifier.onResponsePrepared(request, response);
        final byte[] body = response.getBody();
        if (body == null || body.length == 0) {
            return 1; // the server answers a sent message with an empty body
        }
        final String status = Wbxml.decode(body).childValue(NS, "Status");
        return status == null ? 1 : intValue(status);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}

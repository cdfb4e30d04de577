/*
 * Determines whether a message carries an internal calendar sharing invitation and records the
 * answer on the message. It downloads the message's first attachment, parses it with
 * SharingMetadataXmlParser and stores the outcome. Unlike the other handlers it does not extend
 * EasSyncHandler and keeps its own context, account, mailbox, alarm and repositories. performSync
 * calls downloadAttachment, which skips the network when the attachment is already stored. On
 * failure it records a failure state on the attachment; on success it reads the stored file fully
 * into memory and updates the message's sharing flag.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.ops.EasAttachmentSync;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.engine.utils.SharingMetadataXmlParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

public class EasShareCalendarFetchHandler {
    private static final String TAG = "EasShareCalendarFetchHandler";

    private final Context mContext;
    private final AccountEntity mAccount;
    private final MailboxEntity mMailbox;
    private final CommandAlarm mCommandAlarm;
    private final AttachmentRepository mAttachmentRepo;
    private final MessageRepository mMessageRepo;
    private final DomainFactory mDomainFactory;

    public EasShareCalendarFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
            DomainFactory factory) {
        mContext = context;
        mAccount = account;
        mMailbox = mailbox;

        mDomainFactory = factory;
        mCommandAlarm = alarm;
        mAttachmentRepo = factory.getAttachmentRepository();
        mMessageRepo = factory.getMessageRepository();
    }


    /**
     * Returns 5 for a non-email mailbox, a message with no attachments or an exception while
     * reading the file. Returns the download status when the download fails, 14 when no content
     * URI can be found, and 0 on success.
     */
    public int performSync(MessageEntity message) {
        if (mMailbox.getType() >= MailboxEntity.TYPE_NOT_EMAIL) {
            return 5;
        }

        final AttachmentEntity attachments[] = mAttachmentRepo.getAttachmentWithMessageId(message.getId());
        if (attachments == null || attachments.length == 0) {
            return 5;
        }

        // Only the first attachment is used; any others on the message are ignored.
        final AttachmentEntity attachment = attachments[0];
        final int status = downloadAttachment(attachment);
        if (status != 0) {

            LogTimber.tag(TAG).i("Share Calendar failed %d", status);

            boolean markCalendarLoaded = false;
            Integer uiState = null;
            // Status 122 or HTTP 413 gives the attachment UI state 512 and also marks the
            // message's calendar as loaded with value 2. Every other status, including 400, 404
            // and 65666, gives UI state 8 only.
            switch (status) {
                case 122:
                case HttpURLConnection.HTTP_ENTITY_TOO_LARGE:
                    uiState = 512;
                    markCalendarLoaded = true;
                    break;
                case HttpURLConnection.HTTP_BAD_REQUEST:
                case HttpURLConnection.HTTP_NOT_FOUND:
                case 65666:
                    uiState = 8;
                    break;
                default:
                    uiState = 8;
                    break;
            }

            // Every switch branch sets uiState, so the failed state is always written. The raw
            // download status is then returned to the caller.
            if (uiState != null) {
                mAttachmentRepo.updateFailed(attachment, uiState);
            }

            if (markCalendarLoaded) {
                mMessageRepo.updateCalendarLoaded(message, 2);
            }
            return status;

        } else {
            final ContentValues values = new ContentValues();
            // A successful download leaves the attachment in UI state 3, which downloadAttachment
            // treats as already downloaded on later calls.
            if (attachment.getUiState() != 3) {
                mAttachmentRepo.updateUiState(attachment, 3);
            }

            String contentUri = attachment.getContentUri();
            // The in-memory entity may still lack the URI after a download, so the attachment is
            // re-read from the repository. If that copy is missing or also has no URI, the method
            // returns 14.
            if (TextUtils.isEmpty(contentUri)) {
                final AttachmentEntity newAttachment = mAttachmentRepo.getAttachment(attachment.getId());
                if (newAttachment == null || TextUtils.isEmpty(newAttachment.getContentUri())) {
                    LogTimber.tag(TAG).i("Share Calendar failed (ContentUri empty)");
                    return 14;
                }

                contentUri = newAttachment.getContentUri();
            }
            // Load attachment file.
            InputStream in = null;
            boolean invitation = false;
            Uri uri = Uri.parse(contentUri);

            try {
                try {
                    in = mDomainFactory.getFileManager().openInputStream(uri);

                    // The stream is copied fully into memory, with 4096 only as the initial buffer
                    // capacity, and handed to the parser as a byte array.
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);
                    IOUtils.copy(in, buffer);
                    buffer.flush();
                    buffer.close();

                    ByteArrayInputStream bi = new ByteArrayInputStream(buffer.toByteArray());
                    SharingMetadataXmlParser parser = new SharingMetadataXmlParser(bi);
                    // invitation stays false unless parsing succeeds and reports an internal
                    // invitation. A file that parses as something else therefore records false
                    // instead of failing.
                    if (parser.process() && parser.isInternalInvitation()) {
                        invitation = true;
                    }

                    values.clear();
                    mMessageRepo.updateCalendarSharingInvitation(message, invitation);

                } catch (Exception e) {
                    e.printStackTrace();
                    LogTimber.tag(TAG).wtf(e, "exception\n");
                    return 5;
                }

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Download Share Calendar attachment.
     */
    private int downloadAttachment(AttachmentEntity attachment) {
        // A null attachment returns 5 without attempting a download.
        if (attachment == null) {
            LogTimber.tag(TAG).i("Failed - Attachment should not be null");
            return 5;
        }

        String contentUri =  attachment.getContentUri();
        // UI state 3 together with a non-empty content URI counts as already stored, so 0 is
        // returned without contacting the server.
        if (attachment.getUiState() == 3 && !TextUtils.isEmpty(contentUri)) {
            LogTimber.tag(TAG).i("Attachment already downloaded");
            // the file exist.
            return 0;
        }

        // Otherwise the download goes through EasAttachmentSync, and its status is returned
        // unchanged to performSync.
        final EasAttachmentSync attachmentSync = new EasAttachmentSync(mContext, mAccount, mCommandAlarm, null, mDomainFactory);
        return attachmentSync.download(attachment, true);
    }

}

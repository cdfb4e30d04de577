package com.brivirix.hd3.domain.repository;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AttachmentData;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.manager.FileManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Attachments of messages (by message key) and of events (by event id), keyed by id. Downloaded or
 * copied content is kept as a file under the app's files directory.
 */
public class AttachmentRepository {
    private static final class EventLink {
        final long eventId;
        final long mailboxId;

        EventLink(long eventId, long mailboxId) {
            this.eventId = eventId;
            this.mailboxId = mailboxId;
        }
    }

    private final Context mContext;
    private final FileManager mFileManager;
    private final Map<Long, AttachmentEntity> mAttachments = new LinkedHashMap<>();
    private final Map<Long, EventLink> mEventLinks = new HashMap<>();
    private long mNextId = 1;

    public AttachmentRepository(Context context, FileManager fileManager) {
        mContext = context;
        mFileManager = fileManager;
    }

    public AttachmentEntity createEmptyAttachment() {
        return new AttachmentEntity();
    }

    public synchronized void insertAttachment(AttachmentEntity attachment) {
        if (attachment.getId() <= 0) {
            attachment.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, attachment.getId() + 1);
        }
        mAttachments.put(attachment.getId(), attachment);
    }

    /** Stores an attachment of an event (of the calendar of mailboxId). */
    synchronized void saveEventAttachment(long eventId, long mailboxId, AttachmentEntity attachment) {
        insertAttachment(attachment);
        mEventLinks.put(attachment.getId(), new EventLink(eventId, mailboxId));
    }

    public synchronized AttachmentEntity getAttachment(long id) {
        return mAttachments.get(id);
    }

    /** The message's attachments, null when it has none. */
    public synchronized AttachmentEntity[] getAttachmentWithMessageId(long messageId) {
        List<AttachmentEntity> result = new ArrayList<>();
        for (AttachmentEntity a : mAttachments.values()) {
            if (!mEventLinks.containsKey(a.getId()) && a.getMessageKey() == messageId) {
                result.add(a);
            }
        }
        return result.isEmpty() ? null : result.toArray(new AttachmentEntity[0]);
    }

    public synchronized AttachmentEntity[] getAttachmentWithEventId(long eventId, boolean search) {
        List<AttachmentEntity> result = new ArrayList<>();
        for (Map.Entry<Long, EventLink> e : mEventLinks.entrySet()) {
            if (e.getValue().eventId == eventId) {
                result.add(mAttachments.get(e.getKey()));
            }
        }
        return result.toArray(new AttachmentEntity[0]);
    }

    /** True when one of the attachments is a real attachment (not an image shown inline in the body). */
    public boolean hasAttachmentWithoutInlineImage(List<AttachmentEntity> attachments) {
        if (attachments == null) {
            return false;
        }
        for (AttachmentEntity a : attachments) {
            if (TextUtils.isEmpty(a.getContentId())) {
                return true;
            }
        }
        return false;
    }

    public synchronized void deleteEventAttachmentFiles(long accountId, long eventId) {
        deleteEventAttachments(accountId, eventId, -1);
    }

    public synchronized void deleteCalendarAttachmentFiles(long accountId) {
        deleteEventAttachments(accountId, -1, -1);
    }

    public synchronized void deleteCalendarMailboxAttachmentFiles(Context context, long accountId, long mailboxId) {
        deleteEventAttachments(accountId, -1, mailboxId);
    }

    /** Deletes the event attachments of the account, limited to one event / one calendar mailbox when >= 0. */
    private void deleteEventAttachments(long accountId, long eventId, long mailboxId) {
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, EventLink> e : mEventLinks.entrySet()) {
            AttachmentEntity a = mAttachments.get(e.getKey());
            if (a.getAccountKey() == accountId
                    && (eventId < 0 || e.getValue().eventId == eventId)
                    && (mailboxId < 0 || e.getValue().mailboxId == mailboxId)) {
                ids.add(e.getKey());
            }
        }
        for (Long id : ids) {
            delete(id);
        }
    }

    synchronized void delete(long attachmentId) {
        mAttachments.remove(attachmentId);
        mEventLinks.remove(attachmentId);
        FileUtils.deleteQuietly(fileOf(attachmentId));
    }

    synchronized void deleteMessageAttachments(long messageId) {
        AttachmentEntity[] attachments = getAttachmentWithMessageId(messageId);
        if (attachments != null) {
            for (AttachmentEntity a : attachments) {
                delete(a.getId());
            }
        }
    }

    public synchronized void updateAttachment(AttachmentData[] changes) {
        for (AttachmentData change : changes) {
            AttachmentEntity a = mAttachments.get(change.getAttachmentId());
            if (a != null) {
                change.applyTo(a);
            }
        }
    }

    /** Stores the stream's content as the attachment's file; its content uri then points at that file. */
    public void updateAttachment(InputStream in, AttachmentEntity attachment) throws IOException {
        File file = fileOf(attachment.getId());
        FileUtils.forceMkdirParent(file);
        try (OutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
        String uri = Uri.fromFile(file).toString();
        for (AttachmentEntity a : copies(attachment)) {
            a.setContentUri(uri);
            a.setSize(file.length());
        }
    }

    public synchronized void updateUiState(AttachmentEntity attachment, int uiState) {
        for (AttachmentEntity a : copies(attachment)) {
            a.setUiState(uiState);
        }
    }

    public void updateFailed(AttachmentEntity attachment, int uiState) {
        updateUiState(attachment, uiState);
    }

    /** Where the attachment's content can be read: its content uri, else its cached file. */
    public String getValidUri(AttachmentEntity attachment) {
        if (!TextUtils.isEmpty(attachment.getContentUri())) {
            return attachment.getContentUri();
        }
        return attachment.getCachedFileUri();
    }

    public boolean copyAttachmentFile(AttachmentEntity attachment, File dest) {
        try (InputStream in = openContent(attachment)) {
            if (in == null) {
                return false;
            }
            FileUtils.copyInputStreamToFile(in, dest);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The attachment's content (held bytes, content uri or cached file), null when it has none. */
    InputStream openContent(AttachmentEntity attachment) throws IOException {
        if (attachment.getContentBytes() != null) {
            return new ByteArrayInputStream(attachment.getContentBytes());
        }
        String uri = getValidUri(attachment);
        return TextUtils.isEmpty(uri) ? null : mFileManager.openInputStream(Uri.parse(uri));
    }

    private File fileOf(long attachmentId) {
        return new File(new File(mContext.getFilesDir(), "attachments"), String.valueOf(attachmentId));
    }

    private synchronized List<AttachmentEntity> copies(AttachmentEntity attachment) {
        List<AttachmentEntity> result = new ArrayList<>(2);
        result.add(attachment);
        AttachmentEntity stored = mAttachments.get(attachment.getId());
        if (stored != null && stored != attachment) {
            result.add(stored);
        }
        return result;
    }
}

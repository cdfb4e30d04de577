/*
 * Turns a message body and its attachment entities into a list of SyncableAttachment objects for a
 * draft, and can rewrite inline image references in the body to point at new content ids. A caller
 * builds the object, calls build(), then reads getBody(), getInlineAttachmentCidMap() and
 * getAddDraftAttachments(); the attachment list is null until build() runs. build() changes the
 * body, the cid map and each inline attachment entity. The static parseAttachmentRowId() reads the
 * row id back out of a client id made by generateClientId().
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.repository.AttachmentRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class BodyAttachmentBuilder {
    private final Context context;
    private final FileManager fileManager;
    private final AttachmentEntity[] attachmentList;
    private String body;
    private Map<String, String> inlineAttachmentCidMap;
    private ArrayList<SyncableAttachment> addAttachments;
    private ArrayList<AttachmentEntity> addUpdateAttachment = new ArrayList<AttachmentEntity>();
    private final boolean replaceInlineBody;
    private final AttachmentRepository attachmentRepo;
    private boolean isBodyReplaced = false;

    /**
     * Defaults replaceInlineBody to true, so inline attachments get fresh cids and the body is
     * rewritten.
     */
    public BodyAttachmentBuilder(final Context context, final DomainFactory domainFactory, String body,
            AttachmentEntity[] attachmentList) {
        this(context, domainFactory, body, attachmentList, true);
    }


    public BodyAttachmentBuilder(final Context context, final DomainFactory domainFactory, String body,
            AttachmentEntity[] attachmentList, boolean replaceInlineBody) {
        this.context = context;
        this.body = body;
        this.attachmentList = attachmentList;
        this.replaceInlineBody = replaceInlineBody;
        this.inlineAttachmentCidMap = new HashMap<String, String>();
        this.fileManager = domainFactory.getFileManager();
        this.attachmentRepo = domainFactory.getAttachmentRepository();
    }

    /**
     * Each call resets the attachment list, but the body and cid map keep earlier changes, so a
     * second call rewrites an already rewritten body.
     */
    public void build() {
        this.addAttachments = new ArrayList<SyncableAttachment>();

        if (attachmentList == null) {
            return;
        }

        for (AttachmentEntity att : attachmentList) {
            /* An attachment with a server location is skipped, unless it is a
             * smart-forwarded one that has not been uploaded to the draft yet.
             */
            boolean serverLocation = !TextUtils.isEmpty(att.getLocation());
            if (serverLocation) {
                final boolean smartForward = (att.getFlags() & 0x100) != 0;
                final boolean draftUploaded = (att.getFlags() & 0x40000) != 0;
                if (smartForward && !draftUploaded) {
                    // must be sent from this device
                    serverLocation = false;
                }
            }
            // Only entities with a content URI that will be sent from this device become
            // SyncableAttachments; the rest are dropped silently.
            if (!TextUtils.isEmpty(att.getContentUri()) && !serverLocation) {
                final String clientId = generateClientId(att.getId());
                final String displayName = att.getFileName();
                String cid;
                // When inline replacement is off, the entity's own content id is kept, which may
                // be empty.
                if (replaceInlineBody) {
                    cid = clientId;
                } else {
                    cid = att.getContentId();
                }
                final SyncableAttachment.Content content = SyncableAttachment.buildContent(attachmentRepo, fileManager, att, clientId, "ContentUri");
                final long size = att.getSize();
                final SyncableAttachment syncableAttachment = new SyncableAttachment(clientId, cid, content,
                        displayName, size, att.getLocation());

                // The original content id is the map key, so two attachments with the same old cid
                // leave only the last mapping.
                if (replaceInlineBody && content.getMethod() == SyncableAttachment.Content.METHOD_INLINE) {
                    inlineAttachmentCidMap.put(att.getContentId(), cid);
                    body = replaceInline(body, content.getData(), att.getContentId(), cid);
                    // Mutates the caller's entity in place, so the array passed to the constructor
                    // now holds the new cid.
                    att.setContentId(syncableAttachment.getCid());
                    addUpdateAttachment.add(att);
                    setBodyReplaced(true);
                }

                addAttachments.add(syncableAttachment);
            }
        }
    }

    public boolean isBodyReplaced() {
        return isBodyReplaced;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getInlineAttachmentCidMap() {
        return inlineAttachmentCidMap;
    }

    public ArrayList<SyncableAttachment> getAddDraftAttachments() {
        return addAttachments;
    }

    public void flush() {

    }

    /**
     * Inverts generateClientId: "42-<uuid>" yields 42, and a null or empty id yields -1. A
     * non-numeric prefix makes Long.parseLong throw NumberFormatException.
     */
    public static long parseAttachmentRowId(final String clientId) {
        long id = -1L;
        if (!TextUtils.isEmpty(clientId)) {
            String[] parsed = clientId.split("-", -1);
            if (parsed != null && parsed.length > 0 && parsed[0] != null) {
                return Long.parseLong(parsed[0]);
            }
        }

        return id;
    }

    private void setBodyReplaced(boolean b) {
        isBodyReplaced = b;
    }
    /**
     * The row id comes first so it can be parsed back, and the random UUID keeps each client id
     * unique even when the same row is built twice.
     */
    private String generateClientId(final long seed) {
        StringBuffer sb = new StringBuffer();
        sb.append(seed);
        sb.append("-");
        sb.append(UUID.randomUUID().toString());
        return sb.toString();
    }

    private String replaceInline(String body, final String contentUri, final String oldCid, final String cid) {
        // The first pattern swaps src="<data>" for a cid reference. It needs at least one
        // whitespace character before src, and any run of it becomes a single space. \Q and \E
        // keep regex characters in the data literal, and the attribute name matches in any case.
        String searchWord = "\\s+(?i)src=\"\\Q" + contentUri + "\\E\"";
        String replace = " src=\"cid:" + cid + "\"";
        body = body.replaceAll(searchWord, replace);

        // A second pass repoints references that already used the old cid, in single or double
        // quotes, at the new cid.
        if (!TextUtils.isEmpty(oldCid)) {
            searchWord = " src=[\"']cid:" + Pattern.quote(oldCid) + "[\"']";
            body = body.replaceAll(searchWord, replace);
        }
        return body;
    }
}

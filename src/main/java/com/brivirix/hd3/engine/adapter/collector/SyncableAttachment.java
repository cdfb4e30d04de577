/*
 * Packages one outgoing attachment for a sync request. buildContent turns a stored
 * AttachmentEntity into a Content that holds hex-encoded bytes, a content URI, or the path of a
 * copy in the cache directory. The caller wraps that Content, with ids, name, size and location,
 * in a SyncableAttachment. createAddElement turns that value into an AirSyncBase add element,
 * choosing the element form from the Content's method, and createDeleteElement builds the matching
 * delete element from a file reference. getMethod alone chooses the method, so buildContent and
 * createAddElement agree on it.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.HexStringElement;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.repository.AttachmentRepository;

import java.io.File;

/**
 * Immutable holder: every field is set once in the constructor, and the getters return them as
 * stored except getSize, which formats the number.
 */
public class SyncableAttachment {
    private final String clientId;
    private final String cid;
    private final Content content;
    private final String displayName;
    private final long size;
    private final String location;

    public SyncableAttachment(final String clientId, final String cid,
            final Content content, final String name, final long size, final String location) {
        this.clientId = clientId;
        this.cid = cid;
        this.content = content;
        this.displayName = name;
        this.size = size;
        this.location = location;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCid() {
        return cid;
    }
    public Content getContent() {
        return content;
    }
    public String getDisplayName() {
        return displayName;
    }
    /**
     * Returns the size as decimal text because the element factories take strings, e.g. 2048
     * becomes "2048".
     */
    public String getSize() {
        return String.valueOf(size);
    }
    public String getLocation() { return location; }

    /**
     * Lists every field except location; the nested Content supplies its own toString text.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SyncableAttachment[");
        sb.append("clientId=").append(clientId).append(",");
        sb.append("cid=").append(cid).append(",");
        sb.append(content).append(",");
        sb.append("displayName=").append(displayName).append(",");
        sb.append("size=").append(size);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Returns null when the file copy fails, so callers must check before building a
     * SyncableAttachment from the result. Byte content is encoded inline with a null type.
     * Otherwise contentType decides between a URI reference and a file copy, and any contentType
     * other than TYPE_CONTENT_URI takes the copy path.
     */
    public static Content buildContent(final AttachmentRepository attachmentRepo,
            final FileManager fileManager,
            final AttachmentEntity attachment, final String clientId, final String contentType) {

        Content content = null;
        final int method = getMethod(attachment);

        if (method == Content.METHOD_NORMAL_BYTES) {
            content = new Content(null,
                    method,
                    HexStringElement.convertByteArrayToHexString(
                            attachment.getContentBytes()));
        } else {
            if (Content.TYPE_CONTENT_URI.equals(contentType)) {
                content = new Content(contentType, method,
                        attachmentRepo.getValidUri(attachment));
            } else {
                // The copy is named after clientId inside the cache directory, e.g. clientId "a1"
                // gives "<cache>/a1", so two attachments with the same clientId write to the same
                // file.
                File cacheDir = fileManager.getCacheDir();
                File tmpFile = new File(cacheDir.getAbsoluteFile(), clientId);
                if (attachmentRepo.copyAttachmentFile(attachment, tmpFile)) {
                    String tmpPath = tmpFile.getAbsolutePath();
                    content = new Content(Content.TYPE_FILE_PATH, method, tmpPath);
                }
            }
        }

        return content;
    }

    /**
     * Reads getContent() without a null check, so the attachment passed in must carry content. A
     * null attachment, or a method outside the three constants, yields null.
     */
    public static AddElement createAddElement(
            SyncableAttachment syncableAttachment) {

        AddElement addElement = null;
        if (syncableAttachment != null) {
            final int method = syncableAttachment.getContent().getMethod();
            switch (method) {
                case Content.METHOD_NORMAL_BYTES:
                    addElement = AddElement.createInstanceNormalAttach("NxDataSize",
                            syncableAttachment.getSize(),
                            syncableAttachment.getClientId(),
                            syncableAttachment.getContent().getData(),
                            syncableAttachment.getCid(),
                            syncableAttachment.getDisplayName(),
                            syncableAttachment.getLocation()
                    );
                    break;

                // Both file-backed methods share the meta form. The inline flag is true only for
                // METHOD_INLINE, and the Content type ("ContentUri" or "FilePath") is passed along
                // with the data it describes.
                case Content.METHOD_NORMAL:
                case Content.METHOD_INLINE:
                    addElement = AddElement.createInstanceMetaAttach("NxDataSize",
                            syncableAttachment.getSize(),
                            syncableAttachment.getClientId(),
                            syncableAttachment.getContent().getData(),
                            "NxDataType",
                            syncableAttachment.getContent().getType(),
                            syncableAttachment.getCid(),
                            syncableAttachment.getDisplayName(),
                            (method == Content.METHOD_INLINE),
                            syncableAttachment.getLocation()
                    );
                    break;

                default:
                    break;
            }
        }

        return addElement;
    }


    public static DeleteElement createDeleteElement(String fileReference) {
        DeleteElement deleteElement = null;

        if (fileReference != null) {
            deleteElement = DeleteElement.createInstance(fileReference);
        }

        return deleteElement;
    }

    /**
     * Bytes take priority: an entity with both bytes and a content id is sent as
     * METHOD_NORMAL_BYTES, not inline. An empty content id counts as absent, per
     * TextUtils.isEmpty.
     */
    private static int getMethod(AttachmentEntity att) {
        int method;
        if (att.getContentBytes() != null) {
            method = Content.METHOD_NORMAL_BYTES;
        } else if (!TextUtils.isEmpty(att.getContentId())) {
            method = Content.METHOD_INLINE;
        } else {
            method = Content.METHOD_NORMAL;
        }

        return method;
    }

    /**
     * Describes how the attachment data is carried. method is one of the three METHOD constants;
     * data is a hex string, URI text or absolute path to match; type is null for bytes.
     */
    public static class Content {
        public static final int METHOD_NORMAL = 0;
        public static final int METHOD_NORMAL_BYTES = 1;
        public static final int METHOD_INLINE = 2;

        public static final String TYPE_CONTENT_URI = "ContentUri";
        public static final String TYPE_FILE_PATH = "FilePath";

        private String type;
        private int method;
        private String data;

        public Content(final String type, final int method, final String data) {
            this.type = type;
            this.method = method;
            this.data = data;
        }

        public String getType() {
            return type;
        }
        public int getMethod() {
            return method;
        }
        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Content[");
            sb.append("type=").append(type).append(",");
            sb.append("method=").append(method).append(",");
            sb.append("data=").append(data);
            sb.append("]");
            return sb.toString();
        }
    }
}

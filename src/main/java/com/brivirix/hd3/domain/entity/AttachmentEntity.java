package com.brivirix.hd3.domain.entity;

/**
 * An attachment of a message or an event.
 */
public class AttachmentEntity {
    private long mId = -1;
    private long mAccountKey;
    private long mMessageKey;
    private String mFileName;
    private String mMimeType;
    private long mSize;
    private String mContentId;
    private String mContentUri;
    private String mCachedFileUri;
    /** Server file reference. */
    private String mLocation;
    private String mEncoding;
    private String mEwsAttachmentId;
    private String mWebUrl;
    private String mRichAttachment;
    private int mFlags;
    private int mUiState;
    private byte[] mContentBytes;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAccountKey() {
        return mAccountKey;
    }

    public void setAccountKey(long accountKey) {
        mAccountKey = accountKey;
    }

    public long getMessageKey() {
        return mMessageKey;
    }

    public void setMessageKey(long messageKey) {
        mMessageKey = messageKey;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    public String getContentId() {
        return mContentId;
    }

    public void setContentId(String contentId) {
        mContentId = contentId;
    }

    public String getContentUri() {
        return mContentUri;
    }

    public void setContentUri(String contentUri) {
        mContentUri = contentUri;
    }

    public String getCachedFileUri() {
        return mCachedFileUri;
    }

    public void setCachedFileUri(String cachedFileUri) {
        mCachedFileUri = cachedFileUri;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getEwsAttachmentId() {
        return mEwsAttachmentId;
    }

    public void setEwsAttachmentId(String ewsAttachmentId) {
        mEwsAttachmentId = ewsAttachmentId;
    }

    public String getWebUrl() {
        return mWebUrl;
    }

    public void setWebUrl(String webUrl) {
        mWebUrl = webUrl;
    }

    public String getRichAttachment() {
        return mRichAttachment;
    }

    public void setRichAttachment(String richAttachment) {
        mRichAttachment = richAttachment;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getUiState() {
        return mUiState;
    }

    public void setUiState(int uiState) {
        mUiState = uiState;
    }

    /** The content when it is held in memory, else null. */
    public byte[] getContentBytes() {
        return mContentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        mContentBytes = contentBytes;
    }

    @Override
    public String toString() {
        return "AttachmentEntity{id=" + mId + ", messageKey=" + mMessageKey + ", fileName=" + mFileName
                + ", mimeType=" + mMimeType + ", size=" + mSize + ", location=" + mLocation
                + ", contentId=" + mContentId + ", flags=" + mFlags + ", uiState=" + mUiState + "}";
    }
}

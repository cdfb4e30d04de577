package com.brivirix.hd3.domain.entity;

/**
 * Changes to apply to a stored attachment once the server took it: the new file reference
 * and whichever of cached file, content uri, ui state and flags were set.
 */
public class AttachmentData {
    private final long mAttachmentId;
    private final String mFileReference;
    private String mCachedFile;
    private boolean mCachedFileSet;
    private String mContentUri;
    private boolean mContentUriSet;
    private int mUiSave;
    private boolean mUiSaveSet;
    private int mFlags;
    private boolean mFlagsSet;

    public AttachmentData(long attachmentId, String fileReference) {
        mAttachmentId = attachmentId;
        mFileReference = fileReference;
    }

    public long getAttachmentId() {
        return mAttachmentId;
    }

    public String getFileReference() {
        return mFileReference;
    }

    public void setCachedFile(String cachedFile) {
        mCachedFile = cachedFile;
        mCachedFileSet = true;
    }

    public void setContentUri(String contentUri) {
        mContentUri = contentUri;
        mContentUriSet = true;
    }

    /** Sets the attachment's ui state. */
    public void setUiSave(int uiSave) {
        mUiSave = uiSave;
        mUiSaveSet = true;
    }

    public void setFlags(int flags) {
        mFlags = flags;
        mFlagsSet = true;
    }

    /** Applies these changes to the attachment (of id {@link #getAttachmentId()}). */
    public void applyTo(AttachmentEntity attachment) {
        attachment.setLocation(mFileReference);
        if (mCachedFileSet) {
            attachment.setCachedFileUri(mCachedFile);
        }
        if (mContentUriSet) {
            attachment.setContentUri(mContentUri);
        }
        if (mUiSaveSet) {
            attachment.setUiState(mUiSave);
        }
        if (mFlagsSet) {
            attachment.setFlags(mFlags);
        }
    }
}

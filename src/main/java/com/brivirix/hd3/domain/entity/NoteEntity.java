package com.brivirix.hd3.domain.entity;

/**
 * A note.
 */
public class NoteEntity extends CommonSyncEntity {
    /** Content authority under which notes sync. */
    public static final String AUTHORITY = "com.brivirix.hd3.notes";

    private String mSubject;
    private int mBodyType;
    private String mCategories;
    private String mSnippet;
    private String mEtag;
    private int mSize;
    private long mCreatedDate;
    private long mLastModifiedDate;

    public static String getAuthority() {
        return AUTHORITY;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public int getBodyType() {
        return mBodyType;
    }

    public void setBodyType(int bodyType) {
        mBodyType = bodyType;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public long getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(long createdDate) {
        mCreatedDate = createdDate;
    }

    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(long lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }
}

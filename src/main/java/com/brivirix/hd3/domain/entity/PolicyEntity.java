package com.brivirix.hd3.domain.entity;

/**
 * Security policy provisioned by the server (EAS Provision).
 */
public class PolicyEntity {
    private long mId = -1;
    private boolean mDontAllowHtml;
    private boolean mDontAllowAttachments;
    /** Maximum email sync window (EAS filter type); 0 = no limit. */
    private int mMaxEmailLookback;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public boolean getDontAllowHtml() {
        return mDontAllowHtml;
    }

    public void setDontAllowHtml(boolean dontAllowHtml) {
        mDontAllowHtml = dontAllowHtml;
    }

    public boolean getDontAllowAttachments() {
        return mDontAllowAttachments;
    }

    public void setDontAllowAttachments(boolean dontAllowAttachments) {
        mDontAllowAttachments = dontAllowAttachments;
    }

    public int getMaxEmailLookback() {
        return mMaxEmailLookback;
    }

    public void setMaxEmailLookback(int maxEmailLookback) {
        mMaxEmailLookback = maxEmailLookback;
    }
}

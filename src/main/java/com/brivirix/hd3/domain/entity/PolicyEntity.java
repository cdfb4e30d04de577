package com.brivirix.hd3.domain.entity;

/**
 * Security policy provisioned by the server (EAS Provision).
 */
public class PolicyEntity {
    private boolean mDontAllowHtml;
    private boolean mDontAllowAttachments;
    /** Maximum email sync window (EAS filter type); 0 = no limit. */
    private int mMaxEmailLookback;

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

package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

/** Account values learnt when an account is verified, saved by AccountRepository.updateAccountExtra. */
public final class AccountExtraInfo {
    private long mNewSignatureKey = -1;
    private long mReplySignatureKey = -1;
    private String mAlias;
    private String mPrimaryEmail;
    private String[] mConnectedAccount;

    public long getNewSignatureKey() {
        return mNewSignatureKey;
    }

    public void setNewSignatureKey(long newSignatureKey) {
        mNewSignatureKey = newSignatureKey;
    }

    public long getReplySignatureKey() {
        return mReplySignatureKey;
    }

    public void setReplySignatureKey(long replySignatureKey) {
        mReplySignatureKey = replySignatureKey;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public String getPrimaryEmail() {
        return mPrimaryEmail;
    }

    public void setPrimaryEmail(String primaryEmail) {
        mPrimaryEmail = primaryEmail;
    }

    public String[] getConnectedAccount() {
        return mConnectedAccount;
    }

    public void setConnectedAccount(String[] connectedAccount) {
        mConnectedAccount = connectedAccount;
    }

    /** True when anything was learnt. */
    public boolean isValid() {
        return mNewSignatureKey > 0 || mReplySignatureKey > 0 || !TextUtils.isEmpty(mAlias)
                || mPrimaryEmail != null || mConnectedAccount != null;
    }
}

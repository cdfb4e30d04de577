package com.brivirix.hd3.domain.model;

import java.util.Objects;

/**
 * The user's rights on an EWS folder. Access levels: 0 none / not known yet, 1 own items / time only,
 * 2 full details / all items (EWS ReadItems, EditItems, DeleteItems).
 */
public final class NxFolderPermission {
    private final int mReadAccessLevel;
    private final int mEditAccessLevel;
    private final int mDeleteAccessLevel;
    private final boolean mCanCreateItems;
    private final boolean mFolderOwner;

    public NxFolderPermission(int readAccessLevel, int editAccessLevel, int deleteAccessLevel, boolean canCreateItems, boolean folderOwner) {
        mReadAccessLevel = readAccessLevel;
        mEditAccessLevel = editAccessLevel;
        mDeleteAccessLevel = deleteAccessLevel;
        mCanCreateItems = canCreateItems;
        mFolderOwner = folderOwner;
    }

    public int getReadAccessLevel() {
        return mReadAccessLevel;
    }

    public int getEditAccessLevel() {
        return mEditAccessLevel;
    }

    public int getDeleteAccessLevel() {
        return mDeleteAccessLevel;
    }

    public boolean getCanCreateItems() {
        return mCanCreateItems;
    }

    public boolean getFolderOwner() {
        return mFolderOwner;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NxFolderPermission)) return false;
        NxFolderPermission that = (NxFolderPermission) o;
        return mReadAccessLevel == that.mReadAccessLevel
                && mEditAccessLevel == that.mEditAccessLevel
                && mDeleteAccessLevel == that.mDeleteAccessLevel
                && mCanCreateItems == that.mCanCreateItems
                && mFolderOwner == that.mFolderOwner;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mReadAccessLevel, mEditAccessLevel, mDeleteAccessLevel, mCanCreateItems, mFolderOwner);
    }

    @Override
    public String toString() {
        return "NxFolderPermission(" + "readAccessLevel=" + mReadAccessLevel + ", editAccessLevel=" + mEditAccessLevel + ", deleteAccessLevel=" + mDeleteAccessLevel + ", canCreateItems=" + mCanCreateItems + ", folderOwner=" + mFolderOwner + ")";
    }
}

package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** A folder another user shares with the account over EWS. */
public final class EWSSharedFolderInfo {
    private final FolderId mFolderId;
    private final String mDisplayName;
    private final String mOwnerEmail;

    public EWSSharedFolderInfo(FolderId folderId, String displayName, String ownerEmail) {
        mFolderId = folderId;
        mDisplayName = displayName;
        mOwnerEmail = ownerEmail;
    }

    public FolderId getFolderId() {
        return mFolderId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getOwnerEmail() {
        return mOwnerEmail;
    }

    /** EWS folder id and how the account reaches the folder. */
    public static final class FolderId {
        /** AssociateFolder: a folder the account opens itself; FreeBusy: only free/busy times are shared. */
        public enum AssociateType {
            AssociateFolder, FreeBusy
        }

        private final String mUniqueId;
        private final AssociateType mAssociateType;

        public FolderId(String uniqueId, AssociateType associateType) {
            mUniqueId = uniqueId;
            mAssociateType = associateType;
        }

        public String getUniqueId() {
            return mUniqueId;
        }

        public AssociateType getAssociateType() {
            return mAssociateType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof FolderId)) return false;
            FolderId that = (FolderId) o;
            return Objects.equals(mUniqueId, that.mUniqueId) && mAssociateType == that.mAssociateType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mUniqueId, mAssociateType);
        }

        @Override
        public String toString() {
            return mUniqueId + "(" + mAssociateType + ")";
        }
    }
}

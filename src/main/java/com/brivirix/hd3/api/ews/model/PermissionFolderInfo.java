package com.brivirix.hd3.api.ews.model;

import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

/**
 * A folder whose permissions are asked for.
 */
public class PermissionFolderInfo {
    private final EWSSharedFolderInfo.FolderId mFolderId;
    private final boolean mPublicFolder;

    public PermissionFolderInfo(EWSSharedFolderInfo.FolderId folderId, boolean isPublicFolder) {
        mFolderId = folderId;
        mPublicFolder = isPublicFolder;
    }

    public EWSSharedFolderInfo.FolderId getFolderId() {
        return mFolderId;
    }
}

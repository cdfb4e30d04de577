package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.model.NxFolderPermission;

/** Batched changes to the local PIM folders (calendars) found by a folder sync; {@link #execute()} applies them. */
public interface PIMOperations {
    boolean execute();

    void addFolder(int type, String serverId, String parentId, String displayName, NxFolderPermission permission,
                   int color, int extraFlags, int shareFlags);

    void addEWSSharedFolder(int oldType, int color, String folderServerId, String parentServerId, String displayName,
                            String mailboxSInfo, NxFolderPermission permission, boolean isInteresting, String sharer,
                            boolean isCanEdit);

    void addOtherCalendarFolder(int oldType, String folderServerId, String displayName, int extraFlag, int color);

    void updateAccessLevel(int accessLevel, String folderServerId);

    void updateFolder(int accessLevel, String folderServerId);

    void updateFolder(long id, int type, String serverId, String parentId, String displayName,
                      NxFolderPermission permission, int newColor, int shareFlags);

    void deleteFolder(long dbFolderId, int oldType, String folderServerId);

    void setInitialSyncKey();
}

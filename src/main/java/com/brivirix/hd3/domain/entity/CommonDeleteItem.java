package com.brivirix.hd3.domain.entity;

/**
 * A locally deleted item (contact, task, note) whose deletion is still to be sent to the server.
 */
public class CommonDeleteItem {
    private long mId = -1;
    private String mServerId;
    /** 1 or 2: the item must not be synced up. */
    private int mSyncFlags;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public int getSyncFlags() {
        return mSyncFlags;
    }

    public void setSyncFlags(int syncFlags) {
        mSyncFlags = syncFlags;
    }
}

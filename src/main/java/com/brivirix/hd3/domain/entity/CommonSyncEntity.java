package com.brivirix.hd3.domain.entity;

/**
 * Common part of the items synced item by item (contacts, tasks, notes).
 */
public abstract class CommonSyncEntity {
    private long mId = -1;
    private long mMailboxKey;
    private String mServerId;
    /** 1 or 2: the item must not be synced up. */
    private int mSyncFlags;
    private int mTryCount;
    private int mStatus;
    private int mFlags;
    private String mBody;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /** Local row id of the item (its client id when added to the server). */
    public long getRawId() {
        return mId;
    }

    public long getMailboxKey() {
        return mMailboxKey;
    }

    public void setMailboxKey(long mailboxKey) {
        mMailboxKey = mailboxKey;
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

    public int getTryCount() {
        return mTryCount;
    }

    public void setTryCount(int tryCount) {
        mTryCount = tryCount;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }
}

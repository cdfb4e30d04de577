package com.brivirix.hd3.domain.entity;

/**
 * A calendar (the calendar data of a calendar folder).
 */
public class CalendarEntity {
    private long mId = -1;
    private long mAccountKey;
    private long mMailboxKey;
    /** Server id of the calendar folder. */
    private String mSyncId;
    /** Bit mask of what the user may do in this calendar. */
    private int mCapabilities;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAccountKey() {
        return mAccountKey;
    }

    public void setAccountKey(long accountKey) {
        mAccountKey = accountKey;
    }

    public long getMailboxKey() {
        return mMailboxKey;
    }

    public void setMailboxKey(long mailboxKey) {
        mMailboxKey = mailboxKey;
    }

    public String getSyncId() {
        return mSyncId;
    }

    public void setSyncId(String syncId) {
        mSyncId = syncId;
    }

    public int getCapabilities() {
        return mCapabilities;
    }

    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }
}

package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** Stored state of a message, read before a server change of it is applied. */
public final class EmailChangeData {
    private final long mId;
    private final MessageType mMessageType;
    private final String mCurSubject;
    private final long mTimeStamp;
    private final boolean mOldRead;
    private final int mOldFlags;
    private final int mOldFlags2;
    private final int mOldFlagStatus;
    private final long mOldLastReplyTime;
    private final long mOldReminderTime;
    private final String mOldCategoryIndex;
    private final long mOldHistoryId;
    private final String mOldFlagSubject;
    private final String mOldFlagType;

    public EmailChangeData(long id, MessageType messageType, String curSubject, long timeStamp, boolean oldRead, int oldFlags, int oldFlags2, int oldFlagStatus, long oldLastReplyTime, long oldReminderTime, String oldCategoryIndex, long oldHistoryId, String oldFlagSubject, String oldFlagType) {
        mId = id;
        mMessageType = messageType;
        mCurSubject = curSubject;
        mTimeStamp = timeStamp;
        mOldRead = oldRead;
        mOldFlags = oldFlags;
        mOldFlags2 = oldFlags2;
        mOldFlagStatus = oldFlagStatus;
        mOldLastReplyTime = oldLastReplyTime;
        mOldReminderTime = oldReminderTime;
        mOldCategoryIndex = oldCategoryIndex;
        mOldHistoryId = oldHistoryId;
        mOldFlagSubject = oldFlagSubject;
        mOldFlagType = oldFlagType;
    }

    public long getId() {
        return mId;
    }

    public MessageType getMessageType() {
        return mMessageType;
    }

    public String getCurSubject() {
        return mCurSubject;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    public boolean getOldRead() {
        return mOldRead;
    }

    public int getOldFlags() {
        return mOldFlags;
    }

    public int getOldFlags2() {
        return mOldFlags2;
    }

    public int getOldFlagStatus() {
        return mOldFlagStatus;
    }

    public long getOldLastReplyTime() {
        return mOldLastReplyTime;
    }

    public long getOldReminderTime() {
        return mOldReminderTime;
    }

    public String getOldCategoryIndex() {
        return mOldCategoryIndex;
    }

    public long getOldHistoryId() {
        return mOldHistoryId;
    }

    public String getOldFlagSubject() {
        return mOldFlagSubject;
    }

    public String getOldFlagType() {
        return mOldFlagType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EmailChangeData)) return false;
        EmailChangeData that = (EmailChangeData) o;
        return mId == that.mId
                && Objects.equals(mMessageType, that.mMessageType)
                && Objects.equals(mCurSubject, that.mCurSubject)
                && mTimeStamp == that.mTimeStamp
                && mOldRead == that.mOldRead
                && mOldFlags == that.mOldFlags
                && mOldFlags2 == that.mOldFlags2
                && mOldFlagStatus == that.mOldFlagStatus
                && mOldLastReplyTime == that.mOldLastReplyTime
                && mOldReminderTime == that.mOldReminderTime
                && Objects.equals(mOldCategoryIndex, that.mOldCategoryIndex)
                && mOldHistoryId == that.mOldHistoryId
                && Objects.equals(mOldFlagSubject, that.mOldFlagSubject)
                && Objects.equals(mOldFlagType, that.mOldFlagType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mMessageType, mCurSubject, mTimeStamp, mOldRead, mOldFlags, mOldFlags2, mOldFlagStatus, mOldLastReplyTime, mOldReminderTime, mOldCategoryIndex, mOldHistoryId, mOldFlagSubject, mOldFlagType);
    }

    @Override
    public String toString() {
        return "EmailChangeData(" + "id=" + mId + ", messageType=" + mMessageType + ", curSubject=" + mCurSubject + ", timeStamp=" + mTimeStamp + ", oldRead=" + mOldRead + ", oldFlags=" + mOldFlags + ", oldFlags2=" + mOldFlags2 + ", oldFlagStatus=" + mOldFlagStatus + ", oldLastReplyTime=" + mOldLastReplyTime + ", oldReminderTime=" + mOldReminderTime + ", oldCategoryIndex=" + mOldCategoryIndex + ", oldHistoryId=" + mOldHistoryId + ", oldFlagSubject=" + mOldFlagSubject + ", oldFlagType=" + mOldFlagType + ")";
    }
}

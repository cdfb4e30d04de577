package com.brivirix.hd3.domain.model;

import java.util.List;
import java.util.Objects;

/** A server change of a stored message, applied by MessageRepository.batchUpdateMessage. read / flag / labels are null when unchanged. */
public final class ServerEmailChange {
    private final long mId;
    private final Boolean mRead;
    private final MessageFlags mFlag;
    private final String mSubject;
    private final int mFlags;
    private final long mLastReplyTime;
    private final long mReminderTime;
    private final String mCategoryIndex;
    private final int mFlags2;
    private final long mHistoryId;
    private final List<GmailLabel> mGmailLabels;
    private final Integer mGmailLabelOption;
    private final PriorityFocusInbox mPriorityFocusInbox;

    public ServerEmailChange(long id, Boolean read, MessageFlags flag, String subject, int flags, long lastReplyTime, long reminderTime, String categoryIndex, int flags2, long historyId, List<GmailLabel> gmailLabels, Integer gmailLabelOption, PriorityFocusInbox priorityFocusInbox) {
        mId = id;
        mRead = read;
        mFlag = flag;
        mSubject = subject;
        mFlags = flags;
        mLastReplyTime = lastReplyTime;
        mReminderTime = reminderTime;
        mCategoryIndex = categoryIndex;
        mFlags2 = flags2;
        mHistoryId = historyId;
        mGmailLabels = gmailLabels;
        mGmailLabelOption = gmailLabelOption;
        mPriorityFocusInbox = priorityFocusInbox;
    }

    public long getId() {
        return mId;
    }

    public Boolean getRead() {
        return mRead;
    }

    public MessageFlags getFlag() {
        return mFlag;
    }

    public int getFlags() {
        return mFlags;
    }

    public long getLastReplyTime() {
        return mLastReplyTime;
    }

    public String getCategoryIndex() {
        return mCategoryIndex;
    }

    public int getFlags2() {
        return mFlags2;
    }

    public long getHistoryId() {
        return mHistoryId;
    }

    public PriorityFocusInbox getPriorityFocusInbox() {
        return mPriorityFocusInbox;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ServerEmailChange)) return false;
        ServerEmailChange that = (ServerEmailChange) o;
        return mId == that.mId
                && Objects.equals(mRead, that.mRead)
                && Objects.equals(mFlag, that.mFlag)
                && Objects.equals(mSubject, that.mSubject)
                && mFlags == that.mFlags
                && mLastReplyTime == that.mLastReplyTime
                && mReminderTime == that.mReminderTime
                && Objects.equals(mCategoryIndex, that.mCategoryIndex)
                && mFlags2 == that.mFlags2
                && mHistoryId == that.mHistoryId
                && Objects.equals(mGmailLabels, that.mGmailLabels)
                && Objects.equals(mGmailLabelOption, that.mGmailLabelOption)
                && Objects.equals(mPriorityFocusInbox, that.mPriorityFocusInbox);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mRead, mFlag, mSubject, mFlags, mLastReplyTime, mReminderTime, mCategoryIndex, mFlags2, mHistoryId, mGmailLabels, mGmailLabelOption, mPriorityFocusInbox);
    }

    @Override
    public String toString() {
        return "ServerEmailChange(" + "id=" + mId + ", read=" + mRead + ", flag=" + mFlag + ", subject=" + mSubject + ", flags=" + mFlags + ", lastReplyTime=" + mLastReplyTime + ", reminderTime=" + mReminderTime + ", categoryIndex=" + mCategoryIndex + ", flags2=" + mFlags2 + ", historyId=" + mHistoryId + ", gmailLabels=" + mGmailLabels + ", gmailLabelOption=" + mGmailLabelOption + ", priorityFocusInbox=" + mPriorityFocusInbox + ")";
    }
}

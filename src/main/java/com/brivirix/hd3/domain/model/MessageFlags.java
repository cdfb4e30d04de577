package com.brivirix.hd3.domain.model;

/**
 * The follow-up flag of a message (EAS Email Flag): status 0 none, 1 complete, 2 active; dates as
 * sent by the server (EAS date-time strings), null when absent.
 */
public final class MessageFlags {
    private long mMessageId = -1;
    private int mStatus;
    private final String mType;
    private final String mSubject;
    private final String mStartDate;
    private final String mUtcStartDate;
    private final String mDueDate;
    private final String mUtcEndDate;
    private final String mDateCompleted;
    private final boolean mReminderSet;
    private final String mReminderTime;

    public MessageFlags(int status, String type, String subject, String startDate, String utcStartDate,
                        String dueDate, String utcEndDate, String dateCompleted, boolean reminderSet,
                        String reminderTime) {
        mStatus = status;
        mType = type;
        mSubject = subject;
        mStartDate = startDate;
        mUtcStartDate = utcStartDate;
        mDueDate = dueDate;
        mUtcEndDate = utcEndDate;
        mDateCompleted = dateCompleted;
        mReminderSet = reminderSet;
        mReminderTime = reminderTime;
    }

    public void setMessageId(long messageId) {
        mMessageId = messageId;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public String getType() {
        return mType;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getUtcStartDate() {
        return mUtcStartDate;
    }

    public String getDueDate() {
        return mDueDate;
    }

    public String getUtcEndDate() {
        return mUtcEndDate;
    }

    public String getDateCompleted() {
        return mDateCompleted;
    }

    public boolean getReminderSet() {
        return mReminderSet;
    }

    public String getReminderTime() {
        return mReminderTime;
    }

    @Override
    public String toString() {
        return "MessageFlags(message=" + mMessageId + ", status=" + mStatus + ", type=" + mType
                + ", start=" + mUtcStartDate + ", due=" + mUtcEndDate + ", completed=" + mDateCompleted + ")";
    }
}

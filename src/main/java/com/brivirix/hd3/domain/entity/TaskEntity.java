package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.NxExtraTask;

/**
 * A task.
 */
public class TaskEntity extends CommonSyncEntity {
    /** Content authority under which tasks sync. */
    public static final String AUTHORITY = "com.brivirix.hd3.tasks";

    private String mSubject;
    private int mBodyType;
    private String mCategories;
    private String mSnippet;
    private String mEtag;
    private int mSize;
    private boolean mComplete;
    private long mDateCompleted;
    private long mStartDate;
    private long mUtcStartDate;
    private long mDueDate;
    private long mUtcDueDate;
    private boolean mReminderSet;
    private long mReminderTime;
    private int mReminderExtraState;
    private int mSensitivity;
    /** UI priority (see consts.PriorityStatus). */
    private String mPriority;
    /** RRULE; null = not recurring. */
    private String mRecurRule;
    private long mRecurStart;
    private boolean mRecurRegenerate;
    private boolean mRecurDeadOccur;
    private int mRecurCalendarType;
    private int mRecurFirstDayOfWeek;
    private boolean mRecurIsLeapMoth;
    private NxExtraTask mExtraTask;

    public static String getAuthority() {
        return AUTHORITY;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public int getBodyType() {
        return mBodyType;
    }

    public void setBodyType(int bodyType) {
        mBodyType = bodyType;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public boolean getComplete() {
        return mComplete;
    }

    public void setComplete(boolean complete) {
        mComplete = complete;
    }

    public long getDateCompleted() {
        return mDateCompleted;
    }

    public void setDateCompleted(long dateCompleted) {
        mDateCompleted = dateCompleted;
    }

    public long getStartDate() {
        return mStartDate;
    }

    public void setStartDate(long startDate) {
        mStartDate = startDate;
    }

    public long getUtcStartDate() {
        return mUtcStartDate;
    }

    public void setUtcStartDate(long utcStartDate) {
        mUtcStartDate = utcStartDate;
    }

    public long getDueDate() {
        return mDueDate;
    }

    public void setDueDate(long dueDate) {
        mDueDate = dueDate;
    }

    public long getUtcDueDate() {
        return mUtcDueDate;
    }

    public void setUtcDueDate(long utcDueDate) {
        mUtcDueDate = utcDueDate;
    }

    public boolean getReminderSet() {
        return mReminderSet;
    }

    public void setReminderSet(boolean reminderSet) {
        mReminderSet = reminderSet;
    }

    public long getReminderTime() {
        return mReminderTime;
    }

    public void setReminderTime(long reminderTime) {
        mReminderTime = reminderTime;
    }

    public int getReminderExtraState() {
        return mReminderExtraState;
    }

    public void setReminderExtraState(int reminderExtraState) {
        mReminderExtraState = reminderExtraState;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }

    public String getRecurRule() {
        return mRecurRule;
    }

    public void setRecurRule(String recurRule) {
        mRecurRule = recurRule;
    }

    public long getRecurStart() {
        return mRecurStart;
    }

    public void setRecurStart(long recurStart) {
        mRecurStart = recurStart;
    }

    public boolean getRecurRegenerate() {
        return mRecurRegenerate;
    }

    public void setRecurRegenerate(boolean recurRegenerate) {
        mRecurRegenerate = recurRegenerate;
    }

    public boolean getRecurDeadOccur() {
        return mRecurDeadOccur;
    }

    public void setRecurDeadOccur(boolean recurDeadOccur) {
        mRecurDeadOccur = recurDeadOccur;
    }

    public int getRecurCalendarType() {
        return mRecurCalendarType;
    }

    public void setRecurCalendarType(int recurCalendarType) {
        mRecurCalendarType = recurCalendarType;
    }

    public int getRecurFirstDayOfWeek() {
        return mRecurFirstDayOfWeek;
    }

    public void setRecurFirstDayOfWeek(int recurFirstDayOfWeek) {
        mRecurFirstDayOfWeek = recurFirstDayOfWeek;
    }

    public boolean getRecurIsLeapMoth() {
        return mRecurIsLeapMoth;
    }

    public void setRecurIsLeapMoth(boolean recurIsLeapMoth) {
        mRecurIsLeapMoth = recurIsLeapMoth;
    }

    public NxExtraTask getExtraTask() {
        return mExtraTask;
    }

    public void setExtraTask(NxExtraTask extraTask) {
        mExtraTask = extraTask;
    }
}

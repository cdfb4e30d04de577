package com.brivirix.hd3.domain.model;

/**
 * Local message state (read, categories, flag) that must survive a server change of the same message;
 * MessageRepository.updateConflictMessage writes the set values back. Unset values are null.
 */
public final class EmailStateChangeData {
    private Boolean mFlagRead;
    private String mCategories;
    private Integer mFlagged;
    private Integer mFlagFavoriteComplete;
    private Long mFlagStartDate;
    private Long mFlagDueDate;
    private Long mFlagCompleteDate;
    private String mFlagInfo;
    private Long mFlagViewCompleteDate;
    private Long mFlagViewStartDate;
    private Long mFlagViewEndDate;
    private Long mFlagReminder;
    private Integer mFlagReminderStatus;
    private String mFlagSubject;
    private String mFlagType;
    private boolean mChanged;

    /** True when any value was set. */
    public boolean isChanged() {
        return mChanged;
    }

    public Boolean getFlagRead() {
        return mFlagRead;
    }

    public void setFlagRead(boolean flagRead) {
        mFlagRead = flagRead;
        mChanged = true;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
        mChanged = true;
    }

    public Integer getFlagged() {
        return mFlagged;
    }

    public void setFlagged(int flagged) {
        mFlagged = flagged;
        mChanged = true;
    }

    public Integer getFlagFavoriteComplete() {
        return mFlagFavoriteComplete;
    }

    public void setFlagFavoriteComplete(int flagFavoriteComplete) {
        mFlagFavoriteComplete = flagFavoriteComplete;
        mChanged = true;
    }

    public Long getFlagStartDate() {
        return mFlagStartDate;
    }

    public void setFlagStartDate(long flagStartDate) {
        mFlagStartDate = flagStartDate;
        mChanged = true;
    }

    public Long getFlagDueDate() {
        return mFlagDueDate;
    }

    public void setFlagDueDate(long flagDueDate) {
        mFlagDueDate = flagDueDate;
        mChanged = true;
    }

    public Long getFlagCompleteDate() {
        return mFlagCompleteDate;
    }

    public void setFlagCompleteDate(long flagCompleteDate) {
        mFlagCompleteDate = flagCompleteDate;
        mChanged = true;
    }

    public String getFlagInfo() {
        return mFlagInfo;
    }

    public void setFlagInfo(String flagInfo) {
        mFlagInfo = flagInfo;
        mChanged = true;
    }

    public Long getFlagViewCompleteDate() {
        return mFlagViewCompleteDate;
    }

    public void setFlagViewCompleteDate(long flagViewCompleteDate) {
        mFlagViewCompleteDate = flagViewCompleteDate;
        mChanged = true;
    }

    public Long getFlagViewStartDate() {
        return mFlagViewStartDate;
    }

    public void setFlagViewStartDate(long flagViewStartDate) {
        mFlagViewStartDate = flagViewStartDate;
        mChanged = true;
    }

    public Long getFlagViewEndDate() {
        return mFlagViewEndDate;
    }

    public void setFlagViewEndDate(long flagViewEndDate) {
        mFlagViewEndDate = flagViewEndDate;
        mChanged = true;
    }

    public Long getFlagReminder() {
        return mFlagReminder;
    }

    public void setFlagReminder(long flagReminder) {
        mFlagReminder = flagReminder;
        mChanged = true;
    }

    public Integer getFlagReminderStatus() {
        return mFlagReminderStatus;
    }

    public void setFlagReminderStatus(int flagReminderStatus) {
        mFlagReminderStatus = flagReminderStatus;
        mChanged = true;
    }

    public String getFlagSubject() {
        return mFlagSubject;
    }

    public void setFlagSubject(String flagSubject) {
        mFlagSubject = flagSubject;
        mChanged = true;
    }

    public String getFlagType() {
        return mFlagType;
    }

    public void setFlagType(String flagType) {
        mFlagType = flagType;
        mChanged = true;
    }
}

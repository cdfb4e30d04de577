package com.brivirix.hd3.domain.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A local change of a message (read state, flag, categories, draft content) still to be sent
 * to the server: the old and the new values.
 */
public class MessageStateChangeEntity {
    /** Default properties of a draft (read, flag, categories, importance) changed. */
    public static final int DRAFT_CHANGED_DEFAULT_PROPERTY = 0x1;
    /** Content of a draft (recipients, subject, body, attachments) changed. */
    public static final int DRAFT_CHANGED_CONTENT = 0x2;

    private long mId = -1;
    private long mMessageId;
    private String mServerId;
    private int mNewFlagRead = -1;
    private int mOldFlagFavorite;
    private int mNewFlagFavorite = -1;
    private String mOldCategory;
    private String mNewCategory;
    private String mOldFlagSubject;
    private String mNewFlagSubject;
    private String mOldFlagType;
    private String mNewFlagType;
    private long mOldFlagStartTime;
    private long mFlagStartTime;
    private long mOldFlagDueTime;
    private long mFlagDueTime;
    private long mOldFlagCompleteTime;
    private long mFlagCompleteTime;
    private long mOldFlagReminder;
    private long mFlagReminder;
    private int mDraftChangeFlags;
    private List<String> mDraftDeletedAttFileReferences = new ArrayList<>();

    public boolean isDraftChanged() {
        return mDraftChangeFlags != 0;
    }

    public boolean isDraftDefaultPropertyOnlyChanged() {
        return mDraftChangeFlags == DRAFT_CHANGED_DEFAULT_PROPERTY;
    }

    public boolean isFlagSubjectChanged() {
        return !TextUtils.equals(mOldFlagSubject, mNewFlagSubject);
    }

    public boolean isFlagTypeChanged() {
        return !TextUtils.equals(mOldFlagType, mNewFlagType);
    }

    public boolean isFlagTimeChanged() {
        return mOldFlagStartTime != mFlagStartTime || mOldFlagDueTime != mFlagDueTime
                || mOldFlagCompleteTime != mFlagCompleteTime || mOldFlagReminder != mFlagReminder;
    }

    /** The flag state the message has after the change (the old one when it is unchanged). */
    public int getRealNewFlagFavorite() {
        return mNewFlagFavorite != -1 ? mNewFlagFavorite : mOldFlagFavorite;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public void setMessageId(long messageId) {
        mMessageId = messageId;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    /** New read state: 1 read, 0 unread, -1 unchanged. */
    public int getNewFlagRead() {
        return mNewFlagRead;
    }

    public void setNewFlagRead(int newFlagRead) {
        mNewFlagRead = newFlagRead;
    }

    /** Flag state before the change (0 none, 1 flagged, 2 complete). */
    public int getOldFlagFavorite() {
        return mOldFlagFavorite;
    }

    public void setOldFlagFavorite(int oldFlagFavorite) {
        mOldFlagFavorite = oldFlagFavorite;
    }

    /** New flag state; -1 unchanged. */
    public int getNewFlagFavorite() {
        return mNewFlagFavorite;
    }

    public void setNewFlagFavorite(int newFlagFavorite) {
        mNewFlagFavorite = newFlagFavorite;
    }

    public String getOldCategory() {
        return mOldCategory;
    }

    public void setOldCategory(String oldCategory) {
        mOldCategory = oldCategory;
    }

    /** New categories; null = unchanged. */
    public String getNewCategory() {
        return mNewCategory;
    }

    public void setNewCategory(String newCategory) {
        mNewCategory = newCategory;
    }

    public String getOldFlagSubject() {
        return mOldFlagSubject;
    }

    public void setOldFlagSubject(String oldFlagSubject) {
        mOldFlagSubject = oldFlagSubject;
    }

    public String getNewFlagSubject() {
        return mNewFlagSubject;
    }

    public void setNewFlagSubject(String newFlagSubject) {
        mNewFlagSubject = newFlagSubject;
    }

    public String getOldFlagType() {
        return mOldFlagType;
    }

    public void setOldFlagType(String oldFlagType) {
        mOldFlagType = oldFlagType;
    }

    public String getNewFlagType() {
        return mNewFlagType;
    }

    public void setNewFlagType(String newFlagType) {
        mNewFlagType = newFlagType;
    }

    public long getOldFlagStartTime() {
        return mOldFlagStartTime;
    }

    public void setOldFlagStartTime(long oldFlagStartTime) {
        mOldFlagStartTime = oldFlagStartTime;
    }

    /** New flag start time (millis). */
    public long getFlagStartTime() {
        return mFlagStartTime;
    }

    public void setFlagStartTime(long flagStartTime) {
        mFlagStartTime = flagStartTime;
    }

    public long getOldFlagDueTime() {
        return mOldFlagDueTime;
    }

    public void setOldFlagDueTime(long oldFlagDueTime) {
        mOldFlagDueTime = oldFlagDueTime;
    }

    public long getFlagDueTime() {
        return mFlagDueTime;
    }

    public void setFlagDueTime(long flagDueTime) {
        mFlagDueTime = flagDueTime;
    }

    public long getOldFlagCompleteTime() {
        return mOldFlagCompleteTime;
    }

    public void setOldFlagCompleteTime(long oldFlagCompleteTime) {
        mOldFlagCompleteTime = oldFlagCompleteTime;
    }

    public long getFlagCompleteTime() {
        return mFlagCompleteTime;
    }

    public void setFlagCompleteTime(long flagCompleteTime) {
        mFlagCompleteTime = flagCompleteTime;
    }

    public long getOldFlagReminder() {
        return mOldFlagReminder;
    }

    public void setOldFlagReminder(long oldFlagReminder) {
        mOldFlagReminder = oldFlagReminder;
    }

    public long getFlagReminder() {
        return mFlagReminder;
    }

    public void setFlagReminder(long flagReminder) {
        mFlagReminder = flagReminder;
    }

    /** What changed in a draft: DRAFT_CHANGED_* bits; 0 = not a draft change. */
    public int getDraftChangeFlags() {
        return mDraftChangeFlags;
    }

    public void setDraftChangeFlags(int draftChangeFlags) {
        mDraftChangeFlags = draftChangeFlags;
    }

    /** File references of attachments deleted from the draft. */
    public List<String> getDraftDeletedAttFileReferences() {
        return mDraftDeletedAttFileReferences;
    }

    public void setDraftDeletedAttFileReferences(List<String> draftDeletedAttFileReferences) {
        mDraftDeletedAttFileReferences = draftDeletedAttFileReferences;
    }
}

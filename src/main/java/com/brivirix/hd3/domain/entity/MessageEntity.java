package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.PriorityFocusInbox;
import com.rework.foundation.model.ai.AiEmailStatus;
import com.rework.foundation.model.ai.AiSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * A mail message (or SMS) with its flags, body and attachments.
 */
public class MessageEntity {
    public static final int FLAG_SIGNED = 0x200000;
    public static final int FLAG_ENCRYPTED = 0x400000;
    public static final int FLAG2_REMOTE_DRAFT = 0x1;

    private long mId = -1;
    private long mAccountKey;
    private long mMailboxKey;
    private long mSourceMailboxKey;
    private String mServerId;
    private String mChangeKey;
    private long mDuplicatedId = -1;
    private String mConversationId;
    private String mSubject;
    private String mFrom;
    private String mTo;
    private String mCc;
    private String mBcc;
    private String mReplyTo;
    private long mTimeStamp;
    private String mCategories;
    private String mPriority;
    private String mClassification;
    private boolean mFlagRead;
    private int mFlagSeen;
    private int mFlagNewMail;
    private int mFlagFavorite;
    private int mFlagFavoriteComplete;
    private String mFlagInfo;
    private long mFlagStartDate;
    private long mFlagDueDate;
    private long mFlagCompleteDate;
    private long mFlagViewStartDate;
    private long mFlagViewEndDate;
    private long mFlagViewCompleteDate;
    private long mFlagReminder;
    private int mFlagReminderStatus;
    private String mFlagSubject;
    private String mFlagType;
    private int mFlagLoaded;
    private int mFlagCalendarLoaded;
    private int mFlagMimeLoaded;
    private int mFetchErrFlags;
    private int mFlags;
    private int mFlags2;
    private long mIrmPolicyFlags;
    private int mFocusedInbox;
    private PriorityFocusInbox mPriorityFocusInbox;
    private String mHtml;
    private String mText;
    private int mBodyType;
    private boolean mNeedToHtmlFetch;
    private String mMeetingInfo;
    private List<AttachmentEntity> mAttachments = new ArrayList<>();
    private AiSummary mAiSummary;
    private AiEmailStatus mAiEmailStatus;
    private long mAiSummaryRequestTime;

    /** Whether flags2 marks a draft that is stored on the server. */
    public static boolean isRemoteDraft(int flags2) {
        return (flags2 & FLAG2_REMOTE_DRAFT) != 0;
    }

    public boolean isSigned() {
        return (mFlags & FLAG_SIGNED) != 0;
    }

    public boolean isEncrypted() {
        return (mFlags & FLAG_ENCRYPTED) != 0;
    }

    /** The address part of the (first) sender; from may be "Name <a@b>" or packed. */
    public String getFromAddress() {
        if (mFrom == null) {
            return null;
        }
        final int end = firstSeparator(mFrom);
        String first = end < 0 ? mFrom : mFrom.substring(0, end);
        final int personal = first.indexOf('\u0002');
        if (personal >= 0) {
            first = first.substring(0, personal); // packed form: address \2 name
        }
        return ContactEntity.getEmailAddress(first);
    }

    private static int firstSeparator(String addresses) {
        boolean quoted = false;
        for (int i = 0; i < addresses.length(); i++) {
            final char c = addresses.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && (c == ',' || c == ';' || c == '\u0001')) {
                return i;
            }
        }
        return -1;
    }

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

    public long getSourceMailboxKey() {
        return mSourceMailboxKey;
    }

    public void setSourceMailboxKey(long sourceMailboxKey) {
        mSourceMailboxKey = sourceMailboxKey;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getChangeKey() {
        return mChangeKey;
    }

    public void setChangeKey(String changeKey) {
        mChangeKey = changeKey;
    }

    /** Id of the stored message this one replaces; -1 = none. */
    public long getDuplicatedId() {
        return mDuplicatedId;
    }

    public void setDuplicatedId(long duplicatedId) {
        mDuplicatedId = duplicatedId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    /** Packed sender address(es). */
    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getCc() {
        return mCc;
    }

    public void setCc(String cc) {
        mCc = cc;
    }

    public String getBcc() {
        return mBcc;
    }

    public void setBcc(String bcc) {
        mBcc = bcc;
    }

    public String getReplyTo() {
        return mReplyTo;
    }

    public void setReplyTo(String replyTo) {
        mReplyTo = replyTo;
    }

    /** Date in millis. */
    public long getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        mTimeStamp = timeStamp;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    /** UI priority (consts.PriorityStatus); empty = normal. */
    public String getPriority() {
        return mPriority;
    }

    public void setPriority(String priority) {
        mPriority = priority;
    }

    public String getClassification() {
        return mClassification;
    }

    public void setClassification(String classification) {
        mClassification = classification;
    }

    public boolean getFlagRead() {
        return mFlagRead;
    }

    public void setFlagRead(boolean flagRead) {
        mFlagRead = flagRead;
    }

    public int getFlagSeen() {
        return mFlagSeen;
    }

    public void setFlagSeen(int flagSeen) {
        mFlagSeen = flagSeen;
    }

    public int getFlagNewMail() {
        return mFlagNewMail;
    }

    public void setFlagNewMail(int flagNewMail) {
        mFlagNewMail = flagNewMail;
    }

    /** 0 none, 1 flagged, 2 complete. */
    public int getFlagFavorite() {
        return mFlagFavorite;
    }

    public void setFlagFavorite(int flagFavorite) {
        mFlagFavorite = flagFavorite;
    }

    public int getFlagFavoriteComplete() {
        return mFlagFavoriteComplete;
    }

    public void setFlagFavoriteComplete(int flagFavoriteComplete) {
        mFlagFavoriteComplete = flagFavoriteComplete;
    }

    public String getFlagInfo() {
        return mFlagInfo;
    }

    public void setFlagInfo(String flagInfo) {
        mFlagInfo = flagInfo;
    }

    public long getFlagStartDate() {
        return mFlagStartDate;
    }

    public void setFlagStartDate(long flagStartDate) {
        mFlagStartDate = flagStartDate;
    }

    public long getFlagDueDate() {
        return mFlagDueDate;
    }

    public void setFlagDueDate(long flagDueDate) {
        mFlagDueDate = flagDueDate;
    }

    public long getFlagCompleteDate() {
        return mFlagCompleteDate;
    }

    public void setFlagCompleteDate(long flagCompleteDate) {
        mFlagCompleteDate = flagCompleteDate;
    }

    public long getFlagViewStartDate() {
        return mFlagViewStartDate;
    }

    public void setFlagViewStartDate(long flagViewStartDate) {
        mFlagViewStartDate = flagViewStartDate;
    }

    public long getFlagViewEndDate() {
        return mFlagViewEndDate;
    }

    public void setFlagViewEndDate(long flagViewEndDate) {
        mFlagViewEndDate = flagViewEndDate;
    }

    public long getFlagViewCompleteDate() {
        return mFlagViewCompleteDate;
    }

    public void setFlagViewCompleteDate(long flagViewCompleteDate) {
        mFlagViewCompleteDate = flagViewCompleteDate;
    }

    public long getFlagReminder() {
        return mFlagReminder;
    }

    public void setFlagReminder(long flagReminder) {
        mFlagReminder = flagReminder;
    }

    public int getFlagReminderStatus() {
        return mFlagReminderStatus;
    }

    public void setFlagReminderStatus(int flagReminderStatus) {
        mFlagReminderStatus = flagReminderStatus;
    }

    public String getFlagSubject() {
        return mFlagSubject;
    }

    public void setFlagSubject(String flagSubject) {
        mFlagSubject = flagSubject;
    }

    public String getFlagType() {
        return mFlagType;
    }

    public void setFlagType(String flagType) {
        mFlagType = flagType;
    }

    public int getFlagLoaded() {
        return mFlagLoaded;
    }

    public void setFlagLoaded(int flagLoaded) {
        mFlagLoaded = flagLoaded;
    }

    public int getFlagCalendarLoaded() {
        return mFlagCalendarLoaded;
    }

    public void setFlagCalendarLoaded(int flagCalendarLoaded) {
        mFlagCalendarLoaded = flagCalendarLoaded;
    }

    public int getFlagMimeLoaded() {
        return mFlagMimeLoaded;
    }

    public void setFlagMimeLoaded(int flagMimeLoaded) {
        mFlagMimeLoaded = flagMimeLoaded;
    }

    public int getFetchErrFlags() {
        return mFetchErrFlags;
    }

    public void setFetchErrFlags(int fetchErrFlags) {
        mFetchErrFlags = fetchErrFlags;
    }

    /** Bits: 0x200000 signed, 0x400000 encrypted/protected, 0x10000000 SMS. */
    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    /** Bit 0x1: the draft is on the server. */
    public int getFlags2() {
        return mFlags2;
    }

    public void setFlags2(int flags2) {
        mFlags2 = flags2;
    }

    /** 0 or less = no IRM restriction. */
    public long getIrmPolicyFlags() {
        return mIrmPolicyFlags;
    }

    public void setIrmPolicyFlags(long irmPolicyFlags) {
        mIrmPolicyFlags = irmPolicyFlags;
    }

    public int getFocusedInbox() {
        return mFocusedInbox;
    }

    public void setFocusedInbox(int focusedInbox) {
        mFocusedInbox = focusedInbox;
    }

    public PriorityFocusInbox getPriorityFocusInbox() {
        return mPriorityFocusInbox;
    }

    public void setPriorityFocusInbox(PriorityFocusInbox priorityFocusInbox) {
        mPriorityFocusInbox = priorityFocusInbox;
    }

    public String getHtml() {
        return mHtml;
    }

    public void setHtml(String html) {
        mHtml = html;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /** 0 text, 1 html, 2 mime. */
    public int getBodyType() {
        return mBodyType;
    }

    public void setBodyType(int bodyType) {
        mBodyType = bodyType;
    }

    public boolean getNeedToHtmlFetch() {
        return mNeedToHtmlFetch;
    }

    public void setNeedToHtmlFetch(boolean needToHtmlFetch) {
        mNeedToHtmlFetch = needToHtmlFetch;
    }

    /** Packed meeting request data; null = not a meeting request. */
    public String getMeetingInfo() {
        return mMeetingInfo;
    }

    public void setMeetingInfo(String meetingInfo) {
        mMeetingInfo = meetingInfo;
    }

    public List<AttachmentEntity> getAttachments() {
        return mAttachments;
    }

    public void setAttachments(List<AttachmentEntity> attachments) {
        mAttachments = attachments;
    }

    public AiSummary getAiSummary() {
        return mAiSummary;
    }

    public void setAiSummary(AiSummary aiSummary) {
        mAiSummary = aiSummary;
    }

    public AiEmailStatus getAiEmailStatus() {
        return mAiEmailStatus;
    }

    public void setAiEmailStatus(AiEmailStatus aiEmailStatus) {
        mAiEmailStatus = aiEmailStatus;
    }

    public long getAiSummaryRequestTime() {
        return mAiSummaryRequestTime;
    }

    public void setAiSummaryRequestTime(long aiSummaryRequestTime) {
        mAiSummaryRequestTime = aiSummaryRequestTime;
    }

    @Override
    public String toString() {
        return "MessageEntity{id=" + mId + ", mailboxKey=" + mMailboxKey + ", serverId=" + mServerId
                + ", flagLoaded=" + mFlagLoaded + ", flags=" + mFlags + "}";
    }
}

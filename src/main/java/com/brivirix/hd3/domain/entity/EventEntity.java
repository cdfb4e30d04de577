package com.brivirix.hd3.domain.entity;

/**
 * A calendar event or an exception of a recurring event (columns as in CalendarContract.Events).
 */
public class EventEntity {
    private long mId = -1;
    private long mCalendarId;
    private String mSyncId;
    private String mCustomUid;
    private String mOriginalSyncId;
    private Long mOriginalInstanceTime;
    private Integer mOriginalAllDay;
    private String mOrganizer;
    private String mTitle;
    private String mDescription;
    private Integer mBodyType;
    private String mSnippet;
    private String mCategories;
    private String mEventLocation;
    private String mEventTimezone;
    private String mEventSavedTimezone;
    private Long mDtStart;
    private Long mDtEnd;
    private String mDuration;
    private long mLastDate;
    private Integer mAllDay;
    private Integer mAccessLevel;
    /** Events.AVAILABILITY: the provider stores 0 (busy) when none is given. */
    private Integer mAvailability = 0;
    private Long mStatus;
    private String mRrule;
    private String mRdate;
    private String mExrule;
    private String mExdate;
    private long mHasAlarm;
    private long mHasAttendeeData;
    private boolean mHasAttachment;
    private long mAppointmentReplyTime;
    private Integer mResponseRequested;
    private Integer mDisallowNewTimeProposal;
    private int mSelfAttendeeStatus;
    private String mEtag;
    private String mExtendJsonData;
    private Integer mEventColor;
    private String mEventColorKey;
    private Integer mFlags;
    private Integer mLocalChangeFlags;
    private Integer mSyncFlags;
    private Integer mDeleted;
    private Integer mDirty;
    private long mReconcileDirty;
    private String mReconcileId;
    private String mSyncData5;
    private String mExtraUserAction;
    private Long mOnlineMeetingFlags;
    private String mOnlineMeetingConfLink;
    private String mOnlineMeetingExternalLink;
    private String mOnlineMeetingConfExtraData;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(long calendarId) {
        mCalendarId = calendarId;
    }

    /** Server id; null = not yet on the server. */
    public String getSyncId() {
        return mSyncId;
    }

    public void setSyncId(String syncId) {
        mSyncId = syncId;
    }

    /** Client id / UID. */
    public String getCustomUid() {
        return mCustomUid;
    }

    public void setCustomUid(String customUid) {
        mCustomUid = customUid;
    }

    /** Server id of the recurring event this exception belongs to. */
    public String getOriginalSyncId() {
        return mOriginalSyncId;
    }

    public void setOriginalSyncId(String originalSyncId) {
        mOriginalSyncId = originalSyncId;
    }

    public Long getOriginalInstanceTime() {
        return mOriginalInstanceTime;
    }

    public void setOriginalInstanceTime(Long originalInstanceTime) {
        mOriginalInstanceTime = originalInstanceTime;
    }

    public Integer getOriginalAllDay() {
        return mOriginalAllDay;
    }

    public void setOriginalAllDay(Integer originalAllDay) {
        mOriginalAllDay = originalAllDay;
    }

    public String getOrganizer() {
        return mOrganizer;
    }

    public void setOrganizer(String organizer) {
        mOrganizer = organizer;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Integer getBodyType() {
        return mBodyType;
    }

    public void setBodyType(Integer bodyType) {
        mBodyType = bodyType;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    /** Packed location (schema.LocationPackedString). */
    public String getEventLocation() {
        return mEventLocation;
    }

    public void setEventLocation(String eventLocation) {
        mEventLocation = eventLocation;
    }

    public String getEventTimezone() {
        return mEventTimezone;
    }

    public void setEventTimezone(String eventTimezone) {
        mEventTimezone = eventTimezone;
    }

    public String getEventSavedTimezone() {
        return mEventSavedTimezone;
    }

    public void setEventSavedTimezone(String eventSavedTimezone) {
        mEventSavedTimezone = eventSavedTimezone;
    }

    public Long getDtStart() {
        return mDtStart;
    }

    public void setDtStart(Long dtStart) {
        mDtStart = dtStart;
    }

    public Long getDtEnd() {
        return mDtEnd;
    }

    public void setDtEnd(Long dtEnd) {
        mDtEnd = dtEnd;
    }

    /** RFC 2445 duration, e.g. P1D or P30M. */
    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }

    public long getLastDate() {
        return mLastDate;
    }

    public void setLastDate(long lastDate) {
        mLastDate = lastDate;
    }

    public Integer getAllDay() {
        return mAllDay;
    }

    public void setAllDay(Integer allDay) {
        mAllDay = allDay;
    }

    public Integer getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(Integer accessLevel) {
        mAccessLevel = accessLevel;
    }

    public Integer getAvailability() {
        return mAvailability;
    }

    public void setAvailability(Integer availability) {
        mAvailability = availability;
    }

    /** 2 = canceled. */
    public Long getStatus() {
        return mStatus;
    }

    public void setStatus(Long status) {
        mStatus = status;
    }

    public String getRrule() {
        return mRrule;
    }

    public void setRrule(String rrule) {
        mRrule = rrule;
    }

    public String getRdate() {
        return mRdate;
    }

    public void setRdate(String rdate) {
        mRdate = rdate;
    }

    public String getExrule() {
        return mExrule;
    }

    public void setExrule(String exrule) {
        mExrule = exrule;
    }

    public String getExdate() {
        return mExdate;
    }

    public void setExdate(String exdate) {
        mExdate = exdate;
    }

    public long getHasAlarm() {
        return mHasAlarm;
    }

    public void setHasAlarm(long hasAlarm) {
        mHasAlarm = hasAlarm;
    }

    public long getHasAttendeeData() {
        return mHasAttendeeData;
    }

    public void setHasAttendeeData(long hasAttendeeData) {
        mHasAttendeeData = hasAttendeeData;
    }

    public boolean getHasAttachment() {
        return mHasAttachment;
    }

    public void setHasAttachment(boolean hasAttachment) {
        mHasAttachment = hasAttachment;
    }

    public long getAppointmentReplyTime() {
        return mAppointmentReplyTime;
    }

    public void setAppointmentReplyTime(long appointmentReplyTime) {
        mAppointmentReplyTime = appointmentReplyTime;
    }

    public Integer getResponseRequested() {
        return mResponseRequested;
    }

    public void setResponseRequested(Integer responseRequested) {
        mResponseRequested = responseRequested;
    }

    public Integer getDisallowNewTimeProposal() {
        return mDisallowNewTimeProposal;
    }

    public void setDisallowNewTimeProposal(Integer disallowNewTimeProposal) {
        mDisallowNewTimeProposal = disallowNewTimeProposal;
    }

    public int getSelfAttendeeStatus() {
        return mSelfAttendeeStatus;
    }

    public void setSelfAttendeeStatus(int selfAttendeeStatus) {
        mSelfAttendeeStatus = selfAttendeeStatus;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    /** JSON of model.event.ExtendEventData. */
    public String getExtendJsonData() {
        return mExtendJsonData;
    }

    public void setExtendJsonData(String extendJsonData) {
        mExtendJsonData = extendJsonData;
    }

    public Integer getEventColor() {
        return mEventColor;
    }

    public void setEventColor(Integer eventColor) {
        mEventColor = eventColor;
    }

    public String getEventColorKey() {
        return mEventColorKey;
    }

    public void setEventColorKey(String eventColorKey) {
        mEventColorKey = eventColorKey;
    }

    /** Bit 1: attendee list empty; 2 = fake event. */
    public Integer getFlags() {
        return mFlags;
    }

    public void setFlags(Integer flags) {
        mFlags = flags;
    }

    public Integer getLocalChangeFlags() {
        return mLocalChangeFlags;
    }

    public void setLocalChangeFlags(Integer localChangeFlags) {
        mLocalChangeFlags = localChangeFlags;
    }

    /** 1 or 2: the event must not be synced up. */
    public Integer getSyncFlags() {
        return mSyncFlags;
    }

    public void setSyncFlags(Integer syncFlags) {
        mSyncFlags = syncFlags;
    }

    /** 1 = deleted locally. */
    public Integer getDeleted() {
        return mDeleted;
    }

    public void setDeleted(Integer deleted) {
        mDeleted = deleted;
    }

    /** 1 or more = changed locally. */
    public Integer getDirty() {
        return mDirty;
    }

    public void setDirty(Integer dirty) {
        mDirty = dirty;
    }

    public long getReconcileDirty() {
        return mReconcileDirty;
    }

    public void setReconcileDirty(long reconcileDirty) {
        mReconcileDirty = reconcileDirty;
    }

    public String getReconcileId() {
        return mReconcileId;
    }

    public void setReconcileId(String reconcileId) {
        mReconcileId = reconcileId;
    }

    /** "do_not_send_mail" = no mail to attendees. */
    public String getSyncData5() {
        return mSyncData5;
    }

    public void setSyncData5(String syncData5) {
        mSyncData5 = syncData5;
    }

    /** Number of an ExchangeCalendarContract.Events.ExtraAction. */
    public String getExtraUserAction() {
        return mExtraUserAction;
    }

    public void setExtraUserAction(String extraUserAction) {
        mExtraUserAction = extraUserAction;
    }

    /** Ordinal of model.event.ConferenceFlags. */
    public Long getOnlineMeetingFlags() {
        return mOnlineMeetingFlags;
    }

    public void setOnlineMeetingFlags(Long onlineMeetingFlags) {
        mOnlineMeetingFlags = onlineMeetingFlags;
    }

    public String getOnlineMeetingConfLink() {
        return mOnlineMeetingConfLink;
    }

    public void setOnlineMeetingConfLink(String onlineMeetingConfLink) {
        mOnlineMeetingConfLink = onlineMeetingConfLink;
    }

    public String getOnlineMeetingExternalLink() {
        return mOnlineMeetingExternalLink;
    }

    public void setOnlineMeetingExternalLink(String onlineMeetingExternalLink) {
        mOnlineMeetingExternalLink = onlineMeetingExternalLink;
    }

    /** JSON of the conference entry points. */
    public String getOnlineMeetingConfExtraData() {
        return mOnlineMeetingConfExtraData;
    }

    public void setOnlineMeetingConfExtraData(String onlineMeetingConfExtraData) {
        mOnlineMeetingConfExtraData = onlineMeetingConfExtraData;
    }

    @Override
    public String toString() {
        return "EventEntity{id=" + mId + ", calendarId=" + mCalendarId + ", syncId=" + mSyncId
                + ", uid=" + mCustomUid + ", title=" + mTitle + ", dtStart=" + mDtStart + ", dtEnd=" + mDtEnd
                + ", duration=" + mDuration + ", allDay=" + mAllDay + ", rrule=" + mRrule
                + ", originalSyncId=" + mOriginalSyncId + ", originalInstanceTime=" + mOriginalInstanceTime
                + ", timezone=" + mEventTimezone + ", status=" + mStatus + "}";
    }
}

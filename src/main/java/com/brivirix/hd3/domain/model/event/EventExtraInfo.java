package com.brivirix.hd3.domain.model.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Event values that the EAS element model has no place for (CalDAV / Google calendars): carried
 * on CalendarProperties both ways. Down sync: the protocol fills it and
 * CalendarEasParserHelper.setupEventExtra copies it into the event. Up sync: the adapter fills it
 * from the stored event and the protocol writes it out.
 */
public final class EventExtraInfo {
    private final String mTimezone;
    private String mUid;
    private String mEtag;
    private String mScheduleTag;
    private Integer mSequence;
    private String mEventUrl;
    private List<String> mCategories;
    private String mLunarDate;
    private Boolean mReadOnlyEvent;
    private Boolean mFakeEvent;
    private Boolean mCancelled;
    private String mNiAuthor;
    private String mExtraProperties;
    private List<String> mRemovedAttendees;
    private ConferenceItem mConferenceItem;
    private boolean mOriginalAllDay;
    private Long mOriginalStartTime;
    private String mRecurrenceEventId;
    private List<String> mRecurrenceRules;
    private MultiReminders mReminders;
    private String mOrganizationEmail;
    private String mOrganizationName;
    private Integer mColor;
    private String mColorId;
    private Integer mSensitivity;

    public EventExtraInfo(String timeZoneId) {
        mTimezone = timeZoneId;
    }

    /** The values kept in EventEntity.extendJsonData, or null when none is set. */
    public ExtendEventData toExtendData() {
        JSONObject extraProperties = null;
        if (mExtraProperties != null) {
            try {
                extraProperties = new JSONObject(mExtraProperties);
            } catch (JSONException e) {
                extraProperties = null;
            }
        }
        if (mScheduleTag == null && mSequence == null && mEventUrl == null && mCategories == null && mLunarDate == null
                && mReadOnlyEvent == null && mFakeEvent == null && mCancelled == null && mNiAuthor == null
                && extraProperties == null && mRemovedAttendees == null) {
            return null;
        }
        return new ExtendEventData(mScheduleTag, mSequence, mEventUrl, mCategories, mLunarDate, mReadOnlyEvent,
                mFakeEvent, mCancelled, mNiAuthor, extraProperties, mRemovedAttendees);
    }

    public String getTimezone() {
        return mTimezone;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public String getScheduleTag() {
        return mScheduleTag;
    }

    public void setScheduleTag(String scheduleTag) {
        mScheduleTag = scheduleTag;
    }

    public Integer getSequence() {
        return mSequence;
    }

    public void setSequence(Integer sequence) {
        mSequence = sequence;
    }

    public String getEventUrl() {
        return mEventUrl;
    }

    public void setEventUrl(String eventUrl) {
        mEventUrl = eventUrl;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    public void setCategories(List<String> categories) {
        mCategories = categories;
    }

    public String getLunarDate() {
        return mLunarDate;
    }

    public void setLunarDate(String lunarDate) {
        mLunarDate = lunarDate;
    }

    public Boolean getReadOnlyEvent() {
        return mReadOnlyEvent;
    }

    public void setReadOnlyEvent(Boolean readOnlyEvent) {
        mReadOnlyEvent = readOnlyEvent;
    }

    public Boolean getFakeEvent() {
        return mFakeEvent;
    }

    public void setFakeEvent(Boolean fakeEvent) {
        mFakeEvent = fakeEvent;
    }

    /** True when the (recurrence exception) event is cancelled. */
    public boolean getCancelled() {
        return mCancelled != null && mCancelled;
    }

    public void setCancelled(Boolean cancelled) {
        mCancelled = cancelled;
    }

    public String getNiAuthor() {
        return mNiAuthor;
    }

    public void setNiAuthor(String niAuthor) {
        mNiAuthor = niAuthor;
    }

    public String getExtraProperties() {
        return mExtraProperties;
    }

    public void setExtraProperties(String extraProperties) {
        mExtraProperties = extraProperties;
    }

    public List<String> getRemovedAttendees() {
        return mRemovedAttendees;
    }

    public void setRemovedAttendees(List<String> removedAttendees) {
        mRemovedAttendees = removedAttendees;
    }

    public ConferenceItem getConferenceItem() {
        return mConferenceItem;
    }

    public void setConferenceItem(ConferenceItem conferenceItem) {
        mConferenceItem = conferenceItem;
    }

    public boolean getOriginalAllDay() {
        return mOriginalAllDay;
    }

    public void setOriginalAllDay(boolean originalAllDay) {
        mOriginalAllDay = originalAllDay;
    }

    public Long getOriginalStartTime() {
        return mOriginalStartTime;
    }

    public void setOriginalStartTime(Long originalStartTime) {
        mOriginalStartTime = originalStartTime;
    }

    public String getRecurrenceEventId() {
        return mRecurrenceEventId;
    }

    public void setRecurrenceEventId(String recurrenceEventId) {
        mRecurrenceEventId = recurrenceEventId;
    }

    public List<String> getRecurrenceRules() {
        return mRecurrenceRules;
    }

    public void setRecurrenceRules(List<String> recurrenceRules) {
        mRecurrenceRules = recurrenceRules;
    }

    public MultiReminders getReminders() {
        return mReminders;
    }

    public void setReminders(MultiReminders reminders) {
        mReminders = reminders;
    }

    public String getOrganizationEmail() {
        return mOrganizationEmail;
    }

    public void setOrganizationEmail(String organizationEmail) {
        mOrganizationEmail = organizationEmail;
    }

    public String getOrganizationName() {
        return mOrganizationName;
    }

    public void setOrganizationName(String organizationName) {
        mOrganizationName = organizationName;
    }

    public Integer getColor() {
        return mColor;
    }

    public void setColor(Integer color) {
        mColor = color;
    }

    public String getColorId() {
        return mColorId;
    }

    public void setColorId(String colorId) {
        mColorId = colorId;
    }

    public Integer getSensitivity() {
        return mSensitivity;
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    @Override
    public String toString() {
        return "EventExtraInfo(tz=" + mTimezone + ", uid=" + mUid + ", etag=" + mEtag
                + ", recurrenceEventId=" + mRecurrenceEventId + ", originalStartTime=" + mOriginalStartTime
                + ", cancelled=" + mCancelled + ", conference=" + mConferenceItem + ", reminders=" + mReminders
                + ", color=" + mColor + "/" + mColorId + ")";
    }
}

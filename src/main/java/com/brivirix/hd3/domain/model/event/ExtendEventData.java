package com.brivirix.hd3.domain.model.event;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event data that only CalDAV / Google calendars carry (schedule tag, sequence, url, ...),
 * stored on the event as one JSON object (EventEntity.extendJsonData).
 */
public final class ExtendEventData {
    private static final String SCHEDULE_TAG = "scheduleTag";
    private static final String SEQUENCE = "sequence";
    private static final String EVENT_URL = "eventUrl";
    private static final String CATEGORIES = "categories";
    private static final String LUNAR_DATE = "lunarDate";
    private static final String READ_ONLY_EVENT = "readOnlyEvent";
    private static final String FAKE_EVENT = "fakeEvent";
    private static final String CANCELED = "canceled";
    private static final String NI_AUTHOR = "niAuthor";
    private static final String EXTRA_PROPERTIES = "extraProperties";
    private static final String REMOVED_ATTENDEES = "removedAttendees";

    private final String mScheduleTag;
    private final Integer mSequence;
    private final String mEventUrl;
    private final List<String> mCategories;
    private final String mLunarDate;
    private final Boolean mReadOnlyEvent;
    private final Boolean mFakeEvent;
    private final Boolean mCanceled;
    private final String mNiAuthor;
    private final JSONObject mExtraProperties;
    private final List<String> mRemovedAttendees;

    public ExtendEventData(String scheduleTag, Integer sequence, String eventUrl, List<String> categories, String lunarDate,
                           Boolean readOnlyEvent, Boolean fakeEvent, Boolean canceled, String niAuthor,
                           JSONObject extraProperties, List<String> removedAttendees) {
        mScheduleTag = scheduleTag;
        mSequence = sequence;
        mEventUrl = eventUrl;
        mCategories = categories;
        mLunarDate = lunarDate;
        mReadOnlyEvent = readOnlyEvent;
        mFakeEvent = fakeEvent;
        mCanceled = canceled;
        mNiAuthor = niAuthor;
        mExtraProperties = extraProperties;
        mRemovedAttendees = removedAttendees;
    }

    /** Reads the JSON written by {@link #toJson()}; null for empty or unreadable input. */
    public static ExtendEventData create(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new ExtendEventData(
                    optString(o, SCHEDULE_TAG),
                    o.has(SEQUENCE) && !o.isNull(SEQUENCE) ? o.getInt(SEQUENCE) : null,
                    optString(o, EVENT_URL),
                    optList(o, CATEGORIES),
                    optString(o, LUNAR_DATE),
                    optBoolean(o, READ_ONLY_EVENT),
                    optBoolean(o, FAKE_EVENT),
                    optBoolean(o, CANCELED),
                    optString(o, NI_AUTHOR),
                    o.optJSONObject(EXTRA_PROPERTIES),
                    optList(o, REMOVED_ATTENDEES));
        } catch (JSONException e) {
            return null;
        }
    }

    /** A copy of data with the server's new schedule tag. */
    public static ExtendEventData changeScheduleTag(ExtendEventData data, String scheduleTag) {
        return new ExtendEventData(scheduleTag, data.mSequence, data.mEventUrl, data.mCategories, data.mLunarDate,
                data.mReadOnlyEvent, data.mFakeEvent, data.mCanceled, data.mNiAuthor, data.mExtraProperties,
                data.mRemovedAttendees);
    }

    public String toJson() {
        JSONObject o = new JSONObject();
        try {
            o.putOpt(SCHEDULE_TAG, mScheduleTag);
            o.putOpt(SEQUENCE, mSequence);
            o.putOpt(EVENT_URL, mEventUrl);
            if (mCategories != null) {
                o.put(CATEGORIES, new JSONArray(mCategories));
            }
            o.putOpt(LUNAR_DATE, mLunarDate);
            o.putOpt(READ_ONLY_EVENT, mReadOnlyEvent);
            o.putOpt(FAKE_EVENT, mFakeEvent);
            o.putOpt(CANCELED, mCanceled);
            o.putOpt(NI_AUTHOR, mNiAuthor);
            o.putOpt(EXTRA_PROPERTIES, mExtraProperties);
            if (mRemovedAttendees != null) {
                o.put(REMOVED_ATTENDEES, new JSONArray(mRemovedAttendees));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }

    public String getScheduleTag() {
        return mScheduleTag;
    }

    public Integer getSequence() {
        return mSequence;
    }

    public String getEventUrl() {
        return mEventUrl;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    public String getLunarDate() {
        return mLunarDate;
    }

    public Boolean getReadOnlyEvent() {
        return mReadOnlyEvent;
    }

    public Boolean getFakeEvent() {
        return mFakeEvent;
    }

    public Boolean getCanceled() {
        return mCanceled;
    }

    public String getNiAuthor() {
        return mNiAuthor;
    }

    public JSONObject getExtraProperties() {
        return mExtraProperties;
    }

    public List<String> getRemovedAttendees() {
        return mRemovedAttendees;
    }

    private static String optString(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name, null);
    }

    private static Boolean optBoolean(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optBoolean(name);
    }

    private static List<String> optList(JSONObject o, String name) {
        JSONArray array = o.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    @Override
    public String toString() {
        return toJson();
    }
}

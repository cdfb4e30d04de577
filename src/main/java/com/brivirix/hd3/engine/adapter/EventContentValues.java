package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;

import com.brivirix.hd3.domain.model.event.EventExtraInfo;

/**
 * The column values of one event (or exception) being sent to the server, with the event's
 * extra info ({@link ContentValues} is final, so this holds one).
 */
public class EventContentValues {
    private final ContentValues mValues = new ContentValues();
    private EventExtraInfo mEventExtraInfo;

    public void put(String key, String value) {
        mValues.put(key, value);
    }

    public void put(String key, Integer value) {
        mValues.put(key, value);
    }

    public void put(String key, Long value) {
        mValues.put(key, value);
    }

    public void put(String key, Boolean value) {
        mValues.put(key, value);
    }

    public void putNull(String key) {
        mValues.putNull(key);
    }

    public boolean containsKey(String key) {
        return mValues.containsKey(key);
    }

    public String getAsString(String key) {
        return mValues.getAsString(key);
    }

    public Integer getAsInteger(String key) {
        return mValues.getAsInteger(key);
    }

    public Long getAsLong(String key) {
        return mValues.getAsLong(key);
    }

    public Boolean getAsBoolean(String key) {
        return mValues.getAsBoolean(key);
    }

    public void putEventExtraInfo(EventExtraInfo eventExtraInfo) {
        mEventExtraInfo = eventExtraInfo;
    }

    public EventExtraInfo getEventExtraInfo() {
        return mEventExtraInfo;
    }
}

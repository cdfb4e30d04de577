package com.brivirix.hd3.domain.entity;

/**
 * A reminder of an event (method as in CalendarContract.Reminders).
 */
public class RemindersEntity {
    private long mId = -1;
    private Integer mMinutes;
    private Integer mMethod;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public Integer getMinutes() {
        return mMinutes;
    }

    public void setMinutes(Integer minutes) {
        mMinutes = minutes;
    }

    public Integer getMethod() {
        return mMethod;
    }

    public void setMethod(Integer method) {
        mMethod = method;
    }
}

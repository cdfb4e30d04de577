package com.brivirix.hd3.domain.model.event;

import java.util.Objects;

/**
 * One reminder of an event: how and how many minutes before the start.
 * component1/component2 let Kotlin callers destructure it: val (type, minutes) = reminder.
 */
public final class Reminder {
    private final EventReminderMethod mType;
    private final int mMinutes;

    public Reminder(EventReminderMethod type, int minutes) {
        mType = type;
        mMinutes = minutes;
    }

    public EventReminderMethod getType() {
        return mType;
    }

    public int getMinutes() {
        return mMinutes;
    }

    public EventReminderMethod component1() {
        return mType;
    }

    public int component2() {
        return mMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Reminder)) return false;
        Reminder that = (Reminder) o;
        return mType == that.mType && mMinutes == that.mMinutes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mType, mMinutes);
    }

    @Override
    public String toString() {
        return "Reminder(type=" + mType + ", minutes=" + mMinutes + ")";
    }
}

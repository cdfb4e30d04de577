package com.brivirix.hd3.domain.model.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** An event's reminders: the calendar's default ones, or the listed ones. */
public final class MultiReminders {
    private final boolean mUseDefault;
    private final List<Reminder> mReminders;

    public MultiReminders(boolean useDefault, List<Reminder> reminders) {
        mUseDefault = useDefault;
        mReminders = reminders == null ? new ArrayList<>() : reminders;
    }

    public List<Reminder> getReminders() {
        return mReminders;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MultiReminders)) return false;
        MultiReminders that = (MultiReminders) o;
        return mUseDefault == that.mUseDefault && mReminders.equals(that.mReminders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUseDefault, mReminders);
    }

    @Override
    public String toString() {
        return "MultiReminders(useDefault=" + mUseDefault + ", reminders=" + mReminders + ")";
    }
}

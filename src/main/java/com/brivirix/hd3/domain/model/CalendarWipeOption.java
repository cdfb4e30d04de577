package com.brivirix.hd3.domain.model;

/** What CalendarRepository.wipeAll removes of an account. */
public final class CalendarWipeOption {
    private final boolean mRemoveEvents;
    private final boolean mRemoveCalendars;

    public CalendarWipeOption(boolean removeEvents, boolean removeCalendars) {
        mRemoveEvents = removeEvents;
        mRemoveCalendars = removeCalendars;
    }

    /** An Exchange ActiveSync account: its events and its calendars all come from the server. */
    public static CalendarWipeOption createActiveSyncOption() {
        return new CalendarWipeOption(true, true);
    }

    public boolean isRemoveEvents() {
        return mRemoveEvents;
    }

    public boolean isRemoveCalendars() {
        return mRemoveCalendars;
    }
}

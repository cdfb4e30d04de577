package com.brivirix.hd3.domain.status.calendar;

import android.provider.CalendarContract;

import com.brivirix.hd3.domain.model.NxFolderPermission;

/**
 * Calendar access levels (CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL) of shared folders.
 */
public final class CalendarAccessLevel {
    /** NxFolderPermission read levels (EWS CalendarPermissionReadAccess). */
    private static final int READ_TIME_ONLY = 1;
    private static final int READ_TIME_SUBJECT_LOCATION = 2;

    private CalendarAccessLevel() {
    }

    /**
     * The access level a folder permission grants: none, free/busy only (times), or read.
     */
    public static int convertToCalendarAccessLevel(NxFolderPermission permission) {
        if (permission == null) {
            return CalendarContract.Calendars.CAL_ACCESS_NONE;
        }
        final int read = permission.getReadAccessLevel();
        if (read >= READ_TIME_SUBJECT_LOCATION) {
            return CalendarContract.Calendars.CAL_ACCESS_READ;
        }
        if (read == READ_TIME_ONLY) {
            return CalendarContract.Calendars.CAL_ACCESS_FREEBUSY;
        }
        return CalendarContract.Calendars.CAL_ACCESS_NONE;
    }
}

package com.brivirix.hd3.engine.utils;

import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.UserResponseElement;

import org.jetbrains.annotations.Nullable;

public class CalendarUtils {
    /**
     * True only when endTime is strictly earlier than the current moment, not the start of today;
     * an event ending exactly now counts as not before.
     */
    public static boolean isEventIsBeforeToday(long endTime) {
        final long currentTime = System.currentTimeMillis();
        if (endTime < currentTime) {
            return true;
        }
        return false;
    }

    // Busy Status in exchange server is different from CalBusyStatus in exchange client side.
    // So I have to convert CalBusyStatus with busy status of free/tentative/busy/oof in the exchange calendar.
    public static final int BUSY_STATUS_FREE                = 0;
    public static final int BUSY_STATUS_TENTATIVE  = 1;
    public static final int BUSY_STATUS_BUSY               = 2;
    public static final int BUSY_STATUS_OUT_OF_OFFICE  = 3;
    public static final int BUSY_STATUS_WORKING_ELSEWHERE = 4;

    // Response types from the exchange server:
    // None/Organizer/Tentative/Accept/Decline/Not responded.
    public static final int RESPONSE_TYPE_NONE                         = 0;
    public static final int RESPONSE_TYPE_ORGANIZER             = 1;
    public static final int RESPONSE_TYPE_TENTATIVE               = 2;
    public static final int RESPONSE_TYPE_ACCEPTED               = 3;
    public static final int RESPONSE_TYPE_DECLINED               = 4;
    public static final int RESPONSE_TYPE_NOT_RESPONDED    = 5;

    /**
     * ORGANIZER, NONE and any unknown value all map to ATTENDEE_STATUS_NONE, so ORGANIZER does not
     * survive a round trip through responseTypeFromAttendeeStatus.
     */
    public static int attendeeStatusFromResponseType(int responseType) {
        switch (responseType) {
            case RESPONSE_TYPE_TENTATIVE:
                return Attendees.ATTENDEE_STATUS_TENTATIVE;

            case RESPONSE_TYPE_ACCEPTED:
                return Attendees.ATTENDEE_STATUS_ACCEPTED;

            case RESPONSE_TYPE_DECLINED:
                return Attendees.ATTENDEE_STATUS_DECLINED;

            case RESPONSE_TYPE_NOT_RESPONDED:
                return Attendees.ATTENDEE_STATUS_INVITED;

            case RESPONSE_TYPE_NONE:
            default:
                break;
        }

        return Attendees.ATTENDEE_STATUS_NONE;
    }

    /**
     * Inverse of attendeeStatusFromResponseType; NONE and unknown statuses give
     * RESPONSE_TYPE_NONE.
     */
    public static int responseTypeFromAttendeeStatus(int status) {
        switch (status) {
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return RESPONSE_TYPE_TENTATIVE;

            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return RESPONSE_TYPE_ACCEPTED;

            case Attendees.ATTENDEE_STATUS_DECLINED:
                return RESPONSE_TYPE_DECLINED;

            case Attendees.ATTENDEE_STATUS_INVITED:
                return RESPONSE_TYPE_NOT_RESPONDED;

            case Attendees.ATTENDEE_STATUS_NONE:
            default:
                break;
        }

        return RESPONSE_TYPE_NONE;
    }

    // We use this function to convert input type from the exchange server to
    // appropriate one of Free/Tentative/Busy/Out of Office/Working Elsewhere in the exchange local calendar.
    // Local availability: 0 busy, 1 free, 2 tentative, 3 out of office, 4 working elsewhere.
    public static int calBusyStatusToAvailability(int calStatus) {
        // BUSY_STATUS_BUSY and any unknown server value fall through to 0 (busy). Example: server
        // 0 (free) becomes local 1, server 1 (tentative) becomes local 2.
        int availability = 0;
        if (calStatus == BUSY_STATUS_FREE) {
            availability = 1;
        } else if (calStatus == BUSY_STATUS_TENTATIVE) {
            availability = 2;
        } else if (calStatus == BUSY_STATUS_OUT_OF_OFFICE) {
            availability = 3;
        } else if (calStatus == BUSY_STATUS_WORKING_ELSEWHERE) {
            availability = 4;
        } else {
            availability = 0;
        }
        return availability;
    }

    // We use this function to convert input type from the exchange local calendar to
    // appropriate one of Free/Tentative/Busy/Out of Office/Working Elsewhere in the exchange server.
    public static int availabilityToCalBusyStatus(int availability) {
        // Inverse of calBusyStatusToAvailability for 0 to 4; any other availability stays
        // BUSY_STATUS_BUSY.
        int calStatus = BUSY_STATUS_BUSY;
        if (availability == 0) {
            calStatus = BUSY_STATUS_BUSY;
        } else if (availability == 4) {
            calStatus = BUSY_STATUS_WORKING_ELSEWHERE;
        } else if (availability == 3) {
            calStatus = BUSY_STATUS_OUT_OF_OFFICE;
        } else if (availability == 2) {
            calStatus = BUSY_STATUS_TENTATIVE;
        } else if (availability == 1) {
            calStatus = BUSY_STATUS_FREE;
        }
        return calStatus;
    }

    // Busy status of an invitation event, taken from the own attendee status
    // and, when that gives none, from the event availability.
    @Nullable
    public static int calculateInviteCalBusyStatus(int availability, int attendeeStatus) {
        int calBusyStatus = BUSY_STATUS_BUSY;

        switch (attendeeStatus) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                calBusyStatus = BUSY_STATUS_BUSY;
                break;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                calBusyStatus = BUSY_STATUS_TENTATIVE;
                break;
            case Attendees.ATTENDEE_STATUS_DECLINED:
            case Attendees.ATTENDEE_STATUS_INVITED:
                calBusyStatus = BUSY_STATUS_FREE;
                break;
            default:
                if (availability == 0) {
                    calBusyStatus = BUSY_STATUS_BUSY;
                } else if (availability == 4) {
                    calBusyStatus = BUSY_STATUS_WORKING_ELSEWHERE;
                } else if (availability == 3) {
                    calBusyStatus = BUSY_STATUS_OUT_OF_OFFICE;
                } else if (availability == 2) {
                    calBusyStatus = BUSY_STATUS_TENTATIVE;
                } else if (availability == 1) {
                    calBusyStatus = BUSY_STATUS_FREE;
                }
                break;
        }
        return calBusyStatus;
    }

    // Keeps the all-day flag only when the event spans whole days.
    public static int calculationAllDay(long start, long end, int allday, boolean isDeleted) {
        // A deleted event returns its flag unchanged, whatever its duration.
        if (isDeleted) {
            return allday;
        }

        if (allday == 0) {
            return allday;
        }

        boolean isAllday = allday != 0;

        // isAllday 를 정말 사용해야 하는가?
        if (isAllday && (end - start) % DateUtils.DAY_IN_MILLIS == 0) {
            // All day 포멧을 갖춘 개체
            return allday;
        } else {
            return 0;
        }
    }

    /**
     * Only the exact strings "1" and "0" are recognised. Null, empty, "true" or " 1" all return
     * def.
     */
    public static boolean convertToBoolean(String intBoolean, boolean def) {
        if (TextUtils.isEmpty(intBoolean)) {
            return def;
        } else if (String.valueOf(1).equals(intBoolean)) {
            return true;
        } else if (String.valueOf(0).equals(intBoolean)) {
            return false;
        }
        return def;
    }

    // Maps the local attendee status to the EAS user response; deleted events are declined.
    public static int convertToEasUserResponse(String userStatus, boolean isDeletedEvent) {

        // userStatus must be empty or an integer string. Parsing runs before the deleted check, so
        // any other text throws NumberFormatException even when isDeletedEvent is true.
        int status = TextUtils.isEmpty(userStatus) ? -1 : Integer.parseInt(userStatus);
        if (isDeletedEvent) {
            return UserResponseElement.DECLINED.enumValue();
        }

        switch (status) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return UserResponseElement.ACCEPTED.enumValue();
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return UserResponseElement.DECLINED.enumValue();
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                return UserResponseElement.TENTATIVELY_ACCEPTED.enumValue();
            default:
                break;
        }
        // Empty, INVITED, NONE and any other status are answered as accepted.
        return UserResponseElement.ACCEPTED.enumValue();
    }
}

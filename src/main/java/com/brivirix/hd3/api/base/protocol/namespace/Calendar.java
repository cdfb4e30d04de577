package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.domain.model.event.EventExtraInfo;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 4 (Calendar): attendees, categories, recurrence and exceptions of events.
 */
public final class Calendar {
    public static final String NAMESPACE = "Calendar";

    private Calendar() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Attendees", () -> new AttendeesElement(null));
        Element.register(types, NAMESPACE, "Attendee", AttendeeElement::new);
        Element.register(types, NAMESPACE, "Categories", CategoriesElement::new);
        Element.register(types, NAMESPACE, "Category", CategoryElement::new);
        Element.register(types, NAMESPACE, "Exceptions", ExceptionsElement::new);
        Element.register(types, NAMESPACE, "Exception", ExceptionElement::new);
        Element.register(types, NAMESPACE, "Recurrence", RecurrenceElement::new);
        Element.register(types, NAMESPACE, "BusyStatus", BusyStatusElement::new);
    }

    /** BusyStatus (MS-ASCAL): 0 free, 1 tentative, 2 busy, 3 out of office, 4 working elsewhere. */
    public static class BusyStatusElement extends StringElement {
        public static final BusyStatusElement WORKING_ELSEWHERE = new BusyStatusElement("4");

        public BusyStatusElement() {
            super(NAMESPACE, "BusyStatus");
        }

        private BusyStatusElement(String value) {
            super(NAMESPACE, "BusyStatus", value);
        }
    }

    /** Attendee: AttendeeStatus 0 unknown, 2 tentative, 3 accept, 4 decline, 5 not responded; AttendeeType 1 required, 2 optional, 3 resource. */
    public static class AttendeeElement extends ContainerElement {
        public StringElement mEmail;
        public StringElement mName;
        @Tag("AttendeeStatus")
        public StringElement mStatus;
        @Tag("AttendeeType")
        public StringElement mType;

        public AttendeeElement() {
            super(NAMESPACE, "Attendee");
        }

        public static AttendeeElement createInstance(String name, String email, String type) {
            return createInstance(name, email, type, null);
        }

        public static AttendeeElement createInstance(String name, String email, String type, String status) {
            AttendeeElement attendee = new AttendeeElement();
            attendee.addString(NAMESPACE, "Email", email);
            attendee.addString(NAMESPACE, "Name", name);
            attendee.addString(NAMESPACE, "AttendeeStatus", status);
            attendee.addString(NAMESPACE, "AttendeeType", type);
            return attendee;
        }
    }

    /** Attendees; an empty one (null array) removes all attendees. */
    public static class AttendeesElement extends ContainerElement {
        public AttendeeElement[] mAttendee;

        public AttendeesElement(AttendeeElement[] attendees) {
            super(NAMESPACE, "Attendees");
            if (attendees != null) {
                for (AttendeeElement attendee : attendees) {
                    addChild(attendee);
                }
            }
        }

        public static AttendeesElement createInstance(AttendeeElement[] attendees) {
            return new AttendeesElement(attendees);
        }
    }

    public static class CategoryElement extends StringElement {
        public CategoryElement() {
            super(NAMESPACE, "Category");
        }

        public static CategoryElement createInstance(String category) {
            CategoryElement element = new CategoryElement();
            element.setValue(category);
            return element;
        }
    }

    public static class CategoriesElement extends ContainerElement {
        public CategoryElement[] mCategory;

        public CategoriesElement() {
            super(NAMESPACE, "Categories");
        }

        /** An empty array gives an empty Categories, which clears the event's categories. */
        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement element = new CategoriesElement();
            if (categories != null) {
                for (CategoryElement category : categories) {
                    element.addChild(category);
                }
            }
            return element;
        }

        public static List<String> toStringList(CategoryElement[] categories) {
            return StringElement.toStringList(categories);
        }
    }

    /**
     * Recurrence (MS-ASCAL). {@link #mRecurrences} carries RFC 5545 lines ("RRULE:...", "EXDATE:...")
     * for Gmail/EWS; it is not an EAS element.
     */
    public static class RecurrenceElement extends ContainerElement {
        public StringElement mType;
        public StringElement mOccurrences;
        public StringElement mInterval;
        public StringElement mDayOfWeek;
        public StringElement mDayOfMonth;
        public StringElement mWeekOfMonth;
        public StringElement mMonthOfYear;
        public StringElement mUntil;
        public List<String> mRecurrences;

        public RecurrenceElement() {
            super(NAMESPACE, "Recurrence");
        }

        /** Null when there is no recurrence (no type and no recurrence lines). */
        public static RecurrenceElement createInstance(String type, String occurrences, String interval,
                                                       String dayOfWeek, String dayOfMonth, String weekOfMonth,
                                                       String monthOfYear, String until, List<String> recurrences) {
            if (type == null && (recurrences == null || recurrences.isEmpty())) {
                return null;
            }
            RecurrenceElement recurrence = new RecurrenceElement();
            recurrence.addString(NAMESPACE, "Type", type);
            recurrence.addString(NAMESPACE, "Occurrences", occurrences);
            recurrence.addString(NAMESPACE, "Interval", interval);
            recurrence.addString(NAMESPACE, "DayOfWeek", dayOfWeek);
            recurrence.addString(NAMESPACE, "DayOfMonth", dayOfMonth);
            recurrence.addString(NAMESPACE, "WeekOfMonth", weekOfMonth);
            recurrence.addString(NAMESPACE, "MonthOfYear", monthOfYear);
            recurrence.addString(NAMESPACE, "Until", until);
            recurrence.mRecurrences = recurrences;
            return recurrence;
        }
    }

    public static class ExceptionsElement extends ContainerElement {
        public ExceptionElement[] mException;

        public ExceptionsElement() {
            super(NAMESPACE, "Exceptions");
        }

        public static ExceptionsElement createInstance(ExceptionElement[] exceptions) {
            ExceptionsElement element = new ExceptionsElement();
            if (exceptions != null) {
                for (ExceptionElement exception : exceptions) {
                    element.addChild(exception);
                }
            }
            return element;
        }
    }

    /** One changed or deleted occurrence of a recurring event. */
    public static class ExceptionElement extends ContainerElement {
        public StringElement mDeleted;
        public StringElement mExceptionStartTime;
        /** AirSyncBase:InstanceId (16.0). */
        public StringElement mInstanceId;
        public StringElement mSubject;
        public StringElement mStartTime;
        public StringElement mEndTime;
        /** Calendar:Body (2.5 servers). */
        public StringElement mBody;
        /** AirSyncBase:Body. */
        @Tag("Body")
        public AirSyncBase.BodyElement mNewBody;
        /** Calendar:Location (before 16.0). */
        public StringElement mLocation;
        /** AirSyncBase:Location (16.0). */
        @Tag("Location")
        public AirSyncBase.LocationElement mNewLocation;
        public StringElement mSensitivity;
        public StringElement mBusyStatus;
        public StringElement mAllDayEvent;
        public StringElement mReminder;
        public StringElement mMeetingStatus;
        public AttendeesElement mAttendees;
        public StringElement mAppointmentReplyTime;
        public StringElement mResponseType;
        public StringElement mOnlineMeetingConfLink;
        public StringElement mOnlineMeetingExternalLink;
        public AirSyncBase.AttachmentsElement mAttachments;
        /** Gmail/EWS extras of the occurrence. */
        public EventExtraInfo mEventExtraInfo;

        public ExceptionElement() {
            super(NAMESPACE, "Exception");
        }

        public static ExceptionElement createInstance(String deleted, String allDay, String body, String bodyType,
                String busyStatus, CategoriesElement categories, String dtStamp, String endTime,
                String exceptionStartTime, String location, String sensitivity, String reminder, String startTime,
                String subject, String responseType, EventExtraInfo eventExtraInfo) {
            return createInstance(false, deleted, allDay, body, bodyType, busyStatus, categories, dtStamp, endTime,
                    exceptionStartTime, location, sensitivity, reminder, startTime, subject, null, responseType,
                    null, null, null, null, null, eventExtraInfo);
        }

        /**
         * The body goes as AirSyncBase:Body of {@code bodyType}; the location as Calendar:Location, or with
         * {@code v16} (or when {@code newLocation} is given) as AirSyncBase:Location.
         */
        public static ExceptionElement createInstance(boolean v16, String deleted, String allDay, String body,
                String bodyType, String busyStatus, CategoriesElement categories, String dtStamp, String endTime,
                String exceptionStartTime, String location, String sensitivity, String reminder, String startTime,
                String subject, String meetingStatus, String responseType, AttendeesElement attendees,
                String appointmentReplyTime, String onlineMeetingConfLink, String onlineMeetingExternalLink,
                AirSyncBase.LocationElement newLocation, EventExtraInfo eventExtraInfo) {
            ExceptionElement exception = new ExceptionElement();
            exception.addString(NAMESPACE, "Deleted", deleted);
            exception.addString(NAMESPACE, "ExceptionStartTime", exceptionStartTime);
            exception.addString(NAMESPACE, "Subject", subject);
            exception.addString(NAMESPACE, "StartTime", startTime);
            exception.addString(NAMESPACE, "EndTime", endTime);
            if (body != null) {
                exception.addChild(AirSyncBase.BodyElement.create(bodyType == null ? "1" : bodyType, body, null));
            }
            if (newLocation == null && v16 && location != null) {
                newLocation = AirSyncBase.LocationElement.createInstance(location, null, null, null, null, null,
                        null, null, null, null, null, null, null);
            }
            if (newLocation != null) {
                exception.addChild(newLocation);
            } else {
                exception.addString(NAMESPACE, "Location", location);
            }
            exception.addChild(categories);
            exception.addString(NAMESPACE, "Sensitivity", sensitivity);
            exception.addString(NAMESPACE, "BusyStatus", busyStatus);
            exception.addString(NAMESPACE, "AllDayEvent", allDay);
            exception.addString(NAMESPACE, "Reminder", reminder);
            exception.addString(NAMESPACE, "DtStamp", dtStamp);
            exception.addString(NAMESPACE, "MeetingStatus", meetingStatus);
            exception.addChild(attendees);
            exception.addString(NAMESPACE, "AppointmentReplyTime", appointmentReplyTime);
            exception.addString(NAMESPACE, "ResponseType", responseType);
            exception.addString(NAMESPACE, "OnlineMeetingConfLink", onlineMeetingConfLink);
            exception.addString(NAMESPACE, "OnlineMeetingExternalLink", onlineMeetingExternalLink);
            exception.mEventExtraInfo = eventExtraInfo;
            return exception;
        }
    }
}

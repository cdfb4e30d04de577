package com.brivirix.hd3.api.gsuite.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.CalendarProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.model.ResponseResultItem;
import com.brivirix.hd3.domain.model.event.ConferenceFlags;
import com.brivirix.hd3.domain.model.event.ConferenceItem;
import com.brivirix.hd3.domain.model.event.EventExtraInfo;
import com.brivirix.hd3.domain.model.event.EventReminderMethod;
import com.brivirix.hd3.domain.model.event.MultiReminders;
import com.brivirix.hd3.domain.model.event.Reminder;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * A Google calendar (Calendar API v3 events, with a sync token; 410 when it is too old). Times go as EAS
 * compact date-times, the IANA time zone, recurrence lines, reminders, colour and etag in the event extras.
 */
class GoogleCalendar extends GoogleItems {
    /** Google response status of an attendee by EAS attendee status / response type (index). */
    private static final String[] STATUSES = {"needsAction", "organizer", "tentative", "accepted", "declined", "needsAction"};

    private final String mEventsPath;

    GoogleCalendar(String calendarId) {
        mEventsPath = eventsPath(calendarId);
    }

    static String eventsPath(String calendarId) {
        return "/calendar/v3/calendars/" + GoogleApiRequest.encode(calendarId) + "/events";
    }

    @Override
    String host() {
        return GoogleApiRequest.CALENDAR_HOST;
    }

    @Override
    String listPath(String state) {
        return mEventsPath + "?showDeleted=true&maxResults=250"
                + (state == null ? "" : "&syncToken=" + GoogleApiRequest.encode(state));
    }

    @Override
    String itemsKey() {
        return "items";
    }

    @Override
    String nextState(JSONObject page, String state) {
        return page.optString("nextSyncToken", state);
    }

    @Override
    int expiredStatus() {
        return 410;
    }

    @Override
    String id(JSONObject event) {
        return event.optString("id");
    }

    @Override
    boolean isDeleted(JSONObject event) {
        return "cancelled".equals(event.optString("status"));
    }

    @Override
    ApplicationDataElement toData(JSONObject event) {
        final ApplicationDataElement data = new ApplicationDataElement();
        final String c = Calendar.NAMESPACE;
        final JSONObject start = event.optJSONObject("start");
        final boolean allDay = start.has("date");
        data.addString(c, "Subject", event.optString("summary", ""));
        data.addString(c, "AllDayEvent", allDay ? "1" : "0");
        data.addString(c, "StartTime", easTime(start));
        data.addString(c, "EndTime", easTime(event.optJSONObject("end")));
        data.addString(c, "UID", event.optString("iCalUID", null));
        final JSONObject organizer = event.optJSONObject("organizer");
        if (organizer != null) {
            data.addString(c, "OrganizerEmail", organizer.optString("email", null));
            data.addString(c, "OrganizerName", organizer.optString("displayName", null));
        }
        final JSONArray attendees = event.optJSONArray("attendees");
        if (attendees != null && attendees.length() > 0) {
            final Calendar.AttendeesElement list = data.addChild(new Calendar.AttendeesElement(null));
            for (int i = 0; i < attendees.length(); i++) {
                final JSONObject attendee = attendees.optJSONObject(i);
                final int status = status(attendee.optString("responseStatus"));
                list.addChild(Calendar.AttendeeElement.createInstance(attendee.optString("displayName", null),
                        attendee.optString("email"), attendee.optBoolean("optional") ? "2" : "1", String.valueOf(status)));
                if (attendee.optBoolean("self")) {
                    data.addString(c, "ResponseType", String.valueOf(status));
                }
            }
            data.addString(c, "MeetingStatus", organizer != null && organizer.optBoolean("self") ? "1" : "3");
        }
        if (event.has("location")) {
            data.addChild(new AirSyncBase.LocationElement()).addString(AirSyncBase.NAMESPACE, "DisplayName", event.optString("location"));
        }
        final AirSyncBase.BodyElement body = data.addChild(new AirSyncBase.BodyElement());
        body.addString(AirSyncBase.NAMESPACE, "Type", "1");
        body.addString(AirSyncBase.NAMESPACE, "Data", event.optString("description", ""));

        final EventExtraInfo extra = new EventExtraInfo(allDay ? null : start.optString("timeZone", "UTC"));
        extra.setEtag(event.optString("etag", null));
        extra.setColorId(event.optString("colorId", null));
        final List<String> recurrence = strings(event.optJSONArray("recurrence"));
        if (!recurrence.isEmpty()) {
            extra.setRecurrenceRules(recurrence);
            data.addChild(Calendar.RecurrenceElement.createInstance(null, null, null, null, null, null, null, null, recurrence));
        }
        final JSONObject reminders = event.optJSONObject("reminders");
        if (reminders != null) {
            final List<Reminder> list = new ArrayList<>();
            final JSONArray overrides = reminders.optJSONArray("overrides");
            for (int i = 0; overrides != null && i < overrides.length(); i++) {
                list.add(new Reminder("email".equals(overrides.optJSONObject(i).optString("method"))
                        ? EventReminderMethod.Email : EventReminderMethod.Alert, overrides.optJSONObject(i).optInt("minutes")));
            }
            extra.setReminders(new MultiReminders(reminders.optBoolean("useDefault"), list));
        }
        extra.setConferenceItem(conference(event));
        data.mCalendar.mEventExtraInfo = extra;
        return data;
    }

    /** The EAS attendee status of a Google response status. */
    private static int status(String responseStatus) {
        for (int i = 2; i < 5; i++) {
            if (STATUSES[i].equals(responseStatus)) {
                return i;
            }
        }
        return 5;
    }

    private static String easTime(JSONObject time) {
        if (time.has("date")) {
            return DateTimeUtils.millisToEasAllDayTime(LocalDate.parse(time.optString("date"))
                    .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        }
        return DateTimeUtils.millisToEasDateTime(OffsetDateTime.parse(time.optString("dateTime")).toInstant().toEpochMilli());
    }

    /** The event's meeting link and entry points, null when it has none. */
    private static ConferenceItem conference(JSONObject event) {
        final String link = event.optString("hangoutLink", null);
        if (link == null) {
            return null;
        }
        final List<ConferenceItem.EntryPoint> entryPoints = new ArrayList<>();
        final JSONObject conference = event.optJSONObject("conferenceData");
        final JSONArray points = conference == null ? null : conference.optJSONArray("entryPoints");
        for (int i = 0; points != null && i < points.length(); i++) {
            final JSONObject point = points.optJSONObject(i);
            entryPoints.add(new ConferenceItem.EntryPoint(point.optString("entryPointType"), point.optString("uri"),
                    point.optString("label", null), point.optString("pin", null)));
        }
        return new ConferenceItem(ConferenceFlags.UseConference, entryPoints, link);
    }

    @Override
    ResponseResultItem result(JSONObject answer) {
        return new ResponseResultItem(answer.optString("etag", null), null, conference(answer));
    }

    @Override
    JSONObject toJson(ApplicationDataElement data) {
        final CalendarProperties calendar = data.mCalendar;
        final EventExtraInfo extra = calendar.mEventExtraInfo;
        final boolean allDay = "1".equals(value(calendar.mAllDayEvent));
        String zone = extra == null ? null : extra.getTimezone();
        if (zone == null && calendar.mTimezone != null) {
            final TimeZone tz = DateTimeUtils.tziStringToTimeZone(calendar.mTimezone.value());
            zone = tz == null ? null : tz.getID();
        }
        final JSONArray attendees = new JSONArray();
        if (calendar.mAttendees != null && calendar.mAttendees.mAttendee != null) {
            for (Calendar.AttendeeElement attendee : calendar.mAttendees.mAttendee) {
                // each with the answer held here; the name is the address when the attendee has none
                final String name = value(attendee.mName);
                final String status = value(attendee.mStatus);
                attendees.put(GoogleApiRequest.json("email", value(attendee.mEmail),
                        "displayName", name == null || name.equals(value(attendee.mEmail)) ? null : name,
                        "responseStatus", status == null ? null : STATUSES[Integer.parseInt(status)]));
            }
        }
        List<String> recurrence = extra == null ? null : extra.getRecurrenceRules();
        if (recurrence == null && calendar.mRecurrence != null) {
            recurrence = calendar.mRecurrence.mRecurrences;
        }
        final String location = calendar.mNewLocation != null ? value(calendar.mNewLocation.mDisplayName) : value(calendar.mLocation);
        final String body = data.mBody != null && data.mBody.mData != null ? data.mBody.mData.value() : value(calendar.mBody);
        return GoogleApiRequest.json("summary", value(calendar.mSubject), "description", body, "location", location,
                "start", googleTime(value(calendar.mStartTime), allDay, zone),
                "end", googleTime(value(calendar.mEndTime), allDay, zone),
                "attendees", attendees.length() == 0 ? null : attendees,
                "recurrence", recurrence == null || recurrence.isEmpty() ? null : new JSONArray(recurrence));
    }

    private static JSONObject googleTime(String easTime, boolean allDay, String zone) {
        if (easTime == null) {
            return null;
        }
        final Instant time = Instant.ofEpochMilli(DateTimeUtils.parseDateTimeToMillis(easTime));
        return allDay ? GoogleApiRequest.json("date", time.atZone(ZoneOffset.UTC).toLocalDate().toString())
                : GoogleApiRequest.json("dateTime", time.toString(), "timeZone", zone == null ? "UTC" : zone);
    }

    @Override
    String createPath() {
        return mEventsPath;
    }

    @Override
    String itemPath(String id) {
        return mEventsPath + "/" + GoogleApiRequest.encode(id);
    }
}

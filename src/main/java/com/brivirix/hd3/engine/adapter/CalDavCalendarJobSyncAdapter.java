/*
 * Adapts the V16-and-later calendar sync adapter to a CalDAV-backed account by overriding the
 * hooks that build outgoing exception elements and attendees and that map locations, bodies and
 * organizers. createOnlineAdapter builds a sibling adapter that shares this adapter's factory and
 * handler but uses the factory's online calendar repository. createCalendarSyncParser returns the
 * nested CalendarSyncParser, which answers false whenever the base parser asks to add an invite to
 * the attendee list. Location hooks reduce structured or packed locations to a display name, and
 * getNewBody always yields plain text. Boolean hooks turn on meeting deletion and online meetings
 * and turn off child up-sync items.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;

import androidx.annotation.Nullable;

import com.google.android.mail.common.base.Strings;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.LocationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.schema.LocationPackedString;
import com.brivirix.hd3.domain.model.BodyType;
import com.brivirix.hd3.domain.model.event.EventExtraInfo;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.engine.SyncHandler;

import java.io.IOException;
import java.util.ArrayList;

import kotlin.Pair;

public class CalDavCalendarJobSyncAdapter extends CalendarJobV16LaterSyncAdapter {

    public CalDavCalendarJobSyncAdapter(DomainFactory factory, SyncHandler handler, CalendarRepository calendarRepository) {
        super(factory, handler, calendarRepository);
    }

    @Override
    public BaseJobSyncAdapter createOnlineAdapter() {
        // The copy keeps mDomainFactory and mHandler and swaps in only the online repository, so
        // both adapters share one handler.
        return new CalDavCalendarJobSyncAdapter(mDomainFactory, mHandler, mDomainFactory.getOnlineCalendarRepository());
    }

    @Override
    protected boolean isCanMeetingDelete() {
        return true;
    }

    @Override
    public boolean isSupportChildUpSyncItem() {
        return false;
    }

    @Override
    protected AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser createCalendarSyncParser(TopLevelElement topLevelElement) throws IOException {
        return new CalendarSyncParser(topLevelElement, this);
    }

    @Override
    protected ExceptionElement createExceptionElement(EventContentValues item) {
        // Uses the same substitution calls as the base adapter, but with the flag fixed to true
        // instead of depending on the protocol version.
        String location = item.getAsString("eventLocation");
        location = Strings.getStingIfEmpty(location, true, "", " ");
        String subject = item.getAsString("title");
        subject = Strings.getStingIfEmpty(subject, " ");
        String body = item.getAsString("description");
        body = Strings.getStingIfEmpty(body, true, "", " ");

        // The extra info is copied from the row and gets the row's uid before it is sent; rows
        // without extra info skip this step.
        final EventExtraInfo eventExtraInfo = item.getEventExtraInfo();
        if (eventExtraInfo != null) {
            eventExtraInfo.setUid(item.getAsString("uid"));
        }
        String meetingStatus = item.getAsString("meeting_status");
        Long eventId = item.getAsLong("eventId");
        // Attendees are looked up by the row's event id so that each exception carries its own
        // attendee list.
        AttendeesElement attendees = getAttendeesElement(eventId, true);

        // Unlike the base adapter's version, this overload also receives a leading true, the
        // meeting status and the attendee element.
        return ExceptionElement.createInstance(true,
                item.getAsString("is_deleted"),
                item.getAsString("allday"),
                body, String.valueOf(1), item.getAsString("busy_status"), null,
                item.getAsString("dt_stamp"),
                item.getAsString("dtend"),
                item.getAsString("exception_start_time"),
                location, null, item.getAsString("reminder"),
                item.getAsString("dtstart"), subject,
                meetingStatus,
                null,
                attendees,
                null,
                null,
                null,
                null,
                eventExtraInfo);
    }

    @Override
    protected String getLocationByProtocol(String location) {
        // Returns the location unchanged; the raw string is used as-is for this protocol.
        return location;
    }

    @Override
    protected String getNewLocationByProtocol(LocationElement location) {
        // Every optional sub-element of the server location becomes its value, or null when the
        // server omitted it.
        LocationPackedString packed = new LocationPackedString(
                location.mDisplayName == null ? null : location.mDisplayName.value(),
                location.mCountry == null ? null : location.mCountry.value(),
                location.mState == null ? null : location.mState.value(),
                location.mCity == null ? null : location.mCity.value(),
                location.mStreet == null ? null : location.mStreet.value(),
                location.mPostalCode == null ? null : location.mPostalCode.value(),
                location.mAltitude == null ? null : location.mAltitude.value(),
                location.mAltitudeAccuracy == null ? null : location.mAltitudeAccuracy.value(),
                location.mLongitude == null ? null : location.mLongitude.value(),
                location.mLatitude == null ? null : location.mLatitude.value(),
                location.mAccuracy == null ? null : location.mAccuracy.value(),
                location.mAnnotation == null ? null : location.mAnnotation.value(),
                location.mLocationUri == null ? null : location.mLocationUri.value()
        );

        // Only the display name is kept; the coordinates, address parts and URI packed above are
        // discarded.
        return packed.getDisplayName();
    }

    @Override
    protected Pair<String, BodyType> getNewBody(String rawBody, BodyType bodyType) {
        // Link text is sanitized first, and then the length is limited, so the limit applies to
        // the sanitized text.
        String eventBody = Strings.sanitizeLinkText(rawBody);
        eventBody = AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser.getSafeLimitBody(eventBody, false);
        // The caller's bodyType is ignored, and the result is always marked as plain text.
        return new Pair(eventBody, BodyType.Text);
    }

    @Override
    protected String getLocationString(LocationPackedString packed) {
        return packed.getDisplayName();
    }

    @Override
    protected AttendeeElement createAttendeeElement(ContentValues attendee) {
        // Builds the attendee from four columns of the row: name, email, type and status.
        return AttendeeElement.createInstance(
                attendee.getAsString("name"),
                attendee.getAsString("email"),
                attendee.getAsString("type"),
                attendee.getAsString("status")
        );
    }

    @Nullable
    @Override
    protected String getOrganizerEmail(ApplicationDataElement.CalendarProperties calendar, String organizerEmail, int meetingStatus, ArrayList<AttendeeEntity> attendees, EventEntity event) {
        // When the server sent an organizer email, it overwrites the event's organizer and is
        // returned. Otherwise the caller's value is returned and the event is left untouched.
        if (calendar.mOrganizerEmail != null) {
            String organizer = calendar.mOrganizerEmail.value();
            event.setOrganizer(organizer);
            return organizer;
        }
        return organizerEmail;
    }

    public class CalendarSyncParser extends CalendarJobV16LaterSyncAdapter.EasCalendarSyncParser {

        public CalendarSyncParser(TopLevelElement topLevelElement, CalDavCalendarJobSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        @Override
        protected boolean addInviteToAttendees(ArrayList<AttendeeEntity> attendees, String attendeeName, String attendeeEmail) {
            // Returning false means the parser never adds an invite entry to the attendee list.
            return false;
        }

    }

    @Override
    protected boolean isSupportOnlineMeeting() {
        return true;
    }

}

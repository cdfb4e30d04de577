package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.utils.PackedString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;
import biweekly.property.DateOrDateTimeProperty;
import biweekly.util.DateTimeComponents;
import biweekly.util.ICalDate;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * What the fetch jobs read of a fetched MIME message: the text of one of its parts (Jakarta Mail), and
 * the meeting of an iCalendar VEVENT packed as the sync packs a meeting request (EmailAdapterHelper.MEETING_*),
 * read with biweekly, which runs on Android.
 */
final class MimeReader {
    private MimeReader() {
    }

    /** The text of the first part whose Content-Type is {@code type} (e.g. "text/calendar"), or null. */
    static String part(String mime, String type) {
        if (mime == null) {
            return null;
        }
        try {
            return part(new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8))), type);
        } catch (MessagingException | IOException e) {
            return null;
        }
    }

    /** The body the fetches store of a MIME message: its text/plain and text/html parts. */
    static FetchEmailBody body(String mime) {
        return new FetchEmailBody.Builder().withTextBody(part(mime, "text/plain")).withHtmlBody(part(mime, "text/html")).build();
    }

    private static String part(Part part, String type) throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            final Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                final String found = part(multipart.getBodyPart(i), type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (!part.isMimeType(type)) {
            return null;
        }
        final Object content = part.getContent();
        if (content instanceof String) {
            return (String) content;
        }
        try (InputStream in = part.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The first VEVENT of the iCalendar text, packed with the MEETING_* keys; null when there is none. */
    static String meetingInfo(String ics) {
        final ICalendar calendar = ics == null ? null : Biweekly.parse(ics).first();
        if (calendar == null || calendar.getEvents().isEmpty()) {
            return null;
        }
        final VEvent event = calendar.getEvents().get(0);
        final PackedString.Builder builder = new PackedString.Builder();
        put(builder, EmailAdapterHelper.MEETING_UID, event.getUid() == null ? null : event.getUid().getValue());
        put(builder, EmailAdapterHelper.MEETING_DTSTAMP, event.getDateTimeStamp() == null ? null
                : DateTimeUtils.parseMillisToTasksDate(event.getDateTimeStamp().getValue().getTime(), false));
        put(builder, EmailAdapterHelper.MEETING_DTSTART, easDate(event.getDateStart()));
        if (event.getDateStart() != null) {
            builder.put(EmailAdapterHelper.MEETING_ALL_DAY, event.getDateStart().getValue().hasTime() ? "0" : "1");
        }
        put(builder, EmailAdapterHelper.MEETING_DTEND, easDate(event.getDateEnd()));
        put(builder, EmailAdapterHelper.MEETING_LOCATION, event.getLocation() == null ? null : event.getLocation().getValue());
        put(builder, EmailAdapterHelper.MEETING_ORGANIZER_EMAIL, event.getOrganizer() == null ? null : event.getOrganizer().getEmail());
        put(builder, EmailAdapterHelper.MEETING_RECURRENCE_ID, easDate(event.getRecurrenceId()));
        if (event.getAttendees().stream().anyMatch(attendee -> Boolean.TRUE.equals(attendee.getRsvp()))) {
            builder.put(EmailAdapterHelper.MEETING_RESPONSE_REQUESTED, "1");
        }
        return builder.toString();
    }

    private static void put(PackedString.Builder builder, String key, String value) {
        if (value != null) {
            builder.put(key, value);
        }
    }

    /** A time (its time zone applied) in the EAS form the sync stores (2024-05-01T10:00:00.000Z); a date at midnight UTC. */
    private static String easDate(DateOrDateTimeProperty property) {
        if (property == null || property.getValue() == null) {
            return null;
        }
        final ICalDate date = property.getValue();
        if (date.hasTime()) {
            return DateTimeUtils.parseMillisToTasksDate(date.getTime(), false);
        }
        final DateTimeComponents day = date.getRawComponents();
        return String.format(Locale.US, "%04d-%02d-%02dT00:00:00.000Z", day.getYear(), day.getMonth(), day.getDate());
    }
}

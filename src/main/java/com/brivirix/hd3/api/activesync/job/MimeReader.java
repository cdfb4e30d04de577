package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.domain.model.FetchEmailBody;
import com.brivirix.hd3.utils.PackedString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/**
 * What the fetch jobs read of a fetched MIME message: the text of one of its parts (Jakarta Mail), and
 * the meeting of an iCalendar VEVENT packed as the sync packs a meeting request (EmailAdapterHelper.MEETING_*);
 * iCalendar is read by the few lines below, for the few properties stored.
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
        if (ics == null) {
            return null;
        }
        final PackedString.Builder builder = new PackedString.Builder();
        boolean inEvent = false;
        for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
                continue;
            } else if (line.equals("END:VEVENT")) {
                break;
            }
            final int colon = line.indexOf(':');
            if (!inEvent || colon < 0) {
                continue;
            }
            final List<String> nameAndParams = Arrays.asList(line.substring(0, colon).toUpperCase(Locale.US).split(";"));
            final String value = line.substring(colon + 1);
            switch (nameAndParams.get(0)) {
                case "UID":
                    builder.put(EmailAdapterHelper.MEETING_UID, value);
                    break;
                case "DTSTAMP":
                    builder.put(EmailAdapterHelper.MEETING_DTSTAMP, easDate(value));
                    break;
                case "DTSTART":
                    builder.put(EmailAdapterHelper.MEETING_DTSTART, easDate(value));
                    builder.put(EmailAdapterHelper.MEETING_ALL_DAY, nameAndParams.contains("VALUE=DATE") ? "1" : "0");
                    break;
                case "DTEND":
                    builder.put(EmailAdapterHelper.MEETING_DTEND, easDate(value));
                    break;
                case "LOCATION":
                    builder.put(EmailAdapterHelper.MEETING_LOCATION, value.replace("\\,", ",").replace("\\;", ";"));
                    break;
                case "ORGANIZER":
                    builder.put(EmailAdapterHelper.MEETING_ORGANIZER_EMAIL, value.replaceFirst("(?i)^mailto:", ""));
                    break;
                case "RECURRENCE-ID":
                    builder.put(EmailAdapterHelper.MEETING_RECURRENCE_ID, easDate(value));
                    break;
                case "ATTENDEE":
                    if (nameAndParams.contains("RSVP=TRUE")) {
                        builder.put(EmailAdapterHelper.MEETING_RESPONSE_REQUESTED, "1");
                    }
                    break;
                default:
                    break;
            }
        }
        return inEvent ? builder.toString() : null;
    }

    /** iCalendar UTC time (20240501T100000Z) in the EAS form the sync stores (2024-05-01T10:00:00.000Z). */
    private static String easDate(String value) {
        if (!value.matches("\\d{8}T\\d{6}Z")) {
            return value;
        }
        return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6, 11) + ":"
                + value.substring(11, 13) + ":" + value.substring(13, 15) + ".000Z";
    }
}

package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.utils.PackedString;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The little of MIME and iCalendar the fetch jobs read: the text of one part of a MIME message, and the
 * meeting of an iCalendar VEVENT packed as the sync packs a meeting request (EmailAdapterHelper.MEETING_*).
 */
final class MimeReader {
    private MimeReader() {
    }

    /** The decoded text of the first part whose Content-Type is {@code type} (e.g. "text/calendar"), or null. */
    static String part(String mime, String type) {
        if (mime == null) {
            return null;
        }
        int split = mime.indexOf("\r\n\r\n");
        int skip = 4;
        if (split < 0 || (mime.indexOf("\n\n") >= 0 && mime.indexOf("\n\n") < split)) {
            split = mime.indexOf("\n\n");
            skip = 2;
        }
        final String headers = (split < 0 ? mime : mime.substring(0, split)).replaceAll("\r?\n[ \t]+", " ");
        final String body = split < 0 ? "" : mime.substring(split + skip);
        final String contentType = header(headers, "Content-Type");
        final String lower = contentType == null ? "text/plain" : contentType.toLowerCase(Locale.US);
        if (lower.startsWith("multipart/")) {
            final String boundary = parameter(contentType, "boundary");
            if (boundary == null) {
                return null;
            }
            final String[] parts = body.split("(?m)^--" + Pattern.quote(boundary) + "(--)?[ \t]*\r?$");
            for (int i = 1; i < parts.length; i++) {
                // the line break before a boundary belongs to the boundary
                final String found = part(parts[i].replaceFirst("^\r?\n", "").replaceFirst("\r?\n$", ""), type);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }
        if (!lower.startsWith(type)) {
            return null;
        }
        final String encoding = header(headers, "Content-Transfer-Encoding");
        if ("base64".equalsIgnoreCase(encoding)) {
            return new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        }
        if ("quoted-printable".equalsIgnoreCase(encoding)) {
            return quotedPrintable(body);
        }
        return body;
    }

    private static String header(String headers, String name) {
        for (String line : headers.split("\r?\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String parameter(String value, String name) {
        for (String item : value.split(";")) {
            final int eq = item.indexOf('=');
            if (eq > 0 && item.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return item.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    private static String quotedPrintable(String text) {
        final byte[] in = text.replaceAll("=\r?\n", "").getBytes(StandardCharsets.US_ASCII);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '=' && i + 2 < in.length) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The first VEVENT of the iCalendar text, packed with the MEETING_* keys; null when there is none. */
    static String meetingInfo(String ics) {
        if (ics == null) {
            return null;
        }
        final PackedString.Builder builder = new PackedString.Builder();
        boolean inEvent = false;
        boolean found = false;
        for (String line : ics.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
                found = true;
                continue;
            } else if (line.equals("END:VEVENT")) {
                break;
            }
            final int colon = line.indexOf(':');
            if (!inEvent || colon < 0) {
                continue;
            }
            final String[] nameAndParams = line.substring(0, colon).split(";");
            final String params = line.substring(0, colon).toUpperCase(Locale.US);
            final String value = line.substring(colon + 1);
            switch (nameAndParams[0].toUpperCase(Locale.US)) {
                case "UID":
                    builder.put(EmailAdapterHelper.MEETING_UID, value);
                    break;
                case "DTSTAMP":
                    builder.put(EmailAdapterHelper.MEETING_DTSTAMP, easDate(value));
                    break;
                case "DTSTART":
                    builder.put(EmailAdapterHelper.MEETING_DTSTART, easDate(value));
                    builder.put(EmailAdapterHelper.MEETING_ALL_DAY, params.contains("VALUE=DATE") ? "1" : "0");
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
                    if (params.contains("RSVP=TRUE")) {
                        builder.put(EmailAdapterHelper.MEETING_RESPONSE_REQUESTED, "1");
                    }
                    break;
                default:
                    break;
            }
        }
        return found ? builder.toString() : null;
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

package com.brivirix.nfm;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wall-clock date and time in a time zone (like android.text.format.Time), read from and
 * written as RFC 2445 and RFC 3339 text.
 */
public class Time {
    private static final String UTC = "UTC";
    private static final Pattern RFC2445 = Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2})(Z?))?");
    private static final Pattern RFC3339 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[Tt ](\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?([Zz]|[+-]\\d{2}:?\\d{2})?)?");

    private String mTimezone;
    private LocalDateTime mDateTime = LocalDateTime.of(1970, 1, 1, 0, 0);
    private boolean mAllDay;

    /** A time in the default time zone. */
    public Time() {
        this(TimeZone.getDefault().getID());
    }

    public Time(String timezone) {
        mTimezone = timezone;
    }

    /** Sets the fields from epoch milliseconds, in this time's zone. */
    public void set(long millis) {
        mDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), zone());
        mAllDay = false;
    }

    /** Epoch milliseconds of the fields in this time's zone (all-day times at midnight). */
    public long toMillis(boolean ignoreDst) {
        final LocalDateTime dateTime = mAllDay ? mDateTime.toLocalDate().atStartOfDay() : mDateTime;
        return ZonedDateTime.of(dateTime, zone()).toInstant().toEpochMilli();
    }

    public int getHour() {
        return mDateTime.getHour();
    }

    public int getMinute() {
        return mDateTime.getMinute();
    }

    /**
     * Parses RFC 2445 text ("20231231", "20231231T100000", "20231231T100000Z"; a trailing Z
     * switches the zone to UTC) or RFC 3339 text. Returns whether the time is in UTC.
     *
     * @throws IllegalArgumentException for any other text
     */
    public boolean parse(String s) {
        final Matcher m = s == null ? null : RFC2445.matcher(s);
        if (m == null || !m.matches()) {
            return parse3339(s);
        }
        setFields(m);
        if ("Z".equals(m.group(7))) {
            mTimezone = UTC;
            return true;
        }
        return false;
    }

    /**
     * Parses RFC 3339 text ("2023-12-31", "2023-12-31T10:00:00.000+09:00"); a time with a zone
     * offset is converted to UTC. Returns whether the time is in UTC.
     *
     * @throws IllegalArgumentException for any other text
     */
    public boolean parse3339(String s) {
        final Matcher m = s == null ? null : RFC3339.matcher(s);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Invalid RFC 3339 time: " + s);
        }
        setFields(m);
        final String offset = m.group(7);
        if (offset == null) {
            return false;
        }
        if (!offset.equalsIgnoreCase("Z")) {
            final ZoneOffset zoneOffset = ZoneOffset.of(offset.length() == 5 ? offset.substring(0, 3) + ":" + offset.substring(3) : offset);
            mDateTime = mDateTime.atOffset(zoneOffset).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime();
        }
        mTimezone = UTC;
        return true;
    }

    /** "20231231" for all-day times, else "20231231T100000" (with "Z" in UTC). */
    public String format2445() {
        final String date = String.format(Locale.US, "%04d%02d%02d",
                mDateTime.getYear(), mDateTime.getMonthValue(), mDateTime.getDayOfMonth());
        if (mAllDay) {
            return date;
        }
        return date + String.format(Locale.US, "T%02d%02d%02d", mDateTime.getHour(), mDateTime.getMinute(),
                mDateTime.getSecond()) + (isUtc() ? "Z" : "");
    }

    /** "2023-12-31" when {@code allDay}, else "2023-12-31T10:00:00.000Z" (or with the zone's offset). */
    public String format3339(boolean allDay) {
        final String date = String.format(Locale.US, "%04d-%02d-%02d",
                mDateTime.getYear(), mDateTime.getMonthValue(), mDateTime.getDayOfMonth());
        if (allDay) {
            return date;
        }
        final String time = String.format(Locale.US, "T%02d:%02d:%02d.000",
                mDateTime.getHour(), mDateTime.getMinute(), mDateTime.getSecond());
        if (isUtc()) {
            return date + time + "Z";
        }
        return date + time + ZonedDateTime.of(mDateTime, zone()).getOffset().getId().replace("Z", "+00:00");
    }

    private void setFields(Matcher m) {
        try {
            final LocalDate date = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)));
            mAllDay = m.group(4) == null;
            mDateTime = mAllDay ? date.atStartOfDay() : date.atTime(Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        } catch (DateTimeException e) {
            throw new IllegalArgumentException("Invalid time: " + m.group(), e);
        }
    }

    private boolean isUtc() {
        return UTC.equals(mTimezone) || "GMT".equals(mTimezone) || "Etc/UTC".equals(mTimezone);
    }

    private ZoneId zone() {
        return TimeZone.getTimeZone(mTimezone).toZoneId();
    }
}

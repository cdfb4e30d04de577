package com.brivirix.hd3.domain.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Date and time conversions of the ActiveSync formats: Compact DateTime ("20090211T180303Z"),
 * DateTime ("2009-02-11T18:03:03.000Z"), the TIME_ZONE_INFORMATION blob and recurrences.
 */
public final class DateTimeUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /** Value the adapters store for "no date". */
    public static final long NO_DATE = -62135769600000L;

    private static final Pattern COMPACT_DATE_TIME =
            Pattern.compile("(\\d{4})(\\d{2})(\\d{2})(?:T(\\d{2})(\\d{2})(\\d{2})Z?)?");
    private static final Pattern DATE_TIME =
            Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3})\\d*)?Z?)?");
    private static final DateTimeFormatter COMPACT_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter COMPACT_DAY_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd'T'000000'Z'", Locale.US).withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter TASK_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).withZone(ZoneOffset.UTC);

    /** TIME_ZONE_INFORMATION: Bias, StandardName, StandardDate, StandardBias, DaylightName, DaylightDate, DaylightBias. */
    private static final int TZI_SIZE = 172;
    private static final int TZI_STANDARD_NAME = 4;
    private static final int TZI_STANDARD_DATE = 68;
    private static final int TZI_DAYLIGHT_NAME = 88;
    private static final int TZI_DAYLIGHT_DATE = 152;
    private static final int TZI_DAYLIGHT_BIAS = 168;
    private static final int TZI_NAME_CHARS = 32;

    /** RRULE day names by bit of the ActiveSync DayOfWeek mask (1 = Sunday ... 64 = Saturday). */
    private static final String[] RRULE_DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    private DateTimeUtils() {
    }

    public static TimeZone getUtcTimezone() {
        return (TimeZone) UTC.clone();
    }

    /** Parses a Compact DateTime (UTC); throws NumberFormatException for any other text. */
    public static long parseDateTimeToMillis(String date) {
        final Matcher m = date == null ? null : COMPACT_DATE_TIME.matcher(date);
        if (m == null || !m.matches()) {
            throw new NumberFormatException("Not an EAS date-time: " + date);
        }
        try {
            return toUtcMillis(m, false);
        } catch (DateTimeException e) {
            throw new NumberFormatException("Not an EAS date-time: " + date);
        }
    }

    /** Parses a DateTime (UTC) to the second; throws IllegalArgumentException for other text. */
    public static long parseEmailDateTimeToMillis(String date) {
        return toUtcMillis(matchDateTime(date), false);
    }

    /** Parses a DateTime (UTC) including its milliseconds; throws IllegalArgumentException for other text. */
    public static long parseEmailDateTimeMillisToMillis(String date) {
        return toUtcMillis(matchDateTime(date), true);
    }

    /** Parses a DateTime or a Compact DateTime; "no date" when it is neither. */
    public static long safeParseEmailDateTimeToMillis(String date) {
        try {
            return parseEmailDateTimeToMillis(date);
        } catch (RuntimeException e) {
            try {
                return parseDateTimeToMillis(date);
            } catch (RuntimeException ignored) {
                return NO_DATE;
            }
        }
    }

    public static String millisToEasDateTime(long millis) {
        return COMPACT_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    /** Compact DateTime of the (UTC) day of an all-day time, at midnight. */
    public static String millisToEasAllDayTime(long millis) {
        return COMPACT_DAY_FORMAT.format(Instant.ofEpochMilli(millis));
    }

    /**
     * Task date text (DateTime) of a time; null for "no date". With {@code dateOnly} the time of
     * day is dropped (midnight UTC of that day).
     */
    public static String parseMillisToTasksDate(long millis, boolean dateOnly) {
        if (millis <= NO_DATE) {
            return null;
        }
        Instant instant = Instant.ofEpochMilli(millis);
        if (dateOnly) {
            instant = instant.atZone(ZoneOffset.UTC).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant();
        }
        return TASK_FORMAT.format(instant);
    }

    /** RFC 2445 date or date-time ("20231231", "20231231T235959Z") as a DateTime; other text unchanged. */
    public static String parseRFC2445to3339(String time) {
        final Matcher m = time == null ? null : COMPACT_DATE_TIME.matcher(time);
        if (m == null || !m.matches()) {
            return time;
        }
        return TASK_FORMAT.format(Instant.ofEpochMilli(toUtcMillis(m, false)));
    }

    /** DateTime ("2023-12-31T23:59:59.000Z") or date as RFC 2445 text; other text unchanged. */
    public static String parseRFC3339to2445(String time) {
        final Matcher m = time == null ? null : DATE_TIME.matcher(time);
        if (m == null || !m.matches()) {
            return time;
        }
        if (m.group(4) == null) {
            return m.group(1) + m.group(2) + m.group(3);
        }
        return m.group(1) + m.group(2) + m.group(3) + "T" + m.group(4) + m.group(5) + m.group(6) + "Z";
    }

    /** Midnight UTC of the day that {@code time} falls on in {@code localTimeZone}. */
    public static long getUtcAllDayCalendarTime(long time, TimeZone localTimeZone) {
        return transposeAllDayTime(time, localTimeZone, UTC);
    }

    /** Local midnight, in {@code localTimeZone}, of the UTC day of {@code time}. */
    public static long getLocalAllDayCalendarTime(long time, TimeZone localTimeZone) {
        return transposeAllDayTime(time, UTC, localTimeZone);
    }

    /** Birthday text "yyyy-MM-dd" of the calendar's date. */
    public static String calendarToBirthdayString(GregorianCalendar cal) {
        return String.format(Locale.US, "%04d-%02d-%02d", cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * RRULE of an ActiveSync recurrence. Type: 0 daily, 1 weekly, 2 monthly on a day, 3 monthly
     * on the nth weekday, 5 yearly on a day, 6 yearly on the nth weekday. Values of 0 or less
     * are absent. Null for an unknown type.
     */
    public static String rruleFromRecurrence(int type, int occurrences, int interval, int dayOfWeek,
                                             int dayOfMonth, int weekOfMonth, int monthOfYear, String until) {
        final StringBuilder rrule = new StringBuilder("FREQ=");
        switch (type) {
            case 0:
                rrule.append("DAILY");
                if (dayOfWeek > 0) {
                    rrule.append(";BYDAY=").append(byDay(dayOfWeek));
                }
                break;
            case 1:
                rrule.append("WEEKLY");
                if (dayOfWeek > 0) {
                    rrule.append(";BYDAY=").append(byDay(dayOfWeek));
                }
                break;
            case 2:
                rrule.append("MONTHLY");
                if (dayOfMonth > 0) {
                    rrule.append(";BYMONTHDAY=").append(dayOfMonth);
                }
                break;
            case 3:
                rrule.append("MONTHLY");
                appendNthDay(rrule, dayOfWeek, weekOfMonth);
                break;
            case 5:
                rrule.append("YEARLY");
                if (dayOfMonth > 0) {
                    rrule.append(";BYMONTHDAY=").append(dayOfMonth);
                }
                if (monthOfYear > 0) {
                    rrule.append(";BYMONTH=").append(monthOfYear);
                }
                break;
            case 6:
                rrule.append("YEARLY");
                appendNthDay(rrule, dayOfWeek, weekOfMonth);
                if (monthOfYear > 0) {
                    rrule.append(";BYMONTH=").append(monthOfYear);
                }
                break;
            default:
                return null;
        }
        if (interval > 1) {
            rrule.append(";INTERVAL=").append(interval);
        }
        if (occurrences > 0) {
            rrule.append(";COUNT=").append(occurrences);
        }
        if (until != null && !until.isEmpty()) {
            rrule.append(";UNTIL=").append(until);
        }
        return rrule.toString();
    }

    /**
     * Base64 TIME_ZONE_INFORMATION of a time zone, with its current-year DST rules; the standard
     * name is the Windows time zone id when there is one (as Exchange writes it).
     */
    public static String timeZoneToTziString(TimeZone tz) {
        final ByteBuffer tzi = ByteBuffer.allocate(TZI_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        tzi.putInt(0, -tz.getRawOffset() / 60000);
        final String windowsId = android.icu.util.TimeZone.getWindowsID(tz.getID());
        putName(tzi, TZI_STANDARD_NAME, windowsId != null ? windowsId : tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        if (tz.useDaylightTime()) {
            final ZoneId zone = tz.toZoneId();
            final int year = ZonedDateTime.now(zone).getYear();
            for (ZoneOffsetTransition t : transitionsInYear(zone.getRules(), zone, year)) {
                putSystemTime(tzi, t.isGap() ? TZI_DAYLIGHT_DATE : TZI_STANDARD_DATE, t.getDateTimeBefore());
            }
            putName(tzi, TZI_DAYLIGHT_NAME, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
            tzi.putInt(TZI_DAYLIGHT_BIAS, -tz.getDSTSavings() / 60000);
        }
        return Base64.getEncoder().encodeToString(tzi.array());
    }

    /**
     * The time zone a base64 TIME_ZONE_INFORMATION describes: a zone with its offset and
     * (current-year) DST rules, preferring the default zone and then the zone its standard name
     * (a Windows id) maps to; null when the text is no such blob or no zone keeps those rules.
     */
    public static TimeZone tziStringToTimeZone(String tziString) {
        final byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(tziString);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
        if (bytes.length < TZI_SIZE) {
            return null;
        }
        final ByteBuffer tzi = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        final int rawOffset = -tzi.getInt(0) * 60000;
        final String standardName = getName(tzi, TZI_STANDARD_NAME);
        final boolean hasDst = tzi.getShort(TZI_DAYLIGHT_DATE + 2) != 0;
        final int dstSavings = -tzi.getInt(TZI_DAYLIGHT_BIAS) * 60000;

        // The default zone first, then the zone of the Windows id, then zones so named, then the rest.
        final Set<String> candidates = new LinkedHashSet<>();
        final TimeZone local = TimeZone.getDefault();
        if (local.getRawOffset() == rawOffset) {
            candidates.add(local.getID());
        }
        final String windowsZone = android.icu.util.TimeZone.getIDForWindowsID(standardName, null);
        if (windowsZone != null) {
            candidates.add(windowsZone);
        }
        final List<String> others = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs(rawOffset)) {
            if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                if (standardName.equals(TimeZone.getTimeZone(id).getDisplayName(false, TimeZone.LONG, Locale.US))) {
                    candidates.add(id);
                } else {
                    others.add(id);
                }
            }
        }
        candidates.addAll(others);

        TimeZone match = null;
        for (String id : candidates) {
            final TimeZone tz = TimeZone.getTimeZone(id);
            final boolean rulesMatch = tz.getRawOffset() == rawOffset && (hasDst
                    ? tz.useDaylightTime() && tz.getDSTSavings() == dstSavings && dstRulesMatch(tzi, tz)
                    : !tz.useDaylightTime());
            if (rulesMatch) {
                match = tz;
                break;
            }
        }
        if (match == null && !hasDst) {
            return rawOffset == 0 ? getUtcTimezone()
                    : TimeZone.getTimeZone("GMT" + ZoneOffset.ofTotalSeconds(rawOffset / 1000).getId());
        }
        return match;
    }

    private static Matcher matchDateTime(String date) {
        final Matcher m = date == null ? null : DATE_TIME.matcher(date);
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("Not an EAS DateTime: " + date);
        }
        return m;
    }

    /** UTC millis of a matched date (groups 1-3), time (4-6) and optional milliseconds (7). */
    private static long toUtcMillis(Matcher m, boolean withMillis) {
        LocalDateTime dateTime = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3))).atStartOfDay();
        if (m.group(4) != null) {
            dateTime = dateTime.withHour(Integer.parseInt(m.group(4)))
                    .withMinute(Integer.parseInt(m.group(5)))
                    .withSecond(Integer.parseInt(m.group(6)));
        }
        if (withMillis && m.groupCount() >= 7 && m.group(7) != null) {
            final String ms = (m.group(7) + "00").substring(0, 3);
            dateTime = dateTime.withNano(Integer.parseInt(ms) * 1000000);
        }
        return dateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static long transposeAllDayTime(long time, TimeZone from, TimeZone to) {
        final LocalDate day = Instant.ofEpochMilli(time).atZone(from.toZoneId()).toLocalDate();
        return day.atStartOfDay(to.toZoneId()).toInstant().toEpochMilli();
    }

    private static String byDay(int dayOfWeekMask) {
        final StringBuilder days = new StringBuilder();
        for (int i = 0; i < RRULE_DAYS.length; i++) {
            if ((dayOfWeekMask & (1 << i)) != 0) {
                if (days.length() > 0) {
                    days.append(',');
                }
                days.append(RRULE_DAYS[i]);
            }
        }
        return days.toString();
    }

    /** BYDAY of the nth (5 = last) weekday; several days in the mask pick the nth of them by BYSETPOS. */
    private static void appendNthDay(StringBuilder rrule, int dayOfWeekMask, int weekOfMonth) {
        if (dayOfWeekMask <= 0) {
            return;
        }
        final int nth = weekOfMonth >= 5 ? -1 : Math.max(weekOfMonth, 1);
        final String days = byDay(dayOfWeekMask);
        if (Integer.bitCount(dayOfWeekMask) == 1) {
            rrule.append(";BYDAY=").append(nth).append(days);
        } else {
            rrule.append(";BYDAY=").append(days).append(";BYSETPOS=").append(nth);
        }
    }

    private static List<ZoneOffsetTransition> transitionsInYear(ZoneRules rules, ZoneId zone, int year) {
        final List<ZoneOffsetTransition> transitions = new ArrayList<>();
        final Instant end = LocalDate.of(year + 1, 1, 1).atStartOfDay(zone).toInstant();
        ZoneOffsetTransition t = rules.nextTransition(LocalDate.of(year, 1, 1).atStartOfDay(zone).toInstant());
        while (t != null && t.getInstant().isBefore(end)) {
            transitions.add(t);
            t = rules.nextTransition(t.getInstant());
        }
        return transitions;
    }

    /** Whether the zone's transitions this year fall where the blob's DaylightDate and StandardDate say. */
    private static boolean dstRulesMatch(ByteBuffer tzi, TimeZone tz) {
        final ZoneId zone = tz.toZoneId();
        final int year = ZonedDateTime.now(zone).getYear();
        final LocalDateTime dstStart = ruleDateTime(tzi, TZI_DAYLIGHT_DATE, year);
        final LocalDateTime dstEnd = ruleDateTime(tzi, TZI_STANDARD_DATE, year);
        boolean startFound = false;
        boolean endFound = false;
        for (ZoneOffsetTransition t : transitionsInYear(zone.getRules(), zone, year)) {
            final LocalDateTime expected = t.isGap() ? dstStart : dstEnd;
            if (expected != null && Duration.between(expected, t.getDateTimeBefore()).abs().toMinutes() < 1) {
                if (t.isGap()) {
                    startFound = true;
                } else {
                    endFound = true;
                }
            }
        }
        return startFound && endFound;
    }

    /** Local date-time in {@code year} of a SYSTEMTIME transition rule (wDay = nth weekday, 5 = last). */
    private static LocalDateTime ruleDateTime(ByteBuffer tzi, int offset, int year) {
        final int wYear = tzi.getShort(offset);
        final int month = tzi.getShort(offset + 2);
        final int dayOfWeek = tzi.getShort(offset + 4);
        final int day = tzi.getShort(offset + 6);
        if (month < 1 || month > 12) {
            return null;
        }
        LocalDate date;
        if (wYear != 0) {
            date = LocalDate.of(wYear, month, Math.max(day, 1));
        } else {
            final DayOfWeek dow = DayOfWeek.SUNDAY.plus(dayOfWeek);
            final LocalDate first = LocalDate.of(year, month, 1);
            date = day >= 5 ? first.with(TemporalAdjusters.lastInMonth(dow))
                    : first.with(TemporalAdjusters.dayOfWeekInMonth(Math.max(day, 1), dow));
        }
        return date.atTime(tzi.getShort(offset + 8), tzi.getShort(offset + 10), tzi.getShort(offset + 12))
                .plusNanos(tzi.getShort(offset + 14) * 1000000L);
    }

    private static void putSystemTime(ByteBuffer tzi, int offset, LocalDateTime local) {
        final int dayOfMonth = local.getDayOfMonth();
        final int nth = dayOfMonth + 7 > local.toLocalDate().lengthOfMonth() ? 5 : (dayOfMonth - 1) / 7 + 1;
        tzi.putShort(offset + 2, (short) local.getMonthValue());
        tzi.putShort(offset + 4, (short) (local.getDayOfWeek().getValue() % 7));
        tzi.putShort(offset + 6, (short) nth);
        tzi.putShort(offset + 8, (short) local.getHour());
        tzi.putShort(offset + 10, (short) local.getMinute());
    }

    private static void putName(ByteBuffer tzi, int offset, String name) {
        final byte[] chars = name.getBytes(StandardCharsets.UTF_16LE);
        final int length = Math.min(chars.length, (TZI_NAME_CHARS - 1) * 2);
        for (int i = 0; i < length; i++) {
            tzi.put(offset + i, chars[i]);
        }
    }

    private static String getName(ByteBuffer tzi, int offset) {
        final byte[] chars = new byte[TZI_NAME_CHARS * 2];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = tzi.get(offset + i);
        }
        final String name = new String(chars, StandardCharsets.UTF_16LE);
        final int end = name.indexOf('\0');
        return end < 0 ? name : name.substring(0, end);
    }
}

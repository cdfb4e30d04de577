package com.brivirix.hd3.domain.manager;

import com.brivirix.nfm.Time;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * Recurrence rules (RFC 5545 RRULE) of events and tasks: their ActiveSync Recurrence fields (MS-ASCAL Type,
 * Interval, Occurrences, DayOfWeek, DayOfMonth, WeekOfMonth, MonthOfYear, Until), and the expansion of their
 * occurrences for the DAILY, WEEKLY, MONTHLY and YEARLY rules that ActiveSync can carry.
 */
public class RecurrenceManager {
    // Keys of the recurrence maps, as the calendar and task adapters read them.
    private static final String TYPE = "recurrence_type";
    private static final String OCCURRENCES = "recurrence_occurrences";
    private static final String INTERVAL = "recurrence_interval";
    private static final String DAY_OF_WEEK = "recurrence_day_of_week";
    private static final String DAY_OF_MONTH = "recurrence_day_of_month";
    private static final String WEEK_OF_MONTH = "recurrence_week_of_month";
    private static final String MONTH_OF_YEAR = "recurrence_month_of_year";
    private static final String UNTIL = "recurrence_until";

    // ActiveSync recurrence types.
    private static final int EAS_DAILY = 0;
    private static final int EAS_WEEKLY = 1;
    private static final int EAS_MONTHLY = 2;
    private static final int EAS_MONTHLY_NTH = 3;
    private static final int EAS_YEARLY = 5;
    private static final int EAS_YEARLY_NTH = 6;
    /** WeekOfMonth 5 = the last week. */
    private static final int EAS_LAST_WEEK = 5;
    /** DayOfWeek 127 (every day of the week) with WeekOfMonth 5 = the last day of the month. */
    private static final int EAS_ANY_DAY = 127;

    private static final DateTimeFormatter DATE = DateTimeFormatter.BASIC_ISO_DATE;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss", Locale.US);
    /** Upper bounds of an expansion, so that a rule that matches nothing or runs for ever ends. */
    private static final int MAX_OCCURRENCES = 100_000;
    private static final int MAX_EMPTY_PERIODS = 4_000;

    /**
     * The ActiveSync recurrence fields of an RRULE whose series starts at dtStart. Day, week and month
     * that the rule leaves implicit are taken from dtStart in timeZone (the default zone when null). The map is
     * empty when the rule has no ActiveSync form.
     */
    public Map<String, String> recurrenceFromRrule(String rrule, long dtStart, TimeZone timeZone) {
        Map<String, String> values = new HashMap<>();
        Rule rule = Rule.parse(rrule);
        if (rule == null) {
            return values;
        }
        ZoneId zone = (timeZone != null ? timeZone : TimeZone.getDefault()).toZoneId();
        ZonedDateTime start = Instant.ofEpochMilli(dtStart).atZone(zone);

        switch (rule.freq) {
            case "DAILY":
                if (rule.byDay.isEmpty()) {
                    values.put(TYPE, String.valueOf(EAS_DAILY));
                } else {
                    // e.g. every weekday: ActiveSync says this as a weekly rule on those days
                    values.put(TYPE, String.valueOf(EAS_WEEKLY));
                    values.put(DAY_OF_WEEK, String.valueOf(mask(rule.byDay)));
                }
                break;
            case "WEEKLY":
                values.put(TYPE, String.valueOf(EAS_WEEKLY));
                values.put(DAY_OF_WEEK, String.valueOf(rule.byDay.isEmpty()
                        ? mask(start.getDayOfWeek()) : mask(rule.byDay)));
                break;
            case "MONTHLY":
                if (!rule.byMonthDay.isEmpty()) {
                    putMonthDay(values, rule.byMonthDay.get(0), EAS_MONTHLY, EAS_MONTHLY_NTH);
                } else if (!rule.byDay.isEmpty()) {
                    putNthDay(values, rule, EAS_MONTHLY_NTH);
                } else {
                    putMonthDay(values, start.getDayOfMonth(), EAS_MONTHLY, EAS_MONTHLY_NTH);
                }
                break;
            case "YEARLY":
                values.put(MONTH_OF_YEAR, String.valueOf(rule.byMonth.isEmpty()
                        ? start.getMonthValue() : rule.byMonth.get(0)));
                if (!rule.byMonthDay.isEmpty()) {
                    putMonthDay(values, rule.byMonthDay.get(0), EAS_YEARLY, EAS_YEARLY_NTH);
                } else if (!rule.byDay.isEmpty()) {
                    putNthDay(values, rule, EAS_YEARLY_NTH);
                } else {
                    putMonthDay(values, start.getDayOfMonth(), EAS_YEARLY, EAS_YEARLY_NTH);
                }
                break;
            default:
                break;
        }
        if (!values.containsKey(TYPE)) {
            values.clear();
            return values;
        }
        values.put(INTERVAL, String.valueOf(rule.interval));
        if (rule.count != null) {
            values.put(OCCURRENCES, String.valueOf(rule.count));
        }
        if (rule.until != null) {
            Until until = Until.parse(rule.until, zone);
            if (until != null) {
                // ActiveSync keeps the date of UNTIL only
                values.put(UNTIL, until.date.format(DATE) + "T000000Z");
            }
        }
        return values;
    }

    /**
     * Lenient reading for a rule that {@link #recurrenceFromRrule} can't convert: only FREQ, INTERVAL and COUNT
     * are read, each on its own, and the rest of the pattern is taken from start (default zone).
     */
    public Map<String, String> recurrenceFromRrule2(String rrule, long start) {
        Map<String, String> values = new HashMap<>();
        ZonedDateTime begin = Instant.ofEpochMilli(start).atZone(TimeZone.getDefault().toZoneId());
        String freq = token(rrule, "FREQ");
        if ("DAILY".equals(freq)) {
            values.put(TYPE, String.valueOf(EAS_DAILY));
        } else if ("WEEKLY".equals(freq)) {
            values.put(TYPE, String.valueOf(EAS_WEEKLY));
            values.put(DAY_OF_WEEK, String.valueOf(mask(begin.getDayOfWeek())));
        } else if ("MONTHLY".equals(freq)) {
            values.put(TYPE, String.valueOf(EAS_MONTHLY));
            values.put(DAY_OF_MONTH, String.valueOf(begin.getDayOfMonth()));
        } else if ("YEARLY".equals(freq)) {
            values.put(TYPE, String.valueOf(EAS_YEARLY));
            values.put(DAY_OF_MONTH, String.valueOf(begin.getDayOfMonth()));
            values.put(MONTH_OF_YEAR, String.valueOf(begin.getMonthValue()));
        } else {
            return values;
        }
        Integer interval = positiveInt(token(rrule, "INTERVAL"));
        values.put(INTERVAL, String.valueOf(interval != null ? interval : 1));
        Integer count = positiveInt(token(rrule, "COUNT"));
        if (count != null) {
            values.put(OCCURRENCES, String.valueOf(count));
        }
        return values;
    }

    /**
     * Rewrites UNTIL=... as COUNT=n, n being the number of occurrences from dtStart (default zone) up to UNTIL.
     * The rule is returned unchanged when it has no UNTIL, already has a COUNT, can't be expanded, or has no
     * occurrence.
     */
    public String untilToCountFromRrule(Time dtStart, String rrule) {
        Rule rule = Rule.parse(rrule);
        if (rule == null || rule.until == null || rule.count != null) {
            return rrule;
        }
        ZonedDateTime start = Instant.ofEpochMilli(dtStart.toMillis(true)).atZone(TimeZone.getDefault().toZoneId());
        int[] count = {0};
        boolean ended = expand(rule, start, occurrence -> {
            count[0]++;
            return true;
        });
        if (!ended || count[0] == 0) {
            return rrule;
        }
        return rrule.replaceFirst("(?i)UNTIL=[^;]*", "COUNT=" + count[0]);
    }

    /**
     * Whether the series has an occurrence that ends today or later (default zone). Endless series and rules
     * that can't be expanded are taken as not past.
     */
    public boolean existTodayNextOccurrenceTime(String rrule, long dtStart, long durationMillis) {
        Rule rule = Rule.parse(rrule);
        if (rule == null || (rule.count == null && rule.until == null)) {
            return true;
        }
        ZoneId zone = TimeZone.getDefault().toZoneId();
        long todayStart = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli();
        boolean[] found = {false};
        boolean ended = expand(rule, Instant.ofEpochMilli(dtStart).atZone(zone), occurrence -> {
            if (occurrence.toInstant().toEpochMilli() + durationMillis >= todayStart) {
                found[0] = true;
                return false;
            }
            return true;
        });
        return found[0] || !ended;
    }

    private static void putMonthDay(Map<String, String> values, int day, int typeByDay, int typeNth) {
        if (day == -1) {
            values.put(TYPE, String.valueOf(typeNth));
            values.put(DAY_OF_WEEK, String.valueOf(EAS_ANY_DAY));
            values.put(WEEK_OF_MONTH, String.valueOf(EAS_LAST_WEEK));
        } else if (day > 0) {
            values.put(TYPE, String.valueOf(typeByDay));
            values.put(DAY_OF_MONTH, String.valueOf(day));
        }
    }

    private static void putNthDay(Map<String, String> values, Rule rule, int type) {
        values.put(TYPE, String.valueOf(type));
        values.put(DAY_OF_WEEK, String.valueOf(mask(rule.byDay)));
        int week = !rule.bySetPos.isEmpty() ? rule.bySetPos.get(0) : rule.byDay.get(0).ordinal;
        if (week == -1 || week == EAS_LAST_WEEK) {
            values.put(WEEK_OF_MONTH, String.valueOf(EAS_LAST_WEEK));
        } else if (week >= 1 && week <= 4) {
            values.put(WEEK_OF_MONTH, String.valueOf(week));
        }
    }

    /** ActiveSync DayOfWeek bits: Sunday 1, Monday 2, ... Saturday 64. */
    private static int mask(DayOfWeek day) {
        return 1 << (day.getValue() % 7);
    }

    private static int mask(List<WeekdayNum> days) {
        int mask = 0;
        for (WeekdayNum day : days) {
            mask |= mask(day.day);
        }
        return mask;
    }

    private static String token(String rrule, String key) {
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && stripPrefix(part.substring(0, eq)).trim().equalsIgnoreCase(key)) {
                return part.substring(eq + 1).trim().toUpperCase(Locale.US);
            }
        }
        return null;
    }

    private static String stripPrefix(String s) {
        String t = s.trim();
        return t.regionMatches(true, 0, "RRULE:", 0, 6) ? t.substring(6) : t;
    }

    private static Integer positiveInt(String s) {
        try {
            int v = Integer.parseInt(s);
            return v > 0 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Visits the occurrences from start in order. Returns true when the series ended (COUNT or UNTIL reached),
     * false when the visitor stopped it, a bound was hit, or the rule can't be expanded.
     */
    private static boolean expand(Rule rule, ZonedDateTime start, Predicate<ZonedDateTime> visitor) {
        ChronoUnit unit = rule.unit();
        if (unit == null) {
            return false;
        }
        Until until = null;
        if (rule.until != null) {
            until = Until.parse(rule.until, start.getZone());
            if (until == null) {
                return false;
            }
        }
        LocalDate startDate = start.toLocalDate();
        LocalTime time = start.toLocalTime();
        LocalDate anchor = rule.periodStart(startDate);
        int emitted = 0;
        int empty = 0;
        for (long k = 0; ; k++) {
            LocalDate period = anchor.plus(k * rule.interval, unit);
            if (until != null && period.isAfter(until.date)) {
                return true;
            }
            List<LocalDate> dates = rule.candidates(period, startDate);
            if (dates.isEmpty()) {
                if (++empty > MAX_EMPTY_PERIODS) {
                    return false;
                }
                continue;
            }
            empty = 0;
            for (LocalDate date : dates) {
                ZonedDateTime occurrence = ZonedDateTime.of(date, time, start.getZone());
                if (occurrence.isBefore(start)) {
                    continue;
                }
                if (until != null && !until.includes(occurrence)) {
                    return true;
                }
                if (!visitor.test(occurrence)) {
                    return false;
                }
                emitted++;
                if (rule.count != null && emitted >= rule.count) {
                    return true;
                }
                if (emitted >= MAX_OCCURRENCES) {
                    return false;
                }
            }
        }
    }

    /** The parts of an RRULE that this class reads. */
    private static final class Rule {
        String freq;
        int interval = 1;
        Integer count;
        String until;
        DayOfWeek weekStart = DayOfWeek.MONDAY;
        final List<WeekdayNum> byDay = new ArrayList<>();
        final List<Integer> byMonthDay = new ArrayList<>();
        final List<Integer> byMonth = new ArrayList<>();
        final List<Integer> bySetPos = new ArrayList<>();

        /** Null when the rule has no FREQ or a malformed part. */
        static Rule parse(String rrule) {
            if (rrule == null) {
                return null;
            }
            Rule rule = new Rule();
            try {
                for (String part : stripPrefix(rrule).split(";")) {
                    int eq = part.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String value = part.substring(eq + 1).trim().toUpperCase(Locale.US);
                    switch (part.substring(0, eq).trim().toUpperCase(Locale.US)) {
                        case "FREQ":
                            rule.freq = value;
                            break;
                        case "INTERVAL":
                            rule.interval = Math.max(1, Integer.parseInt(value));
                            break;
                        case "COUNT":
                            rule.count = Integer.parseInt(value);
                            break;
                        case "UNTIL":
                            rule.until = value;
                            break;
                        case "WKST":
                            rule.weekStart = WeekdayNum.day(value);
                            break;
                        case "BYDAY":
                            for (String day : value.split(",")) {
                                rule.byDay.add(WeekdayNum.parse(day.trim()));
                            }
                            break;
                        case "BYMONTHDAY":
                            ints(value, rule.byMonthDay);
                            break;
                        case "BYMONTH":
                            ints(value, rule.byMonth);
                            break;
                        case "BYSETPOS":
                            ints(value, rule.bySetPos);
                            break;
                        default:
                            break;
                    }
                }
            } catch (IllegalArgumentException e) {
                return null;
            }
            return rule.freq == null ? null : rule;
        }

        private static void ints(String value, List<Integer> out) {
            for (String v : value.split(",")) {
                out.add(Integer.parseInt(v.trim().replace("+", "")));
            }
        }

        ChronoUnit unit() {
            switch (freq) {
                case "DAILY":
                    return ChronoUnit.DAYS;
                case "WEEKLY":
                    return ChronoUnit.WEEKS;
                case "MONTHLY":
                    return ChronoUnit.MONTHS;
                case "YEARLY":
                    return ChronoUnit.YEARS;
                default:
                    return null;
            }
        }

        LocalDate periodStart(LocalDate startDate) {
            switch (freq) {
                case "WEEKLY":
                    return startDate.with(TemporalAdjusters.previousOrSame(weekStart));
                case "MONTHLY":
                    return startDate.withDayOfMonth(1);
                case "YEARLY":
                    return startDate.withDayOfYear(1);
                default:
                    return startDate;
            }
        }

        /** The dates of the period beginning at period that the rule selects, in order. */
        List<LocalDate> candidates(LocalDate period, LocalDate startDate) {
            List<LocalDate> dates = new ArrayList<>();
            switch (freq) {
                case "DAILY":
                    if (inMonths(period) && (byMonthDay.isEmpty() || matchesMonthDay(period))
                            && (byDay.isEmpty() || weekdays().contains(period.getDayOfWeek()))) {
                        dates.add(period);
                    }
                    return dates;
                case "WEEKLY": {
                    Set<DayOfWeek> days = byDay.isEmpty()
                            ? EnumSet.of(startDate.getDayOfWeek()) : weekdays();
                    for (int i = 0; i < 7; i++) {
                        LocalDate date = period.plusDays(i);
                        if (days.contains(date.getDayOfWeek()) && inMonths(date)) {
                            dates.add(date);
                        }
                    }
                    return setPositions(dates);
                }
                case "MONTHLY":
                    if (inMonths(period)) {
                        dates.addAll(monthDays(YearMonth.from(period), startDate));
                    }
                    return setPositions(dates);
                default: {
                    List<Integer> months = new ArrayList<>(byMonth);
                    if (months.isEmpty()) {
                        months.add(startDate.getMonthValue());
                    }
                    Collections.sort(months);
                    for (int month : months) {
                        if (month >= 1 && month <= 12) {
                            dates.addAll(monthDays(YearMonth.of(period.getYear(), month), startDate));
                        }
                    }
                    return setPositions(dates);
                }
            }
        }

        private List<LocalDate> monthDays(YearMonth month, LocalDate startDate) {
            int length = month.lengthOfMonth();
            TreeSet<Integer> days = new TreeSet<>();
            if (!byMonthDay.isEmpty()) {
                Set<DayOfWeek> weekdays = weekdays();
                for (int v : byMonthDay) {
                    int day = v > 0 ? v : length + 1 + v;
                    if (day >= 1 && day <= length
                            && (weekdays.isEmpty() || weekdays.contains(month.atDay(day).getDayOfWeek()))) {
                        days.add(day);
                    }
                }
            } else if (!byDay.isEmpty()) {
                for (WeekdayNum weekday : byDay) {
                    List<Integer> matches = new ArrayList<>();
                    int first = 1 + (weekday.day.getValue() - month.atDay(1).getDayOfWeek().getValue() + 7) % 7;
                    for (int day = first; day <= length; day += 7) {
                        matches.add(day);
                    }
                    if (weekday.ordinal == 0) {
                        days.addAll(matches);
                    } else {
                        int index = weekday.ordinal > 0 ? weekday.ordinal - 1 : matches.size() + weekday.ordinal;
                        if (index >= 0 && index < matches.size()) {
                            days.add(matches.get(index));
                        }
                    }
                }
            } else if (startDate.getDayOfMonth() <= length) {
                days.add(startDate.getDayOfMonth());
            }
            List<LocalDate> dates = new ArrayList<>();
            for (int day : days) {
                dates.add(month.atDay(day));
            }
            return dates;
        }

        private List<LocalDate> setPositions(List<LocalDate> dates) {
            if (bySetPos.isEmpty()) {
                return dates;
            }
            TreeSet<LocalDate> picked = new TreeSet<>();
            for (int pos : bySetPos) {
                int index = pos > 0 ? pos - 1 : dates.size() + pos;
                if (index >= 0 && index < dates.size()) {
                    picked.add(dates.get(index));
                }
            }
            return new ArrayList<>(picked);
        }

        private boolean inMonths(LocalDate date) {
            return byMonth.isEmpty() || byMonth.contains(date.getMonthValue());
        }

        private boolean matchesMonthDay(LocalDate date) {
            int length = date.lengthOfMonth();
            for (int v : byMonthDay) {
                if (date.getDayOfMonth() == (v > 0 ? v : length + 1 + v)) {
                    return true;
                }
            }
            return false;
        }

        private Set<DayOfWeek> weekdays() {
            Set<DayOfWeek> days = EnumSet.noneOf(DayOfWeek.class);
            for (WeekdayNum weekday : byDay) {
                days.add(weekday.day);
            }
            return days;
        }
    }

    /** One BYDAY entry: an optional ordinal (0 = every such day) and the weekday, e.g. -1FR. */
    private static final class WeekdayNum {
        final int ordinal;
        final DayOfWeek day;

        WeekdayNum(int ordinal, DayOfWeek day) {
            this.ordinal = ordinal;
            this.day = day;
        }

        static WeekdayNum parse(String s) {
            if (s.length() < 2) {
                throw new IllegalArgumentException("bad BYDAY " + s);
            }
            String number = s.substring(0, s.length() - 2).replace("+", "");
            return new WeekdayNum(number.isEmpty() ? 0 : Integer.parseInt(number), day(s.substring(s.length() - 2)));
        }

        static DayOfWeek day(String code) {
            switch (code) {
                case "MO":
                    return DayOfWeek.MONDAY;
                case "TU":
                    return DayOfWeek.TUESDAY;
                case "WE":
                    return DayOfWeek.WEDNESDAY;
                case "TH":
                    return DayOfWeek.THURSDAY;
                case "FR":
                    return DayOfWeek.FRIDAY;
                case "SA":
                    return DayOfWeek.SATURDAY;
                case "SU":
                    return DayOfWeek.SUNDAY;
                default:
                    throw new IllegalArgumentException("bad weekday " + code);
            }
        }
    }

    /** UNTIL: a date (inclusive, local), a UTC date-time (…Z) or a floating local date-time. */
    private static final class Until {
        final LocalDate date;
        final ZonedDateTime limit;

        private Until(LocalDate date, ZonedDateTime limit) {
            this.date = date;
            this.limit = limit;
        }

        static Until parse(String value, ZoneId zone) {
            try {
                if (value.length() == 8) {
                    return new Until(LocalDate.parse(value, DATE), null);
                }
                ZonedDateTime limit = value.endsWith("Z")
                        ? LocalDateTime.parse(value.substring(0, value.length() - 1), DATE_TIME)
                                .atZone(ZoneOffset.UTC).withZoneSameInstant(zone)
                        : LocalDateTime.parse(value, DATE_TIME).atZone(zone);
                return new Until(limit.toLocalDate(), limit);
            } catch (RuntimeException e) {
                return null;
            }
        }

        boolean includes(ZonedDateTime occurrence) {
            return limit == null ? !occurrence.toLocalDate().isAfter(date) : !occurrence.isAfter(limit);
        }
    }
}

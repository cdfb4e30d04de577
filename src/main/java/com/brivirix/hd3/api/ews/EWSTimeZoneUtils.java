package com.brivirix.hd3.api.ews;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The time zone definitions of the EWS server (GetServerTimeZones), shared by all EWS accounts.
 */
public final class EWSTimeZoneUtils {
    private static final Map<String, String> sServerTimeZones = new LinkedHashMap<>();

    private EWSTimeZoneUtils() {
    }

    /** @param timezones time zone id to display name, as the server defines them; null keeps none */
    public static synchronized void initServerTimeZone(Map<String, String> timezones) {
        sServerTimeZones.clear();
        if (timezones != null) {
            sServerTimeZones.putAll(timezones);
        }
    }

    public static synchronized boolean isServerTimeZoneEmpty() {
        return sServerTimeZones.isEmpty();
    }
}

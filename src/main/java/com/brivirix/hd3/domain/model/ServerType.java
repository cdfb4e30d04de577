package com.brivirix.hd3.domain.model;

import java.util.Locale;

/**
 * Kinds of server: AccountEntity.serverType / ValidateResult.serverType hold one of the names below
 * (empty = not known); the host tests look at a server host name.
 */
public final class ServerType {
    public static final String EXCHANGE = "Exchange";
    public static final String OFFICE365 = "Office365";
    public static final String OUTLOOK = "Outlook";
    public static final String DAVID_WEBBOX = "DavidWebBox";

    private ServerType() {
    }

    /** An on-premises Exchange or Office 365 server (not a third-party EAS server). */
    public static boolean isGenuineExchange(String serverType) {
        return EXCHANGE.equalsIgnoreCase(serverType) || OFFICE365.equalsIgnoreCase(serverType);
    }

    /** A server that Microsoft runs: Office 365 or Outlook.com. */
    public static boolean isMicrosoftOnline(String serverType) {
        return OFFICE365.equalsIgnoreCase(serverType) || OUTLOOK.equalsIgnoreCase(serverType);
    }

    public static boolean isOffice365Server(String serverType) {
        return OFFICE365.equalsIgnoreCase(serverType);
    }

    /** Outlook.com (Hotmail / Live) */
    public static boolean isOutlookServer(String serverType) {
        return OUTLOOK.equalsIgnoreCase(serverType);
    }

    /** Tobit David WebBox EAS server */
    public static boolean isDavidWebBox(String serverType) {
        return DAVID_WEBBOX.equalsIgnoreCase(serverType);
    }

    public static boolean isGoogleHost(String host) {
        return hostEndsWith(host, "google.com", "googleapis.com", "gmail.com");
    }

    public static boolean isHotmailHost(String host) {
        return hostEndsWith(host, "hotmail.com", "outlook.com", "live.com");
    }

    private static boolean hostEndsWith(String host, String... domains) {
        if (host == null) {
            return false;
        }
        String h = host.trim().toLowerCase(Locale.ROOT);
        int scheme = h.indexOf("://");
        if (scheme >= 0) {
            h = h.substring(scheme + 3);
        }
        int end = h.length();
        for (char c : new char[]{'/', ':'}) {
            int i = h.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        h = h.substring(0, end);
        for (String domain : domains) {
            if (h.equals(domain) || h.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }
}

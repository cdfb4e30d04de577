package com.brivirix.hd3.domain.status;

import java.util.Collection;
import java.util.Map;

/**
 * HTTP-level facts of ActiveSync responses (MS-ASHTTP).
 */
public final class NxHTTP {
    /** Sent with HTTP 457 (credentials expired): where the user resets the password. */
    private static final String CREDENTIAL_SERVICE_URL = "X-MS-Credential-Service-Url";
    /** Days left before the password expires. */
    private static final String CREDENTIALS_EXPIRE = "X-MS-Credentials-Expire";

    private NxHTTP() {
    }

    /**
     * Whether the response headers say the user's password has expired. Header values may be
     * strings or lists of strings (as {@link java.net.HttpURLConnection#getHeaderFields()}).
     */
    public static boolean isPasswordExpired(Map<String, ?> headers) {
        if (headers == null) {
            return false;
        }
        if (headerValue(headers, CREDENTIAL_SERVICE_URL) != null) {
            return true;
        }
        final String days = headerValue(headers, CREDENTIALS_EXPIRE);
        if (days == null) {
            return false;
        }
        try {
            return Integer.parseInt(days.trim()) <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A header's first value, whatever the case of its name; null when absent. */
    public static String headerValue(Map<String, ?> headers, String name) {
        for (Map.Entry<String, ?> entry : headers.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    final Collection<?> values = (Collection<?>) value;
                    value = values.isEmpty() ? null : values.iterator().next();
                }
                return value == null ? null : value.toString();
            }
        }
        return null;
    }
}

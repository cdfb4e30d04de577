package com.brivirix.hd3.domain.exception;

/**
 * Failure of a protocol job, carrying the status code the sync handlers map to a sync result.
 */
public class JobCommonException extends Exception {
    /** The device key store could not be used to decrypt/encrypt local data. */
    private static final int KEYSTORE_ERROR = 65689;

    private final int mStatusCode;

    public JobCommonException(int statusCode) {
        this(statusCode, "status " + statusCode);
    }

    public JobCommonException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public JobCommonException(int statusCode, Throwable cause) {
        super("status " + statusCode, cause);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** Whether the status is a local I/O failure that retrying cannot fix. */
    public static boolean isCriticalIOException(int statusCode) {
        return statusCode == KEYSTORE_ERROR;
    }
}

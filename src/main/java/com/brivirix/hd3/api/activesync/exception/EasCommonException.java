package com.brivirix.hd3.api.activesync.exception;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.io.IOException;

/**
 * An EAS request that could not complete; carries the HTTP or engine status code, and as cause
 * the transport exception when there was one ({@link com.brivirix.hd3.api.base.http.NxNoResponseTimeoutException},
 * {@link NxHttpResponseException}).
 */
public class EasCommonException extends IOException {
    public static final int STATUS_UNAUTHORIZED = 401;
    /** Generic failure of a request. */
    public static final int STATUS_GENERAL_FAILURE = 65632;
    /** The server asks for provisioning (HTTP 449 / policy status). */
    public static final int STATUS_NEEDS_PROVISIONING = 65667;
    /** Provisioning was refused or its policy key is invalid. */
    public static final int STATUS_PROVISIONING_FAILED = 65668;
    /** The response was too large to be held in memory. */
    public static final int STATUS_OUT_OF_MEMORY = 131090;

    private final int mStatusCode;

    public EasCommonException(int statusCode, String message) {
        this(statusCode, message, null);
    }

    public EasCommonException(int statusCode, String message, Throwable cause) {
        super(message, cause);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Logs a failed request and gives its status code.
     */
    public static int handleException(Context context, String tag, Exception e) {
        final int statusCode;
        if (e instanceof EasCommonException) {
            statusCode = ((EasCommonException) e).getStatusCode();
        } else if (e instanceof JobCommonException) {
            statusCode = ((JobCommonException) e).getStatusCode();
        } else if (e instanceof NxHttpResponseException) {
            statusCode = ((NxHttpResponseException) e).getStatusCode();
        } else {
            statusCode = STATUS_GENERAL_FAILURE;
        }
        LogTimber.tag(tag).w("request failed, status %d: %s", statusCode, String.valueOf(e));
        return statusCode;
    }
}

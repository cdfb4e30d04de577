package com.brivirix.hd3.api.base.http;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A server answered with an HTTP status other than success.
 */
public class NxHttpResponseException extends IOException {
    private final int mStatusCode;
    private final Map<String, List<String>> mHeaders;

    public NxHttpResponseException(int statusCode, String message, Map<String, List<String>> headers) {
        super("HTTP " + statusCode + (message == null ? "" : " " + message));
        mStatusCode = statusCode;
        mHeaders = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /** Response headers, by header name. */
    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }
}

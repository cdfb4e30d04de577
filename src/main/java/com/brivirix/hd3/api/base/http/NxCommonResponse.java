package com.brivirix.hd3.api.base.http;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A server's response to an {@link com.brivirix.hd3.domain.http.NxCommonRequest}: HTTP status, headers and body.
 */
public class NxCommonResponse {
    private final int mStatusCode;
    private final Map<String, List<String>> mHeaders;
    private final byte[] mBody;

    public NxCommonResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
        mStatusCode = statusCode;
        mHeaders = headers == null ? Collections.<String, List<String>>emptyMap() : headers;
        mBody = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public byte[] getBody() {
        return mBody;
    }
}

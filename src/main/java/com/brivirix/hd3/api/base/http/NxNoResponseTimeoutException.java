package com.brivirix.hd3.api.base.http;

import java.io.IOException;

/**
 * The server sent no response within the allowed time.
 */
public class NxNoResponseTimeoutException extends IOException {
    private final long mElapsed;

    public NxNoResponseTimeoutException(long elapsedMillis) {
        super("no response for " + elapsedMillis + " ms");
        mElapsed = elapsedMillis;
    }

    /** Milliseconds waited for the response. */
    public long getElapsed() {
        return mElapsed;
    }
}

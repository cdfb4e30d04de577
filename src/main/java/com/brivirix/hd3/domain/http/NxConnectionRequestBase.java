package com.brivirix.hd3.domain.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * A request sent over one HTTP connection, which can be aborted from another thread.
 */
public abstract class NxConnectionRequestBase {
    private volatile boolean mAborted;
    private volatile HttpURLConnection mConnection;

    /** Aborts the in-flight request by closing its connection. */
    public void abort() {
        mAborted = true;
        final HttpURLConnection connection = mConnection;
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The failure of a request that abort() disconnected under the sending thread, where HttpURLConnection
     * may meet the closed connection with a runtime exception; any other runtime exception is thrown on.
     */
    protected IOException abortFailure(RuntimeException e) {
        if (!mAborted) {
            throw e;
        }
        return new IOException("request aborted", e);
    }

    public boolean isAborted() {
        return mAborted;
    }

    /** Called by the sender with the connection carrying this request (null when done). */
    protected void setConnection(HttpURLConnection connection) {
        mConnection = connection;
        if (connection != null && mAborted) {
            connection.disconnect();
        }
    }
}

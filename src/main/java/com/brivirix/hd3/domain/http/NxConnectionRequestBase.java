package com.brivirix.hd3.domain.http;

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

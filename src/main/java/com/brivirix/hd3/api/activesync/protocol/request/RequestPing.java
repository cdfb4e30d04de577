package com.brivirix.hd3.api.activesync.protocol.request;

import java.util.Properties;

/**
 * The EAS Ping request (a long-held request: its read timeout covers the heartbeat, and the watchdog allows
 * it extra time).
 */
public class RequestPing extends EasRequest {
    /** Time the server may take to answer beyond the heartbeat. */
    private static final int HEARTBEAT_ALLOWANCE = 30 * 1000;

    public RequestPing(Properties auth, byte[] body, int heartbeatSeconds) {
        super("Ping", auth, body);
        setTimeout(heartbeatSeconds * 1000 + HEARTBEAT_ALLOWANCE);
    }
}

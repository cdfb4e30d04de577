package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.domain.http.NxCommonRequest;

/**
 * The EAS Ping request (a long-held request: the watchdog allows it extra time).
 */
public class RequestPing extends NxCommonRequest {
}

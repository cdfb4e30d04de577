package com.brivirix.hd3.api.base.protocol.command;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

/**
 * Told by a protocol job about each request it sends: before it goes out (with the watchdog timeout,
 * -1 for none), after the connection answered, and once the response has been parsed.
 */
public interface CommandNotifier {

    /** A notifier that ignores every event, for jobs run without a sync handler. */
    CommandNotifier NoNotifier = new CommandNotifier() {
        @Override
        public void onRequestPrepared(NxCommonRequest request, int timeout) {
        }

        @Override
        public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {
        }

        @Override
        public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
        }
    };

    void onRequestPrepared(NxCommonRequest request, int timeout);

    void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout);

    void onResponsePrepared(NxCommonRequest request, NxCommonResponse response);
}

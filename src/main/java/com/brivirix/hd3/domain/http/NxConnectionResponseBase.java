package com.brivirix.hd3.domain.http;

/**
 * Base of the responses reported to the sync handler's command notifier.
 */
public class NxConnectionResponseBase {
}

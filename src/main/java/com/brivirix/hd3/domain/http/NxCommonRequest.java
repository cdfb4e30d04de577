package com.brivirix.hd3.domain.http;

/**
 * Base of the protocol requests reported to the sync handler's command notifier.
 */
public class NxCommonRequest extends NxConnectionRequestBase {
}

package com.brivirix.hd3.api.ews.exception;

/**
 * An EWS operation that could not be set up or completed.
 */
public class EWSCommonException extends Exception {
    public EWSCommonException(String message) {
        super(message);
    }
}

package com.brivirix.hd3.domain.exception;

/**
 * Refusal or failure of the NFAL licence registration, with the result code to report.
 */
public class NFALException extends Exception {
    private final int mResultCode;

    public NFALException(int resultCode, String message) {
        super(message);
        mResultCode = resultCode;
    }

    public MessagingException toMessagingException() {
        return new MessagingException(mResultCode, getMessage());
    }
}

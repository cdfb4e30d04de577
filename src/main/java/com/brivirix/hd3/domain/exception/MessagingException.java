package com.brivirix.hd3.domain.exception;

/**
 * Failure while building or sending a message; the type is the result code reported to the app.
 */
public class MessagingException extends Exception {
    /** Result code of a failure with no more specific type (as for any unexpected exception). */
    private static final int UNSPECIFIED_EXCEPTION = 107;

    private final int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable cause) {
        this(UNSPECIFIED_EXCEPTION, message, cause);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    private MessagingException(int exceptionType, String message, Throwable cause) {
        super(message, cause);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}

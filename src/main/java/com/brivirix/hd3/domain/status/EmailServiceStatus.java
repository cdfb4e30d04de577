package com.brivirix.hd3.domain.status;

/**
 * Status codes of the mail service.
 */
public final class EmailServiceStatus {
    private EmailServiceStatus() {
    }

    /** Errors common to every protocol (the 0x20000 range). */
    public static final class GeneralErrors {
        private static final int TLS_HANDSHAKE_FAILED = 131078;
        private static final int CERTIFICATE_INVALID = 131079;
        private static final int UNKNOWN_HOST = 131082;
        private static final int CONNECTION_REFUSED = 131084;

        private GeneralErrors() {
        }

        /** A connection failure that retrying will not fix until the settings change. */
        public static boolean isFatalNetworkError(int status) {
            switch (status) {
                case TLS_HANDSHAKE_FAILED:
                case CERTIFICATE_INVALID:
                case UNKNOWN_HOST:
                case CONNECTION_REFUSED:
                    return true;
                default:
                    return false;
            }
        }
    }
}

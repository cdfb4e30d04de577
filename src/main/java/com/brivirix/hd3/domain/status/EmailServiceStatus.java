package com.brivirix.hd3.domain.status;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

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

        /** The status of a failed connection (EAS, Gmail): its code above, or {@code otherwise}. */
        public static int ofConnectionFailure(IOException e, int otherwise) {
            if (e instanceof UnknownHostException) {
                return UNKNOWN_HOST;
            } else if (e instanceof ConnectException) {
                return CONNECTION_REFUSED;
            } else if (e instanceof SSLHandshakeException && hasCause(e, CertificateException.class)) {
                return CERTIFICATE_INVALID;
            } else if (e instanceof SSLException) {
                return TLS_HANDSHAKE_FAILED;
            }
            return otherwise;
        }

        private static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
            for (Throwable t = e; t != null; t = t.getCause()) {
                if (type.isInstance(t)) {
                    return true;
                }
            }
            return false;
        }
    }
}

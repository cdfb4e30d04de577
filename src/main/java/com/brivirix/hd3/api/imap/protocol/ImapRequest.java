package com.brivirix.hd3.api.imap.protocol;

import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.FolderClosedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.StoreClosedException;

import java.io.IOException;
import java.util.Properties;

/**
 * The IMAP connection of an account (Jakarta Mail): server, port, login and SSL flags from the
 * account's receive host auth, and the status codes its failures are reported with.
 */
public final class ImapRequest {
    /** The server refused the login. */
    public static final int STATUS_AUTH_FAILED = 401;
    /** The server could not be reached or dropped the connection. */
    public static final int STATUS_NETWORK_FAILED = 131093;
    /** Any other failure. */
    public static final int STATUS_GENERAL_FAILURE = 65632;

    private static final String TIMEOUT = "60000";

    private ImapRequest() {
    }

    /** Opens a logged-in store; port 0 means 993 with SSL, else 143. */
    public static Store connect(HostAuthEntity hostAuth) throws MessagingException {
        final boolean ssl = hostAuth.shouldUseSsl();
        final String protocol = ssl ? "imaps" : "imap";
        final Properties props = new Properties();
        props.setProperty("mail.store.protocol", protocol);
        props.setProperty("mail." + protocol + ".connectiontimeout", TIMEOUT);
        props.setProperty("mail." + protocol + ".timeout", TIMEOUT);
        // reading a message leaves its \Seen flag as it is
        props.setProperty("mail." + protocol + ".peek", "true");
        if (ssl && hostAuth.shouldTrustAllServerCerts()) {
            props.setProperty("mail.imaps.ssl.trust", "*");
        }
        final int port = hostAuth.getPort() != 0 ? hostAuth.getPort() : ssl ? 993 : 143;
        final Store store = Session.getInstance(props).getStore(protocol);
        store.connect(hostAuth.getAddress(), port, hostAuth.getLoginId(),
                hostAuth.getPassword() == null ? "" : hostAuth.getPassword().toInsecureString());
        return store;
    }

    /** The failure as the status the sync handlers map: 401 login refused, 131093 network, else 65632. */
    public static JobCommonException failure(MessagingException e) {
        int status = STATUS_GENERAL_FAILURE;
        if (e instanceof AuthenticationFailedException) {
            status = STATUS_AUTH_FAILED;
        } else if (e instanceof FolderClosedException || e instanceof StoreClosedException) {
            status = STATUS_NETWORK_FAILED;
        } else {
            for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
                if (t instanceof IOException) {
                    status = STATUS_NETWORK_FAILED;
                    break;
                }
            }
        }
        return new JobCommonException(status, e);
    }

    /** Closes the store, ignoring a failure to do so. */
    public static void close(Store store) {
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException ignored) {
            // the connection is gone either way
        }
    }
}

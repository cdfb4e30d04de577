package com.brivirix.hd3.api.activesync.protocol.request;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.http.NxHttpResponseException;
import com.brivirix.hd3.api.base.http.NxNoResponseTimeoutException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.status.EmailServiceStatus.GeneralErrors;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * One ActiveSync command: {@code POST /Microsoft-Server-ActiveSync?Cmd=..&User=..&DeviceId=..&DeviceType=..}
 * with a WBXML body, built from the connection properties of AbstractSyncHandler.getAuth. Abortable from
 * another thread (watchdog, stop) through {@link #abort()}, which closes its connection.
 */
public class EasRequest extends NxCommonRequest {
    /** Time the server may take to answer a command; the watchdog allows a little more. */
    public static final int COMMAND_TIMEOUT = 60 * 1000;
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    private static final String CONTENT_TYPE = "application/vnd.ms-sync.wbxml";
    private static final String DEFAULT_DEVICE_TYPE = "Android";

    private final String mCommand;
    private final Properties mAuth;
    private final byte[] mBody;
    private int mTimeout = COMMAND_TIMEOUT;
    /** Query parameters after the command's own (EAS below 14.0 passes a command's options there). */
    private String mExtraQuery = "";
    private String mContentType = CONTENT_TYPE;

    public EasRequest(String command, Properties auth, byte[] body) {
        mCommand = command;
        mAuth = auth;
        mBody = body;
    }

    /** An OPTIONS request: no body, the server answers in its headers (versions and commands). */
    public static EasRequest options(Properties auth) {
        return new EasRequest("OPTIONS", auth, null);
    }

    /** The time the server may take to answer, for a request it holds longer than a command (Ping). */
    protected void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Makes the body a MIME message (message/rfc822) sent with {@code query} (e.g. "&SaveInSent=T") added
     * to the URL, as SendMail, SmartReply and SmartForward take it below EAS 14.0.
     */
    public EasRequest asMimeMessage(String query) {
        mExtraQuery = query;
        mContentType = "message/rfc822";
        return this;
    }

    /** Adds a parameter of the command to its URL (e.g. GetAttachment's AttachmentName). */
    public void addQuery(String name, String value) throws EasCommonException {
        try {
            mExtraQuery += "&" + encode(name) + "=" + encode(value == null ? "" : value);
        } catch (IOException e) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, mCommand + ": bad parameter", e);
        }
    }

    /** The command URL of the account's server. */
    private static String buildUrl(Properties auth, String command) throws IOException {
        final String scheme = "T".equals(auth.getProperty("UseSSL")) ? "https" : "http";
        final String port = auth.getProperty("Port");
        final String deviceType = auth.getProperty("DeviceType", DEFAULT_DEVICE_TYPE);
        return scheme + "://" + auth.getProperty("Host", "") + (isEmpty(port) ? "" : ":" + port)
                + "/Microsoft-Server-ActiveSync?" + (command == null ? "" : "Cmd=" + encode(command) + "&")
                + "User=" + encode(auth.getProperty("User", ""))
                + "&DeviceId=" + encode(auth.getProperty("DeviceId", ""))
                + "&DeviceType=" + encode(deviceType);
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Posts the request and reads the whole response. The notifier is told before the request goes out
     * and after it was answered (or failed).
     *
     * @throws EasCommonException with the HTTP status (401, 413, 500, ...) and an
     *                            {@link NxHttpResponseException} as cause, or with a connection failure
     *                            ({@link NxNoResponseTimeoutException} as cause when the server did not answer)
     */
    public NxCommonResponse execute(CommandNotifier notifier) throws EasCommonException {
        final long start = System.currentTimeMillis();
        notifier.onRequestPrepared(this, mTimeout);
        HttpURLConnection connection = null;
        try {
            connection = open();
            connection.connect(); // from here on, an abort closes the socket
            setConnection(connection);
            if (isAborted()) {
                throw new IOException("request aborted");
            }
            if (mBody != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(mBody);
                }
            }
            if (isAborted()) {
                throw new IOException("request aborted");
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                final NxHttpResponseException cause = new NxHttpResponseException(code,
                        connection.getResponseMessage(), connection.getHeaderFields());
                final int status = code == 449 ? EasCommonException.STATUS_NEEDS_PROVISIONING : code;
                throw new EasCommonException(status, mCommand + " failed: HTTP " + code, cause);
            }
            final byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            return new NxCommonResponse(code, connection.getHeaderFields(), body);
        } catch (OutOfMemoryError e) {
            throw new EasCommonException(EasCommonException.STATUS_OUT_OF_MEMORY, mCommand + ": response too large");
        } catch (EasCommonException e) {
            throw e;
        } catch (IOException e) {
            throw failure(e, System.currentTimeMillis() - start);
        } catch (RuntimeException e) {
            throw failure(abortFailure(e), System.currentTimeMillis() - start);
        } finally {
            setConnection(null);
            if (connection != null) {
                connection.disconnect();
            }
            notifier.onRequestExecuted(this, null, mTimeout);
        }
    }

    private HttpURLConnection open() throws IOException {
        final URL url = new URL(buildUrl(mAuth, mBody == null ? null : mCommand) + mExtraQuery);
        Proxy proxy = Proxy.NO_PROXY;
        if ("T".equals(mAuth.getProperty("UseProxy"))) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mAuth.getProperty("ProxyHostUrl"),
                    Integer.parseInt(mAuth.getProperty("ProxyHostPort"))));
        }
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        if (connection instanceof HttpsURLConnection && "T".equals(mAuth.getProperty("UseTrustSSL"))) {
            trustAll((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(mTimeout);
        connection.setDoOutput(mBody != null);
        if (mBody != null) {
            connection.setFixedLengthStreamingMode(mBody.length);
        }
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(mBody == null ? "OPTIONS" : "POST");
        connection.setRequestProperty("Content-Type", mContentType);
        final String credentials = mAuth.getProperty("User", "") + ":" + mAuth.getProperty("Password", "");
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        setHeader(connection, "MS-ASProtocolVersion", mAuth.getProperty("MS-ASProtocolVersion"));
        setHeader(connection, "X-MS-PolicyKey", mAuth.getProperty("X-MS-PolicyKey"));
        setHeader(connection, "User-Agent", mAuth.getProperty("UserAgent", mAuth.getProperty("NxUserAgent")));
        return connection;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void setHeader(HttpURLConnection connection, String name, String value) {
        if (!isEmpty(value)) {
            connection.setRequestProperty(name, value);
        }
    }

    /** The host auth asked to trust every server certificate (EWS requests too). */
    public static void trustAll(HttpsURLConnection connection) throws IOException {
        final TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((hostname, session) -> true);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private EasCommonException failure(IOException e, long elapsed) {
        final String message = mCommand + " failed: " + e;
        if (e instanceof SocketTimeoutException || (isAborted() && elapsed >= mTimeout)) {
            return new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, message,
                    new NxNoResponseTimeoutException(elapsed));
        }
        final int status = GeneralErrors.ofConnectionFailure(e, EasCommonException.STATUS_GENERAL_FAILURE);
        return new EasCommonException(status, message, e);
    }
}

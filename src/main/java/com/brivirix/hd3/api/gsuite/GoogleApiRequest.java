package com.brivirix.hd3.api.gsuite;

import android.text.TextUtils;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.status.EmailServiceStatus.GeneralErrors;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * One call of a Google REST API (Gmail, People, ...): {@code METHOD <server><path>} with a JSON body and
 * {@code Authorization: Bearer <access token>}. The server is the receive host auth's address, port and SSL
 * flag, as EasRequest takes them, or Google's own host of the API when the address is empty; the access
 * token is the host auth's extra1 (OAuth), taken as stored. Abortable from another thread (watchdog, stop)
 * through {@link #abort()}, which closes its connection.
 */
public class GoogleApiRequest extends NxCommonRequest {
    public static final String GMAIL_HOST = "gmail.googleapis.com";
    public static final String PEOPLE_HOST = "people.googleapis.com";
    public static final String TASKS_HOST = "tasks.googleapis.com";
    public static final String CALENDAR_HOST = "www.googleapis.com";
    /** The Gmail API's root for the signed-in user. */
    public static final String GMAIL_USER = "/gmail/v1/users/me";
    /** Time the server may take to answer; the watchdog allows a little more. */
    private static final int COMMAND_TIMEOUT = 60 * 1000;
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    /** The sync jobs' network failure, for a connection failure with no code of its own. */
    public static final int NETWORK_FAILURE = 131093;
    /** A response that is not the JSON the API answers with. */
    private static final int GENERAL_FAILURE = 65632;

    private final HostAuthEntity mHostAuth;
    private final String mGoogleHost;
    private final String mMethod;
    private final String mPath;
    private final JSONObject mBody;

    /**
     * @param googleHost the API's host at Google, used when the host auth names no server
     * @param path       path and query, e.g. {@code /gmail/v1/users/me/labels}
     * @param body       JSON body, null for none
     */
    public GoogleApiRequest(HostAuthEntity hostAuth, String googleHost, String method, String path, JSONObject body) {
        mHostAuth = hostAuth;
        mGoogleHost = googleHost;
        mMethod = method;
        mPath = path;
        mBody = body;
    }

    /** A JSON object of the given name, value pairs. */
    public static JSONObject json(Object... pairs) {
        final JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /** A query parameter value, URL-encoded. */
    public static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String buildUrl() {
        final String address = mHostAuth == null ? null : mHostAuth.getAddress();
        if (TextUtils.isEmpty(address)) {
            return "https://" + mGoogleHost + mPath;
        }
        final int port = mHostAuth.getPort();
        return (mHostAuth.shouldUseSsl() ? "https" : "http") + "://" + address + (port > 0 ? ":" + port : "") + mPath;
    }

    /**
     * Sends the request and reads the whole JSON answer (an empty object for an empty body). The notifier is
     * told before the request goes out, when it was answered, and after it failed or was answered.
     *
     * @throws JobCommonException with the HTTP status (401, 404, 500, ...), or with a connection failure
     */
    public JSONObject execute(CommandNotifier notifier) throws JobCommonException {
        notifier.onRequestPrepared(this, COMMAND_TIMEOUT);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            setConnection(connection);
            if (isAborted()) {
                throw new IOException("request aborted");
            }
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(COMMAND_TIMEOUT);
            connection.setUseCaches(false);
            if ("PATCH".equals(mMethod)) {
                // HttpURLConnection has no PATCH: Google takes it as an override of POST
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                connection.setRequestMethod(mMethod);
            }
            final String token = mHostAuth == null || mHostAuth.getExtra1() == null ? "" : mHostAuth.getExtra1().toInsecureString();
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            if (mBody != null) {
                final byte[] bytes = mBody.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            final int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new JobCommonException(code, mMethod + " " + mPath + " failed: HTTP " + code);
            }
            final byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            final JSONObject json = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            notifier.onResponsePrepared(this, new NxCommonResponse(code, connection.getHeaderFields(), body));
            return json;
        } catch (JSONException e) {
            throw new JobCommonException(GENERAL_FAILURE, mMethod + " " + mPath + ": malformed JSON response");
        } catch (IOException e) {
            throw new JobCommonException(GeneralErrors.ofConnectionFailure(e, NETWORK_FAILURE), e);
        } catch (RuntimeException e) {
            throw new JobCommonException(NETWORK_FAILURE, abortFailure(e));
        } finally {
            setConnection(null);
            if (connection != null) {
                connection.disconnect();
            }
            notifier.onRequestExecuted(this, null, COMMAND_TIMEOUT);
        }
    }
}

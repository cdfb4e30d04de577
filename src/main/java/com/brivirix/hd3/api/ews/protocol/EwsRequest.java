package com.brivirix.hd3.api.ews.protocol;

import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * One EWS operation: a SOAP envelope POSTed as text/xml to the account's EWS URL, with Basic auth or the
 * OAuth bearer token, built from the {@code NxEWS*} connection properties (EWSMailboxSyncHandler.getAuth,
 * or {@link #auth} for ops that get none). Reported to the notifier so the watchdog can abort it through
 * {@link #abort()}. The answer is parsed with the DOM parser Android has; {@link #execute} gives its
 * response messages (one per item or folder asked for), each with its ResponseClass and ResponseCode.
 */
public class EwsRequest extends NxCommonRequest {
    public static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    public static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    public static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    /** Time the server may take to answer; the watchdog allows a little more. */
    public static final int COMMAND_TIMEOUT = 60 * 1000;
    /** EWSJobSyncFolderItems status of a request that reached no server. */
    public static final int STATUS_NETWORK = 131093;
    public static final int STATUS_GENERAL_FAILURE = 65632;
    private static final int CONNECT_TIMEOUT = 20 * 1000;
    /** Read timeout of a streamed answer: how soon an aborted stream ends (see {@link #read}). */
    private static final int STREAM_WAIT = 3 * 1000;

    private final String mOperation;
    private final Properties mAuth;
    private final String mBody;

    /**
     * @param body the operation element, with the prefixes m: (messages) and t: (types)
     */
    public EwsRequest(String operation, Properties auth, String body) {
        mOperation = operation;
        mAuth = auth;
        mBody = body;
    }

    /** The connection properties of an account whose op got none, named as EWSMailboxSyncHandler.getAuth names them. */
    public static Properties auth(AccountEntity account, HostAuthEntity hostAuth) {
        return auth(account.getEwsUrl(), account.getEwsUseTrustAll(), hostAuth);
    }

    /** The connection properties of a host auth and an EWS URL (of an account not set up yet). */
    public static Properties auth(String ewsUrl, boolean trustAll, HostAuthEntity hostAuth) {
        final Properties auth = new Properties();
        auth.setProperty("NxEWSUrl", ewsUrl == null ? "" : ewsUrl);
        auth.setProperty("NxTrustAll", trustAll ? "true" : "false");
        auth.setProperty("NxEWSLoginId", hostAuth.getLoginId() == null ? "" : hostAuth.getLoginId());
        auth.setProperty("NxEWSPassword", hostAuth.getPassword() == null ? "" : hostAuth.getPassword().toInsecureString());
        auth.setProperty("NxEWSAuthScheme", TextUtils.isEmpty(hostAuth.getType()) ? "" : hostAuth.getType());
        auth.setProperty("NxEWSAuthExtra1", hostAuth.getExtra1() == null ? "" : hostAuth.getExtra1().toInsecureString());
        return auth;
    }

    /** A notifier for ops run without a sync handler: the watchdog alarm is armed for each request. */
    public static CommandNotifier notifier(CommandAlarm alarm) {
        return new CommandNotifier() {
            @Override
            public void onRequestPrepared(NxCommonRequest request, int timeout) {
                if (timeout != -1) {
                    alarm.setAlarm(System.currentTimeMillis(), request, timeout + 30 * 1000L);
                }
            }

            @Override
            public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {
                alarm.clearAlarm(request);
            }

            @Override
            public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
            }
        };
    }

    /**
     * Posts the operation and gives the response messages of its answer (the elements with a ResponseClass).
     *
     * @throws JobCommonException with the HTTP status (401, 500, ...), {@link #STATUS_NETWORK} when no
     *                            server answered, {@link #STATUS_GENERAL_FAILURE} for a SOAP fault or malformed answer
     */
    public List<Element> execute(CommandNotifier notifier) throws JobCommonException {
        final List<Element> messages = new ArrayList<>();
        post(envelope(), notifier, false, document -> messages.addAll(messages(document)));
        return messages;
    }

    /** Posts the body as it is (plain old XML, as autodiscover takes it) and gives the answer's document. */
    public Document executePox(CommandNotifier notifier) throws JobCommonException {
        final Document[] answer = new Document[1];
        post(mBody.getBytes(StandardCharsets.UTF_8), notifier, false, document -> answer[0] = document);
        return answer[0];
    }

    /**
     * Posts the operation and hands on the response messages of each envelope of a streamed answer
     * (GetStreamingEvents) as it arrives, until the server ends the answer or the request is aborted.
     */
    public void executeStreaming(CommandNotifier notifier, Consumer<List<Element>> listener) throws JobCommonException {
        post(envelope(), notifier, true, document -> listener.accept(messages(document)));
    }

    private byte[] envelope() {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"" + SOAP + "\" xmlns:t=\"" + TYPES + "\" xmlns:m=\"" + MESSAGES + "\">"
                + "<soap:Header><t:RequestServerVersion Version=\"Exchange2013\"/></soap:Header>"
                + "<soap:Body>" + mBody + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static List<Element> messages(Document document) {
        final List<Element> messages = new ArrayList<>();
        final NodeList all = document.getElementsByTagNameNS(MESSAGES, "*");
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).hasAttribute("ResponseClass")) {
                messages.add((Element) all.item(i));
            }
        }
        return messages;
    }

    /** Posts the request and hands each document of the answer (one, or one per envelope of a stream) to the reader. */
    private void post(byte[] request, CommandNotifier notifier, boolean streaming, Consumer<Document> reader) throws JobCommonException {
        notifier.onRequestPrepared(this, streaming ? -1 : COMMAND_TIMEOUT);
        HttpURLConnection connection = null;
        byte[] fault = null;
        int code = 0;
        try {
            connection = open();
            setConnection(connection);
            if (isAborted()) {
                throw new IOException("request aborted");
            }
            connection.setReadTimeout(streaming ? STREAM_WAIT : COMMAND_TIMEOUT);
            connection.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request);
            }
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                try (InputStream in = connection.getInputStream()) {
                    if (streaming) {
                        readStream(in, reader);
                    } else {
                        final Document document = parse(in.readAllBytes());
                        if (document == null) {
                            throw new JobCommonException(STATUS_GENERAL_FAILURE, mOperation + ": malformed answer");
                        }
                        notifier.onResponsePrepared(this, new NxCommonResponse(code, null, null));
                        reader.accept(document);
                    }
                }
            } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                // a SOAP fault comes with status 500 and its envelope
                try (InputStream in = connection.getErrorStream()) {
                    fault = in == null ? new byte[0] : in.readAllBytes();
                }
            }
        } catch (IOException e) {
            throw new JobCommonException(STATUS_NETWORK, new IOException(mOperation + " failed: " + e, e));
        } catch (RuntimeException e) {
            throw new JobCommonException(STATUS_NETWORK, abortFailure(e));
        } finally {
            setConnection(null);
            if (connection != null) {
                connection.disconnect();
            }
            notifier.onRequestExecuted(this, null, COMMAND_TIMEOUT);
        }
        if (code != HttpURLConnection.HTTP_OK) {
            final Document document = fault == null ? null : parse(fault);
            throw new JobCommonException(fault != null ? STATUS_GENERAL_FAILURE : code, mOperation + " failed: HTTP " + code
                    + (document == null ? "" : " " + text(document.getDocumentElement(), "faultstring")));
        }
    }

    /** Reads a stream of SOAP envelopes, handing each to the reader as soon as it is complete. */
    private void readStream(InputStream in, Consumer<Document> reader) throws IOException {
        final Pattern end = Pattern.compile("</(\\w+:)?Envelope>");
        final byte[] chunk = new byte[4096];
        String pending = "";
        for (int n = read(in, chunk); n > 0; n = read(in, chunk)) {
            pending += new String(chunk, 0, n, StandardCharsets.UTF_8);
            final Matcher m = end.matcher(pending);
            int done = 0;
            while (m.find()) {
                final Document document = parse(pending.substring(done, m.end()).trim().getBytes(StandardCharsets.UTF_8));
                if (document != null) {
                    reader.accept(document);
                }
                done = m.end();
            }
            pending = pending.substring(done);
        }
    }

    /**
     * The next bytes of a streamed answer. A read blocked on the socket can't be broken off from another thread
     * (the JDK's connection closes its stream only after the read), so it waits {@link #STREAM_WAIT} at a time:
     * an aborted request ends at the next wait, a stream silent for twice the command timeout fails as before.
     */
    private int read(InputStream in, byte[] chunk) throws IOException {
        for (int waits = 1; ; waits++) {
            try {
                return in.read(chunk);
            } catch (SocketTimeoutException e) {
                if (isAborted() || waits * STREAM_WAIT >= 2 * COMMAND_TIMEOUT) {
                    throw e;
                }
            }
        }
    }

    private HttpURLConnection open() throws IOException {
        Proxy proxy = Proxy.NO_PROXY;
        if (!TextUtils.isEmpty(mAuth.getProperty("NxEWSProxyHostUrl"))) {
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mAuth.getProperty("NxEWSProxyHostUrl"),
                    Integer.parseInt(mAuth.getProperty("NxEWSProxyHostPort"))));
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(mAuth.getProperty("NxEWSUrl", "")).openConnection(proxy);
        if (connection instanceof HttpsURLConnection && "true".equals(mAuth.getProperty("NxTrustAll"))) {
            EasRequest.trustAll((HttpsURLConnection) connection);
        }
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        if ("OAuth".equalsIgnoreCase(mAuth.getProperty("NxEWSAuthScheme"))) {
            connection.setRequestProperty("Authorization", "Bearer " + mAuth.getProperty("NxEWSAuthExtra1", ""));
        } else {
            final String credentials = mAuth.getProperty("NxEWSLoginId", "") + ":" + mAuth.getProperty("NxEWSPassword", "");
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        if (!TextUtils.isEmpty(mAuth.getProperty("NxUserAgent"))) {
            connection.setRequestProperty("User-Agent", mAuth.getProperty("NxUserAgent"));
        }
        return connection;
    }

    // ---- XML helpers, shared with the EWS server stand-in ----

    /** A namespace-aware DOM of the bytes; null when they are not XML. */
    public static Document parse(byte[] xml) {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            return null;
        }
    }

    /** The child elements of {@code parent} with that local name ("*" = all), in document order. */
    public static List<Element> children(Node parent, String localName) {
        final List<Element> list = new ArrayList<>();
        if (parent != null) {
            for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && ("*".equals(localName) || localName.equals(n.getLocalName()))) {
                    list.add((Element) n);
                }
            }
        }
        return list;
    }

    /** The first child element with that local name, or null. */
    public static Element child(Node parent, String localName) {
        final List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The text of the first descendant with that local name, or null. */
    public static String text(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        final NodeList list = parent.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** The attribute of the first descendant with that local name, or null. */
    public static String attribute(Element parent, String localName, String attribute) {
        final NodeList list = parent == null ? null : parent.getElementsByTagNameNS("*", localName);
        return list == null || list.getLength() == 0 ? null : ((Element) list.item(0)).getAttribute(attribute);
    }

    /** Text escaped for an XML element or attribute. */
    public static String escape(String value) {
        return value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The t:FolderId element of a folder's id. */
    public static String folderId(String id) {
        return "<t:FolderId Id=\"" + escape(id) + "\"/>";
    }

    /** The ResponseCode of a response message, "NoError" on success. */
    public static String responseCode(Element message) {
        final String code = text(message, "ResponseCode");
        return code == null ? ("Success".equals(message.getAttribute("ResponseClass")) ? "NoError" : "ErrorInternalServerError") : code.trim();
    }
}

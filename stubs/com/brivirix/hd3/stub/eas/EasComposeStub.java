// Part of the Exchange ActiveSync server stand-in (EasServerStub), for the tests and the example: the
// ComposeMail commands SendMail, SmartReply and SmartForward (WBXML from EAS 14.0, a MIME body with query
// parameters below it) and MeetingResponse, worked on the stand-in's folders and items.
package com.brivirix.hd3.stub.eas;

import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.utils.RFC2047;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EasComposeStub {
    private static final String CM = "ComposeMail", MR = "MeetingResponse";
    /** Calendar:ResponseType for each MeetingResponse UserResponse (1 accepted, 2 tentative, 3 declined). */
    private static final String[] RESPONSE_TYPES = {"0", "3", "2", "4"};
    /** Subject prefix of the answer mailed for each UserResponse. */
    private static final String[] ANSWERS = {"", "Accepted", "Tentative", "Declined"};

    private final EasServerStub mServer;

    EasComposeStub(EasServerStub server) {
        mServer = server;
    }

    /**
     * Sends a message: keeps it in Sent Items when asked (a Smart* one followed by its source item's body).
     * From 14.0 the request is WBXML, else {@code mime} with the query's SaveInSent, CollectionId and ItemId.
     *
     * @return null when sent (an empty answer), else the ComposeMail status
     */
    TopLevelElement compose(String command, TopLevelElement request, byte[] mime, Map<String, String> query) {
        String text = mime == null ? null : new String(mime, StandardCharsets.UTF_8);
        boolean save = "T".equals(query.get("SaveInSent"));
        String folderId = query.get("CollectionId");
        String itemId = query.get("ItemId");
        if (request != null) {
            text = request.childValue(CM, "Mime");
            save = request.child(CM, "SaveInSentItems") != null;
            Element source = request.child(CM, "Source");
            folderId = source instanceof ContainerElement ? ((ContainerElement) source).childValue(CM, "FolderId") : null;
            itemId = source instanceof ContainerElement ? ((ContainerElement) source).childValue(CM, "ItemId") : null;
        }
        EasServerStub.Item original = "SendMail".equals(command) ? null : find(folderId, itemId);
        if (text == null || !"SendMail".equals(command) && original == null) {
            if (request == null) {
                throw new IllegalArgumentException("no source item " + itemId); // answered with HTTP 500
            }
            TopLevelElement response = Element.createTopLevel(CM, command);
            response.addString(CM, "Status", text == null ? "103" : "150"); // invalid request / item not found
            return response;
        }
        String sent = folderOfType(5);
        if (save && sent != null) {
            Map<String, String> message = parse(text);
            String body = message.get("body") + (original == null || original.body() == null ? "" : "\r\n" + original.body());
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            mServer.addItem(sent, EasServerStub.content().put("Email:Subject", message.get("subject"))
                    .put("Email:From", message.get("from")).put("Email:To", message.get("to"))
                    .put("Email:DateReceived", date.format(new Date())).put("Email:Read", "1")
                    .body(message.get("content-type").startsWith("text/html") ? 2 : 1, body));
        }
        return null;
    }

    /**
     * Answers meeting requests: sets the event's Calendar:ResponseType and removes the request mail, the
     * mail whose Email:MeetingRequest/GlobalObjId is the event's Calendar:UID. A request names the request
     * mail or the calendar item itself. With SendResponse the answer (its comment and proposed time) is mailed
     * to the organizer and kept in Sent Items.
     */
    TopLevelElement meetingResponse(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(MR, "MeetingResponse");
        for (Element e : request.children()) {
            ContainerElement in = (ContainerElement) e;
            String requestId = in.childValue(MR, "RequestId");
            String answer = in.childValue(MR, "UserResponse");
            EasServerStub.Item item = find(in.childValue(MR, "CollectionId"), requestId);
            String uid = item == null ? null : item.value("Calendar:UID") != null ? item.value("Calendar:UID") : meetingUid(item);
            String[] event = null;
            String[] mail = null;
            for (EasServerStub.Folder folder : mServer.folders()) {
                for (EasServerStub.Item i : mServer.items(folder.serverId)) {
                    if (uid != null && uid.equals(i.value("Calendar:UID"))) {
                        event = new String[]{folder.serverId, i.serverId()};
                    } else if (uid != null && uid.equals(meetingUid(i))) {
                        mail = new String[]{folder.serverId, i.serverId()};
                    }
                }
            }
            ContainerElement result = response.addChild(new ContainerElement(MR, "Result"));
            result.addString(MR, "RequestId", requestId);
            if (event == null || answer == null || !answer.matches("[123]")) {
                result.addString(MR, "Status", "2"); // invalid meeting request
                continue;
            }
            mServer.changeItem(event[0], event[1], EasServerStub.content()
                    .put("Calendar:ResponseType", RESPONSE_TYPES[Integer.parseInt(answer)]));
            if (mail != null) {
                mServer.deleteItem(mail[0], mail[1]);
            }
            Element send = in.child(MR, "SendResponse");
            String sent = folderOfType(5);
            if (send != null && sent != null) { // (16.x) the answer is mailed to the organizer
                ContainerElement reply = send instanceof ContainerElement ? (ContainerElement) send : new ContainerElement(MR, "SendResponse");
                ContainerElement meeting = new ContainerElement("Email", "MeetingRequest");
                for (String tag : new String[]{"ProposedStartTime", "ProposedEndTime"}) {
                    meeting.addString(MR, tag, reply.childValue(MR, tag));
                }
                Element body = reply.child("AirSyncBase", "Body");
                EasServerStub.Item answered = find(event[0], event[1]);
                mServer.addItem(sent, EasServerStub.content().put("Email:To", answered.value("Calendar:OrganizerEmail"))
                        .put("Email:Subject", ANSWERS[Integer.parseInt(answer)] + ": " + answered.value("Calendar:Subject"))
                        .put("Email:Read", "1").element(meeting)
                        .body(body instanceof ContainerElement ? ((ContainerElement) body).childValue("AirSyncBase", "Data") : ""));
            }
            result.addString(MR, "Status", "1");
            if (!"3".equals(answer)) {
                result.addString(MR, "CalendarId", event[1]);
            }
        }
        return response;
    }

    private EasServerStub.Item find(String folderId, String itemId) {
        for (EasServerStub.Folder folder : mServer.folders()) {
            if (folder.serverId.equals(folderId)) {
                for (EasServerStub.Item item : mServer.items(folderId)) {
                    if (item.serverId().equals(itemId)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    private String folderOfType(int type) {
        for (EasServerStub.Folder folder : mServer.folders()) {
            if (folder.type == type) {
                return folder.serverId;
            }
        }
        return null;
    }

    private static String meetingUid(EasServerStub.Item mail) {
        Element request = mail.fields().get("Email:MeetingRequest");
        return request instanceof ContainerElement ? ((ContainerElement) request).childValue("Email", "GlobalObjId") : null;
    }

    /** Lower-case header names to values, plus "body": the decoded text of the (first) text part. */
    private static Map<String, String> parse(String part) {
        Map<String, String> headers = new HashMap<>();
        int end = part.indexOf("\r\n\r\n");
        String body = end < 0 ? "" : part.substring(end + 4);
        for (String line : (end < 0 ? part : part.substring(0, end)).replaceAll("\r\n[ \t]", " ").split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), RFC2047.decodeText(line.substring(colon + 1).trim()));
            }
        }
        headers.putIfAbsent("content-type", "text/plain");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.get("content-type"));
        if (headers.get("content-type").startsWith("multipart/") && boundary.find()) {
            Map<String, String> first = parse(body.split(Pattern.quote("--" + boundary.group(1)))[1].replaceFirst("^\r\n", ""));
            headers.put("content-type", first.get("content-type"));
            headers.put("body", first.get("body"));
            return headers;
        }
        if ("base64".equalsIgnoreCase(headers.get("content-transfer-encoding"))) {
            body = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        }
        headers.put("body", body);
        return headers;
    }
}

// A small stand-in for Google's REST APIs (hosts that can't be had here), for the tests and the example:
// the Gmail API (profile, labels, messages list/get/insert/modify/trash/delete/send, history, drafts,
// settings.sendAs), the Calendar API (calendar list; events: list with sync tokens, get, insert, patch,
// delete), the Tasks API (task lists; tasks: list by updatedMin, insert, patch, delete) and the People API
// (connections with sync tokens, contact groups, create/update/delete contact, directory search), answering
// JSON from state held in memory (labels, messages with their MIME parts and a history log of their changes,
// calendars, events, task lists, tasks, contacts, contact groups), checking the Bearer token, on loopback.
package com.brivirix.hd3.stub.google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoogleApiStub {
    private static final String GMAIL = "/gmail/v1/users/me";
    private static final String[] SYSTEM_LABELS = {"INBOX", "SENT", "DRAFT", "TRASH", "SPAM", "UNREAD", "STARRED", "IMPORTANT"};

    /** A stored mail. */
    public static class Message {
        public final String id;
        public final Set<String> labelIds = new LinkedHashSet<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public String mimeType = "text/plain";
        public String body = "";
        public long internalDate;
        public long historyId;
        /** The MIME parts of an inserted message (null for one added as text). */
        Part payload;

        Message(String id) {
            this.id = id;
        }

        Message copy() {
            final Message copy = new Message(id);
            copy.labelIds.addAll(labelIds);
            copy.headers.putAll(headers);
            copy.mimeType = mimeType;
            copy.body = body;
            copy.internalDate = internalDate;
            copy.historyId = historyId;
            copy.payload = payload;
            return copy;
        }
    }

    /** A MIME part: its headers, type, file name and decoded content, or the parts of a multipart. */
    private static class Part {
        final Map<String, String> headers = new LinkedHashMap<>();
        final List<Part> parts = new ArrayList<>();
        String mimeType;
        String filename = "";
        byte[] data = new byte[0];
        /** Set on an attachment (a part with a file name): the API gives this id instead of its data. */
        String attachmentId;
    }

    /** One entry of the history log: what happened to which message, and its labels afterwards. */
    private static class Record {
        final long id;
        final String kind;
        final String messageId;
        final List<String> labelIds;
        final Set<String> labelsAfter;

        Record(long id, String kind, String messageId, Collection<String> labelIds, Collection<String> labelsAfter) {
            this.id = id;
            this.kind = kind;
            this.messageId = messageId;
            this.labelIds = new ArrayList<>(labelIds);
            this.labelsAfter = new LinkedHashSet<>(labelsAfter);
        }
    }

    /** An answer other than 200. */
    private static class Status extends RuntimeException {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A task, event or contact: its JSON resource, the change count when it last changed, deleted or not. */
    private static class Item {
        final JSONObject json;
        long seq;
        boolean deleted;

        Item(JSONObject json) {
            this.json = json;
        }
    }

    private final String mEmail;
    private String mToken;
    /** Changes of tasks, events and contacts so far; also their server time in seconds after a fixed start. */
    private long mSeq;
    /** Calendar sync tokens below this are too old (410). */
    private long mOldestEventToken;
    /** Collection ("tasks/<list>", ...) → item id → item. */
    private final Map<String, Map<String, Item>> mCollections = new HashMap<>();
    private HttpServer mServer;
    private int mCounter;
    private long mHistoryId = 1000;
    private long mOldestHistoryId = 1000;
    private final Map<String, String[]> mLabels = new LinkedHashMap<>();
    /** Calendar id → summary. */
    private final Map<String, String> mCalendars = new LinkedHashMap<>();
    /** Task list id → title. */
    private final Map<String, String> mTaskLists = new LinkedHashMap<>();
    /** Contact group resource name → name, group type. */
    private final Map<String, String[]> mContactGroups = new LinkedHashMap<>();
    private final Map<String, Message> mMessages = new LinkedHashMap<>();
    private final List<Record> mHistory = new ArrayList<>();
    /** Draft id → id of the draft's message. */
    private final Map<String, String> mDrafts = new LinkedHashMap<>();
    private final JSONArray mSendAs = new JSONArray();
    private final JSONArray mDirectory = new JSONArray();

    public GoogleApiStub(String email, String token) {
        mEmail = email;
        mToken = token;
        for (String id : SYSTEM_LABELS) {
            mLabels.put(id, new String[]{id, "system"});
        }
        mCalendars.put("primary", email);
        mTaskLists.put("@default", "My Tasks");
        mContactGroups.put("contactGroups/myContacts", new String[]{"myContacts", "SYSTEM_CONTACT_GROUP"});
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    // ---- filling and reading the state ----

    /** The access token the server takes from now on (the client's stored one expires). */
    public synchronized void setToken(String token) {
        mToken = token;
    }

    public synchronized void addLabel(String id, String name) {
        mLabels.put(id, new String[]{name, "user"});
    }

    /** Adds a received mail under the given labels; returns its id. */
    public synchronized String addMessage(String from, String subject, String body, String... labelIds) {
        final Message message = new Message(newId());
        message.headers.put("From", from);
        message.headers.put("To", mEmail);
        message.headers.put("Subject", subject);
        message.body = body;
        message.internalDate = 1714557600000L + mCounter * 60000L;
        message.labelIds.addAll(List.of(labelIds));
        return store(message);
    }

    /** Adds a received mail given as raw MIME under the given labels, as messages.insert stores it; returns its id. */
    public synchronized String addRawMessage(String mime, String... labelIds) throws JSONException {
        return store(parse(newId(), List.of(labelIds),
                json("raw", Base64.getUrlEncoder().encodeToString(mime.getBytes(StandardCharsets.UTF_8)))));
    }

    /** Adds and removes labels of a message, as a change made on the server. */
    public synchronized void modify(String id, Collection<String> add, Collection<String> remove) {
        final Message message = message(id);
        final List<String> added = new ArrayList<>(add);
        added.removeAll(message.labelIds);
        final List<String> removed = new ArrayList<>(remove);
        removed.retainAll(message.labelIds);
        message.labelIds.addAll(added);
        message.labelIds.removeAll(removed);
        if (!added.isEmpty()) {
            log("labelsAdded", message, added);
        }
        if (!removed.isEmpty()) {
            log("labelsRemoved", message, removed);
        }
    }

    /** Deletes a message for good. */
    public synchronized void delete(String id) {
        log("messagesDeleted", mMessages.remove(id), List.of());
    }

    /** A copy of the message, null when there is none. */
    public synchronized Message get(String id) {
        final Message message = mMessages.get(id);
        return message == null ? null : message.copy();
    }

    /** Copies of the messages under a label, in the order they were stored. */
    public synchronized List<Message> messages(String labelId) {
        final List<Message> list = new ArrayList<>();
        for (Message message : mMessages.values()) {
            if (message.labelIds.contains(labelId)) {
                list.add(message.copy());
            }
        }
        return list;
    }

    /** Forgets the history so far: a history request from an older id gets 404. */
    public synchronized void expireHistory() {
        mOldestHistoryId = mHistoryId + 1;
    }

    public synchronized void addSendAs(String email, boolean primary, String signature) {
        mSendAs.put(json("sendAsEmail", email, "isPrimary", primary, "signature", signature));
    }

    public synchronized void addDirectoryPerson(String name, String email) {
        mDirectory.put(json("names", new JSONArray().put(json("displayName", name)),
                "emailAddresses", new JSONArray().put(json("value", email))));
    }

    public synchronized void addTaskList(String id, String title) {
        mTaskLists.put(id, title);
    }

    /** Adds a task to a task list; returns its id. */
    public synchronized String addTask(String taskListId, String title) {
        return save("tasks/" + taskListId, null, json("title", title, "status", "needsAction")).optString("id");
    }

    /** A copy of a task (with "deleted" when deleted), null when there is none. */
    public synchronized JSONObject task(String taskListId, String id) {
        final Item item = collection("tasks/" + taskListId).get(id);
        return item == null ? null : copy(item.json);
    }

    public synchronized void addCalendar(String id, String summary) {
        mCalendars.put(id, summary);
    }

    /** Adds an event of another organizer, with the user among its attendees (not yet answered); returns its id. */
    public synchronized String addEvent(String calendarId, String summary, String start, String end, String organizer) {
        return save("events/" + calendarId, null, json("summary", summary, "start", json("dateTime", start, "timeZone", "Europe/Paris"),
                "end", json("dateTime", end, "timeZone", "Europe/Paris"), "organizer", json("email", organizer),
                "attendees", new JSONArray().put(json("email", organizer, "responseStatus", "accepted", "organizer", true))
                        .put(json("email", mEmail, "responseStatus", "needsAction")))).optString("id");
    }

    /** A copy of an event, null when there is none. */
    public synchronized JSONObject event(String calendarId, String id) {
        final Item item = collection("events/" + calendarId).get(id);
        return item == null ? null : copy(item.json);
    }

    /** Makes every calendar sync token issued so far too old. */
    public synchronized void expireEventTokens() {
        mOldestEventToken = mSeq + 1;
    }

    /** Adds a contact; returns its resource name. */
    public synchronized String addContact(String givenName, String familyName, String email) {
        return save("people", null, json("names", new JSONArray().put(json("givenName", givenName, "familyName", familyName,
                "displayName", givenName + " " + familyName)), "emailAddresses", new JSONArray().put(json("value", email)),
                "memberships", new JSONArray().put(json("contactGroupMembership",
                        json("contactGroupResourceName", "contactGroups/myContacts"))))).optString("resourceName");
    }

    /** A copy of a contact (with "deleted" when deleted), null when there is none. */
    public synchronized JSONObject contact(String resourceName) {
        final Item item = collection("people").get(resourceName.substring("people/".length()));
        return item == null ? null : copy(item.json);
    }

    // ---- state changes ----

    private Map<String, Item> collection(String name) {
        return mCollections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Creates the item (id null) or merges the fields into it; gives it a new etag and update time. */
    private JSONObject save(String collection, String id, JSONObject fields) {
        Item item = id == null ? null : collection(collection).get(id);
        if (id != null && (item == null || item.deleted)) {
            throw new Status(404, "Not Found");
        }
        if (item == null) {
            id = (collection.equals("people") ? "c" : collection.substring(0, 1)) + (++mCounter);
            item = new Item(collection.equals("people") ? json("resourceName", "people/" + id) : json("id", id));
            collection(collection).put(id, item);
        }
        for (java.util.Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            put(item.json, key, fields.opt(key));
        }
        if (collection.startsWith("events/")) {
            markSelf(item.json);
        }
        touch(item);
        return copy(item.json);
    }

    /** An event as the user sees it: confirmed, with "self" on the user's own organizer and attendee entries. */
    private void markSelf(JSONObject event) {
        put(event, "status", "confirmed");
        put(event, "iCalUID", event.optString("id") + "@google.com");
        if (!event.has("organizer")) {
            put(event, "organizer", json("email", mEmail));
        }
        final JSONArray attendees = event.optJSONArray("attendees");
        for (int i = -1; i < (attendees == null ? 0 : attendees.length()); i++) {
            final JSONObject person = i < 0 ? event.optJSONObject("organizer") : attendees.optJSONObject(i);
            put(person, "self", mEmail.equalsIgnoreCase(person.optString("email")));
        }
    }

    private void delete(String collection, String id) {
        final Item item = collection(collection).get(id);
        if (item == null || item.deleted) {
            throw new Status(404, "Not Found");
        }
        item.deleted = true;
        put(item.json, "deleted", true);
        touch(item);
    }

    private void touch(Item item) {
        item.seq = ++mSeq;
        put(item.json, "etag", "\"" + item.seq + "\"");
        put(item.json, "updated", Instant.ofEpochSecond(1714557600L + item.seq).toString());
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private String newId() {
        return Long.toHexString(0x18c0000L + ++mCounter);
    }

    private String store(Message message) {
        mMessages.put(message.id, message);
        log("messagesAdded", message, List.of());
        return message.id;
    }

    private void log(String kind, Message message, Collection<String> labelIds) {
        message.historyId = ++mHistoryId;
        mHistory.add(new Record(mHistoryId, kind, message.id, labelIds, message.labelIds));
    }

    private Message message(String id) {
        final Message message = mMessages.get(id);
        if (message == null) {
            throw new Status(404, "Requested entity was not found.");
        }
        return message;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String answer;
        try {
            final String query = exchange.getRequestURI().getRawQuery();
            final byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                if (!("Bearer " + mToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new Status(401, "Invalid Credentials");
                }
                final String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
                answer = route(override != null ? override : exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params(query),
                        body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8))).toString();
            }
        } catch (Status e) {
            code = e.code;
            answer = json("error", json("code", e.code, "message", e.getMessage())).toString();
        } catch (JSONException | RuntimeException e) {
            code = 400;
            answer = json("error", json("code", 400, "message", String.valueOf(e))).toString();
        }
        final byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String method, String path, Map<String, String> params, JSONObject body) throws JSONException {
        final String rest = path.startsWith(GMAIL + "/") ? path.substring(GMAIL.length() + 1) : path;
        final String[] parts = rest.split("/");
        String call = method + " " + rest;
        if (parts[0].matches("messages|drafts") && parts.length > 1 && !parts[1].equals("send")) {
            call = method + " " + parts[0] + "/*" + (parts.length > 2 ? "/" + parts[2] : "");
        } else if (rest.startsWith("/calendar/v3/calendars/") && parts.length >= 6) {
            // /calendar/v3/calendars/<calendar>/events[/<event>]
            call = method + " events" + (parts.length > 6 ? "/*" : "");
        } else if (rest.startsWith("/v1/people/c") && rest.contains(":")) {
            // /v1/people/<id>:updateContact, :deleteContact
            call = method + " people:" + rest.substring(rest.indexOf(':') + 1);
        } else if (rest.startsWith("/tasks/v1/lists/") && parts.length >= 6) {
            // /tasks/v1/lists/<list>/tasks[/<task>]
            call = method + " tasks" + (parts.length > 6 ? "/*" : "");
        }
        switch (call) {
            case "GET profile":
                return json("emailAddress", mEmail, "messagesTotal", mMessages.size(), "historyId", String.valueOf(mHistoryId));
            case "GET labels":
                final JSONArray labels = new JSONArray();
                for (Map.Entry<String, String[]> label : mLabels.entrySet()) {
                    labels.put(json("id", label.getKey(), "name", label.getValue()[0], "type", label.getValue()[1]));
                }
                return json("labels", labels);
            case "GET messages":
                return list(params);
            case "GET messages/*":
                return full(message(parts[1]));
            case "POST messages/*/modify":
                modify(parts[1], strings(body.optJSONArray("addLabelIds")), strings(body.optJSONArray("removeLabelIds")));
                return full(message(parts[1]));
            case "POST messages/*/trash":
                modify(parts[1], List.of("TRASH"), List.of("INBOX"));
                return full(message(parts[1]));
            case "POST messages/send":
                return full(message(store(parse(newId(), List.of("SENT"), body))));
            case "POST messages":
                return full(message(store(parse(newId(), strings(body.optJSONArray("labelIds")), body))));
            case "DELETE messages/*":
                message(parts[1]);
                delete(parts[1]);
                return new JSONObject();
            case "GET drafts":
                final JSONArray drafts = new JSONArray();
                for (Map.Entry<String, String> draft : mDrafts.entrySet()) {
                    drafts.put(json("id", draft.getKey(), "message", json("id", draft.getValue(), "threadId", draft.getValue())));
                }
                return json("drafts", drafts);
            case "POST drafts":
                return saveDraft("r" + newId(), body.getJSONObject("message"));
            case "PUT drafts/*":
            case "DELETE drafts/*":
                final String old = mDrafts.remove(parts[1]);
                if (old == null) {
                    throw new Status(404, "Requested entity was not found.");
                }
                delete(old);
                return method.equals("PUT") ? saveDraft(parts[1], body.getJSONObject("message")) : new JSONObject();
            case "GET history":
                return history(params);
            case "GET settings/sendAs":
                return json("sendAs", mSendAs);
            case "GET /calendar/v3/users/me/calendarList":
                return json("kind", "calendar#calendarList", "items", lists(mCalendars, "summary"));
            case "GET /tasks/v1/users/@me/lists":
                return json("kind", "tasks#taskLists", "items", lists(mTaskLists, "title"));
            case "GET events":
                return events(parts[4], params.get("syncToken"));
            case "GET events/*":
                final Item event = collection("events/" + parts[4]).get(parts[6]);
                if (event == null || event.deleted) {
                    throw new Status(404, "Not Found");
                }
                return copy(event.json);
            case "POST events":
                return save("events/" + parts[4], null, body);
            case "PATCH events/*":
                return save("events/" + parts[4], parts[6], body);
            case "DELETE events/*":
                delete("events/" + parts[4], parts[6]);
                return new JSONObject();
            case "GET tasks":
                return tasks(parts[4], params);
            case "POST tasks":
                return save("tasks/" + parts[4], null, body);
            case "PATCH tasks/*":
                return save("tasks/" + parts[4], parts[6], body);
            case "DELETE tasks/*":
                delete("tasks/" + parts[4], parts[6]);
                return new JSONObject();
            case "GET /v1/people/me/connections":
                return connections(params.get("syncToken"));
            case "GET /v1/contactGroups":
                final JSONArray groups = new JSONArray();
                for (Map.Entry<String, String[]> group : mContactGroups.entrySet()) {
                    groups.put(json("resourceName", group.getKey(), "name", group.getValue()[0], "groupType", group.getValue()[1]));
                }
                return json("contactGroups", groups, "totalItems", groups.length());
            case "POST /v1/people:createContact":
                return save("people", null, body);
            case "PATCH people:updateContact":
                return save("people", parts[3].substring(0, parts[3].indexOf(':')), body);
            case "DELETE people:deleteContact":
                delete("people", parts[3].substring(0, parts[3].indexOf(':')));
                return new JSONObject();
            case "GET /v1/people:searchDirectoryPeople":
                return directory(params.getOrDefault("query", "").toLowerCase(Locale.ROOT));
            default:
                throw new Status(404, "no such call: " + method + " " + path);
        }
    }

    /** Calendars or task lists as their list call answers them. */
    private static JSONArray lists(Map<String, String> names, String nameField) {
        final JSONArray items = new JSONArray();
        for (Map.Entry<String, String> entry : names.entrySet()) {
            items.put(json("id", entry.getKey(), nameField, entry.getValue()));
        }
        return items;
    }

    private JSONObject tasks(String taskListId, Map<String, String> params) {
        final String updatedMin = params.get("updatedMin");
        final boolean showDeleted = "true".equals(params.get("showDeleted"));
        final JSONArray items = new JSONArray();
        for (Item item : collection("tasks/" + taskListId).values()) {
            if ((updatedMin == null || !Instant.parse(item.json.optString("updated")).isBefore(Instant.parse(updatedMin))) && (showDeleted || !item.deleted)) {
                items.put(copy(item.json));
            }
        }
        return json("kind", "tasks#tasks", "items", items);
    }

    /** All events, or the changes since the sync token (deleted ones as cancelled); 410 for a token too old. */
    private JSONObject events(String calendarId, String syncToken) {
        final long since = syncToken == null ? -1 : Long.parseLong(syncToken);
        if (syncToken != null && (since < mOldestEventToken || since > mSeq)) {
            throw new Status(410, "Sync token is no longer valid, a full sync is required.");
        }
        final JSONArray events = new JSONArray();
        for (Item item : collection("events/" + calendarId).values()) {
            if (syncToken == null ? !item.deleted : item.seq > since) {
                events.put(item.deleted ? json("id", item.json.optString("id"), "status", "cancelled") : copy(item.json));
            }
        }
        return json("kind", "calendar#events", "items", events, "nextSyncToken", String.valueOf(mSeq));
    }

    /** All contacts, or the changes since the sync token (deleted ones as metadata.deleted). */
    private JSONObject connections(String syncToken) {
        final long since = syncToken == null ? -1 : Long.parseLong(syncToken);
        if (since > mSeq) {
            throw new Status(400, "EXPIRED_SYNC_TOKEN");
        }
        final JSONArray people = new JSONArray();
        for (Item item : collection("people").values()) {
            if (syncToken == null ? !item.deleted : item.seq > since) {
                people.put(item.deleted ? json("resourceName", item.json.optString("resourceName"),
                        "metadata", json("deleted", true)) : copy(item.json));
            }
        }
        return json("connections", people, "nextSyncToken", String.valueOf(mSeq), "totalItems", people.length());
    }

    private JSONObject saveDraft(String draftId, JSONObject message) throws JSONException {
        final String id = store(parse(newId(), List.of("DRAFT"), message));
        mDrafts.put(draftId, id);
        return json("id", draftId, "message", json("id", id, "threadId", message.optString("threadId", id),
                "labelIds", new JSONArray(mMessages.get(id).labelIds)));
    }

    private JSONObject list(Map<String, String> params) {
        final String labelId = params.get("labelIds");
        final int max = Integer.parseInt(params.getOrDefault("maxResults", "100"));
        final int from = Integer.parseInt(params.getOrDefault("pageToken", "0"));
        final List<Message> found = new ArrayList<>();
        for (Message message : mMessages.values()) {
            if (labelId == null || message.labelIds.contains(labelId)) {
                found.add(0, message); // newest first
            }
        }
        final JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(found.size(), from + max); i++) {
            page.put(json("id", found.get(i).id, "threadId", found.get(i).id));
        }
        final JSONObject answer = json("messages", page, "resultSizeEstimate", found.size());
        return from + max < found.size() ? put(answer, "nextPageToken", String.valueOf(from + max)) : answer;
    }

    private JSONObject history(Map<String, String> params) {
        final long start = Long.parseLong(params.get("startHistoryId"));
        if (start < mOldestHistoryId) {
            throw new Status(404, "Requested entity was not found.");
        }
        final String labelId = params.get("labelId");
        final int max = Integer.parseInt(params.getOrDefault("maxResults", "100"));
        final JSONArray records = new JSONArray();
        boolean more = false;
        for (Record record : mHistory) {
            if (record.id <= start || (labelId != null && !record.labelsAfter.contains(labelId) && !record.labelIds.contains(labelId))) {
                continue;
            }
            if (records.length() == max) {
                more = true;
                break;
            }
            final JSONObject ref = json("id", record.messageId, "threadId", record.messageId,
                    "labelIds", new JSONArray(record.labelsAfter));
            records.put(json("id", String.valueOf(record.id), "messages", new JSONArray().put(ref),
                    record.kind, new JSONArray().put(json("message", ref, "labelIds", new JSONArray(record.labelIds)))));
        }
        final JSONObject answer = json("history", records, "historyId", String.valueOf(mHistoryId));
        return more ? put(answer, "nextPageToken", "more") : answer;
    }

    private JSONObject directory(String query) {
        final JSONArray people = new JSONArray();
        for (int i = 0; i < mDirectory.length(); i++) {
            if (mDirectory.optJSONObject(i).toString().toLowerCase(Locale.ROOT).contains(query)) {
                people.put(mDirectory.optJSONObject(i));
            }
        }
        return json("people", people);
    }

    /** The message in the API's "full" format. */
    private static JSONObject full(Message message) {
        final byte[] body = message.body.getBytes(StandardCharsets.UTF_8);
        final JSONObject payload = message.payload != null ? part(message.payload, "") : json("mimeType", message.mimeType,
                "body", json("size", body.length, "data", Base64.getUrlEncoder().encodeToString(body)));
        put(payload, "headers", headers(message.headers));
        return json("id", message.id, "threadId", message.id, "labelIds", new JSONArray(message.labelIds),
                "snippet", message.body.length() > 100 ? message.body.substring(0, 100) : message.body,
                "historyId", String.valueOf(message.historyId), "internalDate", String.valueOf(message.internalDate),
                "payload", payload);
    }

    /** A MIME part as the API's MessagePart: an attachment's body gives its id and size, not its data. */
    private static JSONObject part(Part part, String partId) {
        final JSONArray parts = new JSONArray();
        for (int i = 0; i < part.parts.size(); i++) {
            parts.put(part(part.parts.get(i), (partId.isEmpty() ? "" : partId + ".") + i));
        }
        return json("partId", partId, "mimeType", part.mimeType, "filename", part.filename, "headers", headers(part.headers),
                "body", part.attachmentId != null ? json("attachmentId", part.attachmentId, "size", part.data.length)
                        : json("size", part.data.length, "data", Base64.getUrlEncoder().encodeToString(part.data)),
                "parts", parts.length() == 0 ? null : parts);
    }

    private static JSONArray headers(Map<String, String> headers) {
        final JSONArray array = new JSONArray();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            array.put(json("name", header.getKey(), "value", header.getValue()));
        }
        return array;
    }

    /** A message of raw MIME: its headers, its parts, and the text of its first (or only) leaf part as its body. */
    private Message parse(String id, List<String> labelIds, JSONObject raw) throws JSONException {
        final String mime = new String(Base64.getUrlDecoder().decode(raw.getString("raw")), StandardCharsets.UTF_8);
        final Message message = new Message(id);
        message.internalDate = System.currentTimeMillis();
        message.labelIds.addAll(labelIds);
        message.headers.putAll(headers(mime));
        message.payload = part(mime);
        Part first = message.payload;
        while (!first.parts.isEmpty()) {
            first = first.parts.get(0);
        }
        message.mimeType = first.mimeType;
        message.body = new String(first.data, StandardCharsets.UTF_8);
        return message;
    }

    /** One MIME part (the whole message at first), its multipart's parts read in turn; an attachment gets an id. */
    private Part part(String mime) {
        final Part part = new Part();
        part.headers.putAll(headers(mime));
        final String type = part.headers.getOrDefault("Content-Type", "text/plain");
        part.mimeType = type.replaceAll(";.*", "").trim().toLowerCase(Locale.ROOT);
        final int blank = mime.indexOf("\r\n\r\n") >= 0 ? mime.indexOf("\r\n\r\n") + 4 : mime.indexOf("\n\n") + 2;
        final String content = mime.substring(blank);
        if (part.mimeType.startsWith("multipart/")) {
            // the line break before a boundary belongs to it; the first piece is the preamble, "--" ends the parts
            final String[] pieces = content.split("\r?\n?--" + Pattern.quote(param(type, "boundary")));
            for (int i = 1; i < pieces.length && !pieces[i].startsWith("--"); i++) {
                part.parts.add(part(pieces[i].replaceFirst("^[ \t]*\r?\n", "")));
            }
            return part;
        }
        part.data = "base64".equalsIgnoreCase(part.headers.get("Content-Transfer-Encoding"))
                ? Base64.getMimeDecoder().decode(content) : content.getBytes(StandardCharsets.UTF_8);
        final String filename = param(part.headers.getOrDefault("Content-Disposition", ""), "filename");
        part.filename = filename != null ? filename : Objects.toString(param(type, "name"), "");
        part.attachmentId = part.filename.isEmpty() ? null : "ANGj" + newId();
        return part;
    }

    /** A parameter (boundary, name, filename) of a header's value, unquoted; null when it has none. */
    private static String param(String value, String name) {
        final Matcher matcher = Pattern.compile("(?i);\\s*" + name + "=\"?([^\";]+)").matcher(value);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    private static Map<String, String> headers(String mime) {
        final Map<String, String> headers = new LinkedHashMap<>();
        final int end = mime.indexOf("\r\n\r\n") >= 0 ? mime.indexOf("\r\n\r\n") : mime.indexOf("\n\n");
        for (String line : mime.substring(0, Math.max(end, 0)).replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static Map<String, String> params(String query) {
        final Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static List<String> strings(JSONArray array) {
        final List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    private static JSONObject json(Object... pairs) {
        final JSONObject object = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(object, (String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    private static JSONObject put(JSONObject object, String name, Object value) {
        try {
            return object.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}

// A small stand-in for an Exchange ActiveSync server (a host that can't be had here), for the tests and
// the example: folders and items held in memory, real folder and collection sync keys with a snapshot
// per key, answering FolderSync, Sync, GetItemEstimate and OPTIONS over WBXML on loopback, with Basic auth.
// Items are fetched by Sync Fetch and ItemOperations Fetch (as MIME built from the item when asked), and
// attachment bytes held per item by ItemOperations (FileReference) and GetAttachment. A draft a 16.x client adds
// is answered with its conversation and its attachments' FileReferences.
// Also Provision and Settings (EasServerSettings) and Ping, held until an item or folder edit signals a change;
// requests are served concurrently, so a held Ping does not block a Sync.
package com.brivirix.hd3.stub.eas;

import com.brivirix.hd3.api.activesync.wbxml.Wbxml;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.HexStringElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasServerStub {
    public static final String PATH = "/Microsoft-Server-ActiveSync";
    public static final String WBXML = "application/vnd.ms-sync.wbxml";
    private static final String AS = "AirSync", FH = "FolderHierarchy", GIE = "GetItemEstimate", ASB = "AirSyncBase";
    private static final String IO = "ItemOperations";
    private static final String PING = "Ping";
    /** Heartbeats (seconds) the server takes for a Ping. */
    private static final int MIN_HEARTBEAT = 60, MAX_HEARTBEAT = 3540;

    private final String mUser;
    private final String mPassword;
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private final EasServerSettings mSettings;
    private int mCounter;
    private final Map<String, Folder> mFolders = new LinkedHashMap<>();
    private final Set<String> mDeletedFolders = new HashSet<>();
    private final Map<String, Map<String, Item>> mItems = new HashMap<>();
    /** FolderSync key → folder server id → folder version the client holds. */
    private final Map<String, Map<String, Integer>> mFolderStates = new HashMap<>();
    /** Collection id → Sync key (the last two issued) → item server id → item version the client holds. */
    private final Map<String, LinkedHashMap<String, Map<String, Integer>>> mSyncStates = new HashMap<>();
    private final EasComposeStub mCompose = new EasComposeStub(this);
    /** FileReference → attachment of an item. */
    private final Map<String, Attachment> mAttachments = new HashMap<>();

    public EasServerStub(String user, String password) {
        mUser = user;
        mPassword = password;
        mSettings = new EasServerSettings(user);
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
            mExecutor.shutdownNow(); // ends held Pings
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The device policy and the user's settings this server gives. */
    public EasServerSettings settings() {
        return mSettings;
    }

    // ---- filling and reading the state ----

    public synchronized void addFolder(String serverId, String parentId, String displayName, int type) {
        mFolders.put(serverId, new Folder(serverId, parentId == null ? "0" : parentId, displayName, type, ++mCounter));
        mItems.put(serverId, new LinkedHashMap<>());
        mDeletedFolders.remove(serverId);
        notifyAll();
    }

    public synchronized void changeFolder(String serverId, String parentId, String displayName) {
        Folder old = folder(serverId);
        mFolders.put(serverId, new Folder(serverId, parentId == null ? old.parentId : parentId,
                displayName == null ? old.displayName : displayName, old.type, ++mCounter));
        notifyAll();
    }

    public synchronized void deleteFolder(String serverId) {
        folder(serverId);
        mFolders.remove(serverId);
        mItems.remove(serverId);
        mSyncStates.remove(serverId);
        mDeletedFolders.add(serverId);
        notifyAll();
    }

    public synchronized List<Folder> folders() {
        return new ArrayList<>(mFolders.values());
    }

    /** Adds an item to a folder; returns its new server id. */
    public synchronized String addItem(String folderServerId, Content content) {
        folder(folderServerId);
        Item item = new Item(folderServerId + ":" + (++mCounter));
        item.apply(content.mFields, ++mCounter);
        attach(item, content.mAttachments);
        mItems.get(folderServerId).put(item.serverId, item);
        notifyAll();
        return item.serverId;
    }

    /** Sets the given fields of an item (a null value removes the field). */
    public synchronized void changeItem(String folderServerId, String serverId, Content changes) {
        item(folderServerId, serverId).apply(changes.mFields, ++mCounter);
        notifyAll();
    }

    public synchronized void deleteItem(String folderServerId, String serverId) {
        item(folderServerId, serverId);
        mItems.get(folderServerId).remove(serverId);
        mAttachments.keySet().removeIf(fileReference -> fileReference.startsWith(serverId + "/"));
        notifyAll();
    }

    /** Copies of the folder's current items, in the order they were added. */
    public synchronized List<Item> items(String folderServerId) {
        folder(folderServerId);
        List<Item> list = new ArrayList<>();
        for (Item item : mItems.get(folderServerId).values()) {
            list.add(item.copy());
        }
        return list;
    }

    /** Forgets every sync key of a collection, so the client's next Sync gets Status 3 (invalid sync key). */
    public synchronized void forgetSyncState(String folderServerId) {
        mSyncStates.remove(folderServerId);
    }

    public static Content content() {
        return new Content();
    }

    private Folder folder(String serverId) {
        Folder folder = mFolders.get(serverId);
        if (folder == null) {
            throw new IllegalArgumentException("no folder " + serverId);
        }
        return folder;
    }

    private Item item(String folderServerId, String serverId) {
        folder(folderServerId);
        Item item = mItems.get(folderServerId).get(serverId);
        if (item == null) {
            throw new IllegalArgumentException("no item " + serverId + " in folder " + folderServerId);
        }
        return item;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (mUser + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(auth)) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EAS\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            exchange.getResponseHeaders().add("MS-Server-ActiveSync", "14.1");
            if ("OPTIONS".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().add("MS-ASProtocolVersions", "2.5,12.0,12.1,14.0,14.1,16.0,16.1");
                exchange.getResponseHeaders().add("MS-ASProtocolCommands", "Sync,SendMail,SmartForward,SmartReply,"
                        + "GetAttachment,FolderSync,GetItemEstimate,MeetingResponse,Settings,Ping,ItemOperations,Provision");
                exchange.getResponseHeaders().add("Allow", "OPTIONS,POST");
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
            String command = params.get("Cmd");
            byte[] body = exchange.getRequestBody().readAllBytes();
            // below EAS 14.0 SendMail, SmartReply and SmartForward post the message itself
            boolean mime = "message/rfc822".equals(exchange.getRequestHeaders().getFirst("Content-Type"));
            TopLevelElement request = body.length == 0 || mime ? null : Wbxml.decode(body);
            if (!"Provision".equals(command) && !mSettings.accepts(exchange.getRequestHeaders().getFirst("X-MS-PolicyKey"))) {
                exchange.sendResponseHeaders(449, -1); // the device must provision
                return;
            }
            TopLevelElement response;
            synchronized (this) {
                if ("FolderSync".equals(command) && request != null) {
                    response = folderSync(request);
                } else if ("Sync".equals(command)) {
                    response = sync(request);
                } else if ("GetItemEstimate".equals(command) && request != null) {
                    response = estimate(request);
                } else if ("Provision".equals(command) && request != null) {
                    response = mSettings.provision(request);
                } else if ("Settings".equals(command) && request != null) {
                    response = mSettings.settings(request);
                } else if ("Ping".equals(command) && request != null) {
                    response = ping(request);
                } else if (String.valueOf(command).matches("SendMail|SmartReply|SmartForward") && (request != null || mime)) {
                    response = mCompose.compose(command, request, mime ? body : null, params);
                } else if ("MeetingResponse".equals(command) && request != null) {
                    response = mCompose.meetingResponse(request);
                } else if ("ItemOperations".equals(command) && request != null) {
                    response = itemOperations(request);
                } else if ("GetAttachment".equals(command)) {
                    getAttachment(exchange, params.get("AttachmentName"));
                    return;
                } else {
                    exchange.sendResponseHeaders(request == null ? 400 : 501, -1);
                    return;
                }
            }
            if (response == null) {
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            byte[] out = Wbxml.encode(response);
            exchange.getResponseHeaders().add("Content-Type", WBXML);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (IOException | RuntimeException e) {
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(e instanceof IOException ? 400 : 500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    // ---- FolderSync ----

    private TopLevelElement folderSync(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(FH, "FolderSync");
        String key = request.childValue(FH, "SyncKey");
        Map<String, Integer> known = "0".equals(key) ? new HashMap<>() : mFolderStates.get(key);
        if (known == null) {
            response.addString(FH, "Status", "9");
            return response;
        }
        Map<String, Integer> next = new HashMap<>();
        String newKey = String.valueOf(++mCounter);
        response.addString(FH, "Status", "1");
        response.addString(FH, "SyncKey", newKey);
        ContainerElement changes = add(response, FH, "Changes");
        List<Element> list = new ArrayList<>();
        for (String id : known.keySet()) {
            if (!mFolders.containsKey(id)) {
                ContainerElement delete = (ContainerElement) Element.create(FH, "Delete", true);
                delete.addString(FH, "ServerId", id);
                list.add(delete);
            }
        }
        for (Folder folder : mFolders.values()) {
            Integer version = known.get(folder.serverId);
            next.put(folder.serverId, folder.version);
            if (version == null || version != folder.version) {
                ContainerElement e = (ContainerElement) Element.create(FH, version == null ? "Add" : "Update", true);
                e.addString(FH, "ServerId", folder.serverId);
                e.addString(FH, "ParentId", folder.parentId);
                e.addString(FH, "DisplayName", folder.displayName);
                e.addString(FH, "Type", String.valueOf(folder.type));
                list.add(e);
            }
        }
        changes.addString(FH, "Count", String.valueOf(list.size()));
        list.forEach(changes::addChild);
        mFolderStates.put(newKey, next);
        return response;
    }

    // ---- Sync ----

    private TopLevelElement sync(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(AS, "Sync");
        Element collections = request == null ? null : request.child(AS, "Collections");
        if (collections == null) {
            response.addString(AS, "Status", "13"); // empty or partial request: the client must send it in full
            return response;
        }
        ContainerElement outCollections = add(response, AS, "Collections");
        for (Element c : collections.children()) {
            if (c.tag().equals("Collection")) {
                syncCollection((ContainerElement) c, add(outCollections, AS, "Collection"), request.childValue(AS, "WindowSize"));
            }
        }
        return response;
    }

    private void syncCollection(ContainerElement in, ContainerElement out, String globalWindow) {
        String folderId = in.childValue(AS, "CollectionId");
        String key = in.childValue(AS, "SyncKey");
        out.addString(AS, "Class", in.childValue(AS, "Class"));
        if (!mFolders.containsKey(folderId)) {
            out.addString(AS, "SyncKey", key);
            out.addString(AS, "CollectionId", folderId);
            out.addString(AS, "Status", mDeletedFolders.contains(folderId) ? "12" : "8");
            return;
        }
        LinkedHashMap<String, Map<String, Integer>> states = mSyncStates.computeIfAbsent(folderId, k -> new LinkedHashMap<>());
        Map<String, Integer> known = "0".equals(key) ? new HashMap<>() : states.get(key);
        if (known == null) {
            out.addString(AS, "SyncKey", "0");
            out.addString(AS, "CollectionId", folderId);
            out.addString(AS, "Status", "3");
            return;
        }
        String newKey = String.valueOf(++mCounter);
        out.addString(AS, "SyncKey", newKey);
        out.addString(AS, "CollectionId", folderId);
        out.addString(AS, "Status", "1");
        Map<String, Integer> next = new HashMap<>(known);
        if (!"0".equals(key)) {
            Map<String, Item> items = mItems.get(folderId);
            List<Element> responses = clientCommands(in, folderId, items, next);
            Element options = in.child(AS, "Options");
            if (!"0".equals(in.childValue(AS, "GetChanges"))) {
                String window = in.childValue(AS, "WindowSize");
                window = window != null ? window : globalWindow;
                List<Element> commands = new ArrayList<>();
                if (serverChanges(folderId, items, next, window == null ? 100 : Integer.parseInt(window.trim()),
                        options, commands)) {
                    out.addChild(Element.create(AS, "MoreAvailable", false));
                }
                if (!commands.isEmpty()) {
                    commands.forEach(add(out, AS, "Commands")::addChild);
                }
            }
            if (!responses.isEmpty()) {
                responses.forEach(add(out, AS, "Responses")::addChild);
            }
        }
        states.put(newKey, next);
        while (states.size() > 2) { // the current key and the one before it (a client's retry) stay valid
            Iterator<String> it = states.keySet().iterator();
            it.next();
            it.remove();
        }
    }

    /** Applies the client's Add/Change/Delete/Fetch to the items and to {@code next}; returns the Responses. */
    private List<Element> clientCommands(ContainerElement in, String folderId, Map<String, Item> items,
                                         Map<String, Integer> next) {
        List<Element> responses = new ArrayList<>();
        Element commands = in.child(AS, "Commands");
        if (commands == null) {
            return responses;
        }
        for (Element cmd : commands.children()) {
            ContainerElement c = (ContainerElement) cmd;
            String serverId = c.childValue(AS, "ServerId");
            Item item = serverId == null ? null : items.get(serverId);
            ContainerElement r = (ContainerElement) Element.create(AS, cmd.tag(), true);
            switch (cmd.tag()) {
                case "Add":
                    item = new Item(folderId + ":" + (++mCounter));
                    item.apply(fieldsOf(c.child(AS, "ApplicationData")), ++mCounter);
                    items.put(item.serverId, item);
                    next.put(item.serverId, item.version);
                    r.addString(AS, "ClientId", c.childValue(AS, "ClientId"));
                    r.addString(AS, "ServerId", item.serverId);
                    r.addString(AS, "Status", "1");
                    if (isMail(mFolders.get(folderId).type)) { // a draft (EAS 16.x): its server properties come back
                        r.addChild(draftData(item));
                    }
                    responses.add(r);
                    break;
                case "Change":
                    if (item != null) {
                        boolean upToDate = Integer.valueOf(item.version).equals(next.get(serverId));
                        item.apply(fieldsOf(c.child(AS, "ApplicationData")), ++mCounter);
                        if (upToDate) { // else the server's own change is still to be sent
                            next.put(serverId, item.version);
                        }
                    } else {
                        r.addString(AS, "ServerId", serverId);
                        r.addString(AS, "Status", "8");
                        responses.add(r);
                    }
                    break;
                case "Delete":
                case "SoftDelete":
                    if (item != null) {
                        items.remove(serverId);
                        next.remove(serverId);
                    } else {
                        r.addString(AS, "ServerId", serverId);
                        r.addString(AS, "Status", "8");
                        responses.add(r);
                    }
                    break;
                case "Fetch":
                    r.addString(AS, "ServerId", serverId);
                    r.addString(AS, "Status", item != null ? "1" : "8");
                    if (item != null) {
                        r.addChild(applicationData(item, item.fields.keySet(), in.child(AS, "Options")));
                    }
                    responses.add(r);
                    break;
                default:
                    break;
            }
        }
        return responses;
    }

    /**
     * Completes a draft the client added, as a 16.x server does: the attachments it added are stored with
     * FileReferences, and it gets the conversation of its topic. Returns the Add response's ApplicationData:
     * ConversationId, ConversationIndex and each added attachment's ClientId with its FileReference.
     */
    private ContainerElement draftData(Item item) {
        ContainerElement data = (ContainerElement) Element.create(AS, "ApplicationData", true);
        Element sent = item.fields.remove(ASB + ":Attachments");
        List<Attachment> attachments = new ArrayList<>();
        List<String> clientIds = new ArrayList<>();
        for (Element e : sent == null ? Collections.<Element>emptyList() : sent.children()) {
            if (e.tag().equals("Add")) {
                Element content = ((ContainerElement) e).child(ASB, "Content");
                attachments.add(new Attachment(((ContainerElement) e).childValue(ASB, "DisplayName"),
                        "application/octet-stream", ((HexStringElement) content).bytes()));
                clientIds.add(((ContainerElement) e).childValue(ASB, "ClientId"));
            }
        }
        attach(item, attachments);
        if (!attachments.isEmpty()) {
            List<Element> stored = item.fields.get(ASB + ":Attachments").children();
            ContainerElement list = add(data, ASB, "Attachments");
            for (int i = 0; i < clientIds.size(); i++) {
                ContainerElement a = add(list, ASB, "Attachment");
                a.addString(ASB, "ClientId", clientIds.get(i));
                a.addString(ASB, "FileReference", ((ContainerElement) stored.get(i)).childValue(ASB, "FileReference"));
            }
        }
        // the conversation: a GUID of the topic; its index: 0x01, the FILETIME's high 5 bytes, the GUID
        String topic = String.valueOf(item.value("Email:Subject")).replaceFirst("(?i)^((re|fwd?):\\s*)+", "");
        UUID guid = UUID.nameUUIDFromBytes(topic.getBytes(StandardCharsets.UTF_8));
        byte[] id = ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits()).putLong(guid.getLeastSignificantBits()).array();
        byte[] time = ByteBuffer.allocate(8).putLong((System.currentTimeMillis() + 11644473600000L) * 10000).array();
        byte[] index = ByteBuffer.allocate(22).put((byte) 1).put(time, 0, 5).put(id).array();
        Map<String, Element> conversation = new LinkedHashMap<>();
        for (Object[] field : new Object[][]{{"ConversationId", id}, {"ConversationIndex", index}}) {
            HexStringElement e = (HexStringElement) Element.create("Email2", (String) field[0], false);
            e.setBytes((byte[]) field[1]);
            conversation.put("Email2:" + field[0], e);
            data.addChild(e);
        }
        item.apply(conversation, item.version);
        return data;
    }

    /**
     * Puts into {@code commands} what the client (holding {@code next}) lacks, at most {@code window}
     * entries, and records them in {@code next}; returns whether more remain.
     */
    private boolean serverChanges(String folderId, Map<String, Item> items, Map<String, Integer> next, int window,
                                  Element options, List<Element> commands) {
        boolean mail = isMail(mFolders.get(folderId).type);
        int pending = 0;
        for (String id : new ArrayList<>(next.keySet())) {
            if (!items.containsKey(id) && pending++ < window) {
                ContainerElement delete = (ContainerElement) Element.create(AS, "Delete", true);
                delete.addString(AS, "ServerId", id);
                commands.add(delete);
                next.remove(id);
            }
        }
        for (Item item : items.values()) {
            Integer held = next.get(item.serverId);
            if ((held == null || held != item.version) && pending++ < window) {
                ContainerElement e = (ContainerElement) Element.create(AS, held == null ? "Add" : "Change", true);
                e.addString(AS, "ServerId", item.serverId);
                List<String> keys = new ArrayList<>();
                for (String k : item.fields.keySet()) {
                    if (held == null || !mail || item.fieldVersions.get(k) > held) {
                        keys.add(k);
                    }
                }
                e.addChild(applicationData(item, keys, options));
                commands.add(e);
                next.put(item.serverId, item.version);
            }
        }
        return pending > window;
    }

    private static ContainerElement applicationData(Item item, Iterable<String> keys, Element options) {
        ContainerElement data = (ContainerElement) Element.create(AS, "ApplicationData", true);
        for (String k : keys) {
            Element field = item.fields.get(k);
            data.addChild(k.equals(ASB + ":Body") ? bodyOrMime(item, (ContainerElement) field, options) : field);
        }
        return data;
    }

    /** The item's body, cut to the TruncationSize of the client's first BodyPreference. */
    private static Element body(ContainerElement stored, Element options) {
        String text = stored.childValue(ASB, "Data");
        text = text == null ? "" : text;
        Element pref = options instanceof ContainerElement ? ((ContainerElement) options).child(ASB, "BodyPreference") : null;
        String limit = pref instanceof ContainerElement ? ((ContainerElement) pref).childValue(ASB, "TruncationSize") : null;
        boolean cut = limit != null && Integer.parseInt(limit.trim()) < text.length();
        ContainerElement body = (ContainerElement) Element.create(ASB, "Body", true);
        body.addString(ASB, "Type", stored.childValue(ASB, "Type"));
        body.addString(ASB, "EstimatedDataSize", String.valueOf(text.getBytes(StandardCharsets.UTF_8).length));
        if (cut) {
            body.addString(ASB, "Truncated", "1");
        }
        body.addString(ASB, "Data", cut ? text.substring(0, Integer.parseInt(limit.trim())) : text);
        return body;
    }

    /**
     * The body the options ask for: MIME built from the item for body type 4, or as Email:MIMEData for
     * MIMESupport 2 with no BodyPreference (EAS 2.5); else the stored body.
     */
    private static Element bodyOrMime(Item item, ContainerElement stored, Element options) {
        ContainerElement opts = options instanceof ContainerElement ? (ContainerElement) options : null;
        Element pref = opts == null ? null : opts.child(ASB, "BodyPreference");
        String type = pref instanceof ContainerElement ? ((ContainerElement) pref).childValue(ASB, "Type") : null;
        if ("4".equals(type)) {
            ContainerElement mime = (ContainerElement) Element.create(ASB, "Body", true);
            mime.addString(ASB, "Type", "4");
            mime.addString(ASB, "Data", mime(item));
            return body(mime, options);
        }
        if (type == null && opts != null && "2".equals(opts.childValue(AS, "MIMESupport"))) {
            StringElement data = (StringElement) Element.create("Email", "MIMEData", false);
            data.setValue(mime(item));
            return data;
        }
        return body(stored, options);
    }

    /** The item as an RFC 822 message; a meeting request gets a text/calendar part built from its fields. */
    private static String mime(Item item) {
        StringBuilder sb = new StringBuilder();
        for (String h : new String[]{"From", "To", "Cc", "Subject"}) {
            if (item.value("Email:" + h) != null) {
                sb.append(h).append(": ").append(item.value("Email:" + h)).append("\r\n");
            }
        }
        sb.append("MIME-Version: 1.0\r\n");
        Element body = item.fields.get(ASB + ":Body");
        String type = body instanceof ContainerElement && "2".equals(((ContainerElement) body).childValue(ASB, "Type"))
                ? "text/html" : "text/plain";
        String text = item.body() == null ? "" : item.body();
        Element meeting = item.fields.get("Email:MeetingRequest");
        if (!(meeting instanceof ContainerElement)) {
            return sb.append("Content-Type: ").append(type).append("; charset=utf-8\r\n\r\n").append(text).toString();
        }
        ContainerElement m = (ContainerElement) meeting;
        String boundary = "=_part_" + item.serverId;
        sb.append("Content-Type: multipart/alternative; boundary=\"").append(boundary).append("\"\r\n\r\n");
        sb.append("--").append(boundary).append("\r\nContent-Type: ").append(type).append("; charset=utf-8\r\n\r\n")
                .append(text).append("\r\n");
        sb.append("--").append(boundary).append("\r\nContent-Type: text/calendar; method=REQUEST; charset=utf-8\r\n\r\n")
                .append("BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\n");
        String[][] props = {{"UID", "GlobalObjId"}, {"DTSTAMP", "DtStamp"}, {"DTSTART", "StartTime"}, {"DTEND", "EndTime"},
                {"LOCATION", "Location"}, {"ORGANIZER:mailto", "Organizer"}};
        for (String[] p : props) {
            String value = m.childValue("Email", p[1]);
            if (value != null) {
                sb.append(p[0]).append(':').append(p[0].startsWith("DT") ? value.replaceAll("[-:]", "")
                        .replaceFirst("\\.\\d+Z$", "Z") : value).append("\r\n");
            }
        }
        return sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n--").append(boundary).append("--\r\n").toString();
    }

    // ---- ItemOperations, GetAttachment ----

    /** ItemOperations Fetch of mailbox items (CollectionId + ServerId) and of attachments (FileReference). */
    private TopLevelElement itemOperations(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(IO, "ItemOperations");
        response.addString(IO, "Status", "1");
        ContainerElement out = add(response, IO, "Response");
        for (Element e : request.children()) {
            if (!"Fetch".equals(e.tag()) || !(e instanceof ContainerElement)) {
                continue;
            }
            ContainerElement fetch = (ContainerElement) e;
            ContainerElement r = add(out, IO, "Fetch");
            String fileReference = fetch.childValue(ASB, "FileReference");
            if (fileReference != null) {
                Attachment a = mAttachments.get(fileReference);
                r.addString(IO, "Status", a == null ? "15" : "1"); // 15: attachment or attachment id invalid
                r.addString(ASB, "FileReference", fileReference);
                if (a != null) {
                    ContainerElement properties = add(r, IO, "Properties");
                    properties.addString(ASB, "ContentType", a.contentType);
                    properties.addString(IO, "Data", Base64.getEncoder().encodeToString(a.data));
                }
                continue;
            }
            String folderId = fetch.childValue(AS, "CollectionId");
            String serverId = fetch.childValue(AS, "ServerId");
            Map<String, Item> items = mItems.get(folderId);
            Item item = items == null || serverId == null ? null : items.get(serverId);
            r.addString(IO, "Status", item == null ? "6" : "1"); // 6: object not found
            r.addString(AS, "CollectionId", folderId);
            r.addString(AS, "ServerId", serverId);
            if (item != null) {
                ContainerElement properties = add(r, IO, "Properties");
                applicationData(item, item.fields.keySet(), fetch.child(IO, "Options")).children()
                        .forEach(properties::addChild);
            }
        }
        return response;
    }

    /** GetAttachment (EAS 2.5): the attachment named by its FileReference, as the raw answer. */
    private void getAttachment(HttpExchange exchange, String fileReference) throws IOException {
        Attachment a = mAttachments.get(fileReference);
        if (a == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", a.contentType);
        exchange.sendResponseHeaders(200, a.data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(a.data);
        }
    }

    /** Gives the new item's attachments FileReferences and lists them as its AirSyncBase:Attachments. */
    private void attach(Item item, List<Attachment> attachments) {
        if (attachments.isEmpty()) {
            return;
        }
        ContainerElement list = (ContainerElement) Element.create(ASB, "Attachments", true);
        for (Attachment a : attachments) {
            String fileReference = item.serverId + "/" + (mAttachments.size() + 1);
            mAttachments.put(fileReference, a);
            ContainerElement e = add(list, ASB, "Attachment");
            e.addString(ASB, "DisplayName", a.name);
            e.addString(ASB, "FileReference", fileReference);
            e.addString(ASB, "Method", "1");
            e.addString(ASB, "EstimatedDataSize", String.valueOf(a.data.length));
        }
        item.apply(Map.of(ASB + ":Attachments", list), item.version);
    }

    // ---- GetItemEstimate ----

    private TopLevelElement estimate(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(GIE, "GetItemEstimate");
        Element collections = request.child(GIE, "Collections");
        for (Element c : collections == null ? Collections.<Element>emptyList() : collections.children()) {
            ContainerElement in = (ContainerElement) c;
            String folderId = either(in, "CollectionId");
            String key = either(in, "SyncKey");
            Map<String, Integer> known = mSyncStates.getOrDefault(folderId, new LinkedHashMap<>()).get(key);
            ContainerElement r = add(response, GIE, "Response");
            r.addString(GIE, "Status", !mFolders.containsKey(folderId) ? "2" : "0".equals(key) ? "3" : known == null ? "4" : "1");
            ContainerElement out = add(r, GIE, "Collection");
            out.addString(GIE, "CollectionId", folderId);
            if (mFolders.containsKey(folderId) && known != null) {
                int count = 0;
                for (Item item : mItems.get(folderId).values()) {
                    Integer held = known.get(item.serverId);
                    count += held == null || held != item.version ? 1 : 0;
                }
                for (String id : known.keySet()) {
                    count += mItems.get(folderId).containsKey(id) ? 0 : 1;
                }
                out.addString(GIE, "Estimate", String.valueOf(count));
            }
        }
        return response;
    }

    private static String either(ContainerElement e, String tag) {
        String value = e.childValue(GIE, tag);
        return value != null ? value : e.childValue(AS, tag);
    }

    // ---- Ping ----

    /**
     * Holds the Ping (waiting releases the lock) until a watched folder has changes its client's last Sync did
     * not give (status 2 with those folders), the folder hierarchy changes (7) or the heartbeat ends (1).
     */
    private TopLevelElement ping(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(PING, "Ping");
        String heartbeat = request.childValue(PING, "HeartbeatInterval");
        int seconds = heartbeat == null ? MAX_HEARTBEAT : Integer.parseInt(heartbeat.trim());
        if (seconds < MIN_HEARTBEAT || seconds > MAX_HEARTBEAT) {
            response.addString(PING, "Status", "5");
            response.addString(PING, "HeartbeatInterval", String.valueOf(seconds < MIN_HEARTBEAT ? MIN_HEARTBEAT : MAX_HEARTBEAT));
            return response;
        }
        List<String> watched = new ArrayList<>();
        Element folders = request.child(PING, "Folders");
        for (Element folder : folders == null ? Collections.<Element>emptyList() : folders.children()) {
            watched.add(((ContainerElement) folder).childValue(PING, "Id"));
        }
        List<Folder> hierarchy = new ArrayList<>(mFolders.values());
        long end = System.currentTimeMillis() + seconds * 1000L;
        try {
            for (long left = end - System.currentTimeMillis(); left > 0; left = end - System.currentTimeMillis()) {
                if (!hierarchy.equals(new ArrayList<>(mFolders.values())) || !mFolders.keySet().containsAll(watched)) {
                    response.addString(PING, "Status", "7");
                    return response;
                }
                List<String> changed = new ArrayList<>();
                for (String id : watched) {
                    if (hasChanges(id)) {
                        changed.add(id);
                    }
                }
                if (!changed.isEmpty()) {
                    response.addString(PING, "Status", "2");
                    ContainerElement out = add(response, PING, "Folders");
                    changed.forEach(id -> out.addString(PING, "Folder", id));
                    return response;
                }
                wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        response.addString(PING, "Status", "1");
        return response;
    }

    /** Whether the folder has items its client's latest Sync key does not hold as they are. */
    private boolean hasChanges(String folderId) {
        Map<String, Integer> known = Collections.emptyMap();
        for (Map<String, Integer> state : mSyncStates.getOrDefault(folderId, new LinkedHashMap<>()).values()) {
            known = state;
        }
        Map<String, Item> items = mItems.get(folderId);
        if (known.size() != items.size()) {
            return true;
        }
        for (Item item : items.values()) {
            Integer held = known.get(item.serverId);
            if (held == null || held != item.version) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers ----

    private static ContainerElement add(ContainerElement parent, String namespace, String tag) {
        ContainerElement e = (ContainerElement) Element.create(namespace, tag, true);
        return parent == null ? e : parent.addChild(e);
    }

    private static Map<String, Element> fieldsOf(Element applicationData) {
        Map<String, Element> fields = new LinkedHashMap<>();
        if (applicationData != null) {
            for (Element e : applicationData.children()) {
                fields.put(e.namespace() + ":" + e.tag(), e);
            }
        }
        return fields;
    }

    /** Mail folder types: user-created, Inbox, Drafts, Deleted Items, Sent Items, Outbox, user-created mail. */
    private static boolean isMail(int type) {
        return type >= 1 && type <= 6 || type == 12;
    }

    // ---- the model ----

    public static final class Folder {
        public final String serverId;
        public final String parentId;
        public final String displayName;
        public final int type;
        final int version;

        Folder(String serverId, String parentId, String displayName, int type, int version) {
            this.serverId = serverId;
            this.parentId = parentId;
            this.displayName = displayName;
            this.type = type;
            this.version = version;
        }

        @Override
        public String toString() {
            return serverId + " \"" + displayName + "\" type " + type + " parent " + parentId;
        }
    }

    /** One item: its ApplicationData children keyed "Namespace:Tag", each with the version it last changed in. */
    public static final class Item {
        private final String serverId;
        private int version;
        private final Map<String, Element> fields = new LinkedHashMap<>();
        private final Map<String, Integer> fieldVersions = new HashMap<>();

        Item(String serverId) {
            this.serverId = serverId;
        }

        void apply(Map<String, Element> changes, int newVersion) {
            version = newVersion;
            for (Map.Entry<String, Element> e : changes.entrySet()) {
                if (e.getValue() == null) {
                    fields.remove(e.getKey());
                    fieldVersions.remove(e.getKey());
                } else {
                    fields.put(e.getKey(), e.getValue());
                    fieldVersions.put(e.getKey(), newVersion);
                }
            }
        }

        Item copy() {
            Item item = new Item(serverId);
            item.version = version;
            item.fields.putAll(fields);
            item.fieldVersions.putAll(fieldVersions);
            return item;
        }

        public String serverId() {
            return serverId;
        }

        /** The ApplicationData children keyed "Namespace:Tag" (e.g. "Email:Subject", "AirSyncBase:Body"). */
        public Map<String, Element> fields() {
            return Collections.unmodifiableMap(fields);
        }

        /** The text of a leaf field, e.g. value("Email:Read"); null when absent or not a leaf. */
        public String value(String key) {
            Element e = fields.get(key);
            return e instanceof StringElement ? ((StringElement) e).value() : null;
        }

        /** The text of AirSyncBase:Body/Data, or null. */
        public String body() {
            Element e = fields.get(ASB + ":Body");
            return e instanceof ContainerElement ? ((ContainerElement) e).childValue(ASB, "Data") : null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(serverId).append(" {");
            for (String k : fields.keySet()) {
                String v = k.equals(ASB + ":Body") ? body() : value(k);
                sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(k).append('=')
                        .append(v != null ? v : fields.get(k).toString());
            }
            return sb.append('}').toString();
        }
    }

    /** The content of a new item, or the changes to one: {@code content().put("Email:Subject", "Hi").body("text")}. */
    public static final class Content {
        private final Map<String, Element> mFields = new LinkedHashMap<>();
        private final List<Attachment> mAttachments = new ArrayList<>();

        /** A leaf field "Namespace:Tag"; a null value removes the field (for changes). */
        public Content put(String key, String value) {
            int colon = key.indexOf(':');
            StringElement e = (StringElement) Element.create(key.substring(0, colon), key.substring(colon + 1), false);
            e.setValue(value);
            mFields.put(key, value == null ? null : e);
            return this;
        }

        /** A plain-text body (AirSyncBase:Body type 1). */
        public Content body(String text) {
            return body(1, text);
        }

        /** A body of the given AirSyncBase:Type (1 text, 2 HTML, 3 RTF, 4 MIME). */
        public Content body(int type, String text) {
            ContainerElement body = (ContainerElement) Element.create(ASB, "Body", true);
            body.addString(ASB, "Type", String.valueOf(type));
            body.addString(ASB, "Data", text);
            return element(body);
        }

        /** An attachment of a new item; its bytes are served by ItemOperations and GetAttachment. */
        public Content attachment(String name, String contentType, byte[] data) {
            mAttachments.add(new Attachment(name, contentType, data));
            return this;
        }

        /** Any ApplicationData child, e.g. a Calendar:Attendees or Email:Flag container built by the caller. */
        public Content element(Element element) {
            mFields.put(element.namespace() + ":" + element.tag(), element);
            return this;
        }
    }

    /** An attachment held with its item. */
    private static final class Attachment {
        final String name;
        final String contentType;
        final byte[] data;

        Attachment(String name, String contentType, byte[] data) {
            this.name = name;
            this.contentType = contentType;
            this.data = data;
        }
    }
}

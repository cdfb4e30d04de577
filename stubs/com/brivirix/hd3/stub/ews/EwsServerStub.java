// A small stand-in for an Exchange Web Services server (a host that can't be had here), for the tests and the
// example: folders (with permissions) and items of the five kinds held in memory as EWS XML, change keys, real
// SyncStates (a snapshot per state) with paging, answering SyncFolderHierarchy, GetFolder, SyncFolderItems,
// GetItem, CreateItem (SaveOnly, SendAndSaveCopy of MIME), UpdateItem, DeleteItem, GetAttachment, GetServerTimeZones,
// GetUserAvailability, Subscribe/GetStreamingEvents (streamed), FindPeople and GetUserPhoto as SOAP over HTTP on
// loopback, and POX autodiscover, with Basic auth; ErrorItemNotFound, ErrorFolderNotFound, ErrorAccessDenied and
// ErrorInvalidSyncStateData come from its state.
package com.brivirix.hd3.stub.ews;

import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EwsServerStub {
    public static final String PATH = "/EWS/Exchange.asmx";
    private static final String AUTODISCOVER = "/autodiscover/autodiscover.xml";
    private static final String T = EwsRequest.TYPES;
    private static final String NS = " xmlns:m=\"" + EwsRequest.MESSAGES + "\" xmlns:t=\"" + T + "\"";
    /** Permission levels of a folder: ReadItems, EditItems, DeleteItems, CanCreateItems, IsFolderOwner. */
    private static final Map<String, String[]> LEVELS = Map.of(
            "Owner", new String[]{"FullDetails", "All", "All", "true", "true"},
            "Editor", new String[]{"FullDetails", "All", "All", "true", "false"},
            "Reviewer", new String[]{"FullDetails", "None", "None", "false", "false"},
            "FreeBusyTimeOnly", new String[]{"TimeOnly", "None", "None", "false", "false"},
            "None", new String[]{"None", "None", "None", "false", "false"});

    private final String mUser;
    private final String mPassword;
    private final Document mStore = EwsRequest.parse(("<t:Store xmlns:t=\"" + T + "\"/>").getBytes(StandardCharsets.UTF_8));
    private HttpServer mServer;
    private int mCounter;
    private final Map<String, Folder> mFolders = new LinkedHashMap<>();
    private final Map<String, Item> mItems = new LinkedHashMap<>();
    /** SyncFolderHierarchy state -> folder id -> folder version the client holds. */
    private final Map<String, Map<String, Integer>> mFolderStates = new HashMap<>();
    /** SyncFolderItems state -> item id -> item version the client holds; the state names its folder. */
    private final Map<String, Map<String, Integer>> mItemStates = new HashMap<>();
    /** Address (lower case) -> display name and persona id of the directory's users; their photos. */
    private final Map<String, String[]> mUsers = new HashMap<>();
    private final Map<String, byte[]> mPhotos = new HashMap<>();
    /** Streaming subscription id -> the folders it watches and its pending events (type, item id, folder id). */
    private final Map<String, Subscription> mSubscriptions = new HashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Map<String, String> mTimeZones = new LinkedHashMap<>(Map.of(
            "UTC", "(UTC) Coordinated Universal Time",
            "W. Europe Standard Time", "(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna",
            "Pacific Standard Time", "(UTC-08:00) Pacific Time (US & Canada)"));

    public EwsServerStub(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(PATH, this::handle);
        mServer.createContext(AUTODISCOVER, this::handle);
        mServer.setExecutor(mExecutor); // a streaming answer holds its thread
        mServer.start();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
            mExecutor.shutdownNow();
        }
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    // ---- filling and reading the state ----

    /**
     * Adds a folder; the user owns it. {@code distinguished} names a system folder ("inbox", "calendar", ...),
     * null for others; {@code folderClass} is IPF.Note, IPF.Appointment, IPF.Contact, IPF.Task or IPF.StickyNote.
     * Returns the folder's id.
     */
    public synchronized String addFolder(String distinguished, String displayName, String folderClass) {
        final String id = newId("F");
        final Folder folder = new Folder(id, distinguished, displayName, folderClass, ++mCounter);
        folder.permissions.put(mUser, "Owner");
        folder.permissions.put("Default", "None");
        mFolders.put(id, folder);
        return id;
    }

    /** Adds a folder of another user's mailbox, shared with no one yet (see {@link #setPermission}); returns its id. */
    public synchronized String addSharedFolder(String owner, String displayName, String folderClass) {
        final String id = addFolder(null, displayName, folderClass);
        final Folder folder = mFolders.get(id);
        folder.owner = owner;
        folder.permissions.clear();
        folder.permissions.put(owner, "Owner");
        folder.permissions.put("Default", "None");
        return id;
    }

    public synchronized void renameFolder(String folderId, String displayName) {
        final Folder folder = folder(folderId);
        folder.displayName = displayName;
        folder.version = ++mCounter;
    }

    public synchronized void deleteFolder(String folderId) {
        folder(folderId);
        mFolders.remove(folderId);
        mItems.values().removeIf(item -> item.folderId.equals(folderId));
    }

    /** A user of the directory (FindPeople, GetUserPhoto, autodiscover); photo may be null. */
    public synchronized void addUser(String email, String displayName, byte[] photo) {
        mUsers.put(email.toLowerCase(), new String[]{displayName, newId("P")});
        if (photo != null) {
            mPhotos.put(email.toLowerCase(), photo);
        }
    }

    /** Gives a user (or "Default") a permission level on the folder: Owner, Editor, Reviewer, FreeBusyTimeOnly, None. */
    public synchronized void setPermission(String folderId, String user, String level) {
        folder(folderId).permissions.put(user, level);
    }

    /** Adds an item, e.g. {@code <t:Contact><t:GivenName>Bob</t:GivenName></t:Contact>}; returns its id. */
    public synchronized String addItem(String folderId, String itemXml) {
        folder(folderId);
        final Document parsed = EwsRequest.parse(("<x xmlns:t=\"" + T + "\">" + itemXml + "</x>").getBytes(StandardCharsets.UTF_8));
        return store(folderId, (Element) mStore.importNode(EwsRequest.child(parsed.getDocumentElement(), "*"), true)).id;
    }

    /** Sets the text of one field of an item (e.g. "IsRead" to "true"), adding the field when missing. */
    public synchronized void setField(String itemId, String field, String text) {
        final Item item = item(itemId);
        Element element = EwsRequest.child(item.element, field);
        if (element == null) {
            element = (Element) item.element.appendChild(mStore.createElementNS(T, "t:" + field));
        }
        element.setTextContent(text);
        item.version = ++mCounter;
        event("ModifiedEvent", item);
    }

    public synchronized void deleteItem(String itemId) {
        event("DeletedEvent", mItems.remove(item(itemId).id));
    }

    /** The folder's items, in the order they were added. */
    public synchronized List<Item> items(String folderId) {
        folder(folderId);
        final List<Item> list = new ArrayList<>();
        for (Item item : mItems.values()) {
            if (item.folderId.equals(folderId)) {
                list.add(item);
            }
        }
        return list;
    }

    /** The id of the system folder ("inbox", "sentitems", ...), or null. */
    public synchronized String folderId(String distinguished) {
        for (Folder folder : mFolders.values()) {
            if (distinguished.equals(folder.distinguished)) {
                return folder.id;
            }
        }
        return null;
    }

    /** Forgets every SyncState of the folder, so the client's next SyncFolderItems gets ErrorInvalidSyncStateData. */
    public synchronized void forgetSyncStates(String folderId) {
        mItemStates.keySet().removeIf(state -> state.startsWith(folderId + "/"));
    }

    private Folder folder(String id) {
        final Folder folder = mFolders.get(id);
        if (folder == null) {
            throw new IllegalArgumentException("no folder " + id);
        }
        return folder;
    }

    private Item item(String id) {
        final Item item = mItems.get(id);
        if (item == null) {
            throw new IllegalArgumentException("no item " + id);
        }
        return item;
    }

    private String newId(String prefix) {
        return Base64.getEncoder().encodeToString((prefix + ":" + (++mCounter) + ":" + mUser).getBytes(StandardCharsets.UTF_8));
    }

    private Item store(String folderId, Element element) {
        for (Element old : EwsRequest.children(element, "ItemId")) {
            element.removeChild(old);
        }
        // each file attachment gets its id and size; its Content is only given by GetAttachment
        for (Element file : EwsRequest.children(EwsRequest.child(element, "Attachments"), "FileAttachment")) {
            for (Element old : EwsRequest.children(file, "AttachmentId")) {
                file.removeChild(old);
            }
            ((Element) file.insertBefore(mStore.createElementNS(T, "t:AttachmentId"), file.getFirstChild())).setAttribute("Id", newId("A"));
            final String content = EwsRequest.text(file, "Content");
            if (EwsRequest.child(file, "Size") == null) {
                append(file, "Size", String.valueOf(content == null ? 0 : Base64.getMimeDecoder().decode(content).length));
            }
        }
        final Item item = new Item(newId("I"), folderId, element, ++mCounter);
        mItems.put(item.id, item);
        event("CreatedEvent", item);
        return item;
    }

    /** Queues the change for each subscription that watches the item's folder. */
    private void event(String type, Item item) {
        for (Subscription subscription : mSubscriptions.values()) {
            if (subscription.folderIds.contains(item.folderId)) {
                subscription.events.add(new String[]{type, item.id, item.folderId});
            }
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String expected = "Basic " + Base64.getEncoder().encodeToString((mUser + ":" + mPassword).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            final Document request = EwsRequest.parse(exchange.getRequestBody().readAllBytes());
            if (AUTODISCOVER.equals(exchange.getRequestURI().getPath())) {
                autodiscover(exchange, request);
                return;
            }
            final Element operation = request == null ? null
                    : EwsRequest.child(EwsRequest.child(request.getDocumentElement(), "Body"), "*");
            if (operation != null && "GetStreamingEvents".equals(operation.getLocalName())) {
                streamEvents(exchange, operation);
                return;
            }
            String body;
            int code = 200;
            synchronized (this) {
                body = operation == null ? null : answer(operation);
            }
            if (body == null) {
                code = 500;
                body = "<s:Fault><faultcode>s:Client</faultcode><faultstring>ErrorInvalidRequest</faultstring></s:Fault>";
            }
            respond(exchange, code, envelope(operation == null ? "" : operation.getLocalName(), body));
        } catch (IOException | RuntimeException e) {
            if (exchange.getResponseCode() == -1) {
                exchange.sendResponseHeaders(500, -1);
            }
        } finally {
            exchange.close();
        }
    }

    /** The SOAP envelope of an operation's answer; messages not yet inside their XResponse element get it. */
    private static String envelope(String operation, String body) {
        final String name = operation.replace("Request", "");
        if (!body.startsWith("<m:" + name + "Response" + NS) && !body.startsWith("<s:Fault")) {
            body = "<m:" + name + "Response" + NS + "><m:ResponseMessages>" + body + "</m:ResponseMessages></m:" + name + "Response>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + EwsRequest.SOAP + "\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    private static void respond(HttpExchange exchange, int code, String xml) throws IOException {
        final byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** POX autodiscover: the EWS URL (on the host the request reached) of a known address. */
    private void autodiscover(HttpExchange exchange, Document request) throws IOException {
        final String email = request == null ? null : EwsRequest.text(request.getDocumentElement(), "EMailAddress");
        final boolean known;
        synchronized (this) {
            known = email != null && (mUser.equalsIgnoreCase(email.trim()) || mUsers.containsKey(email.trim().toLowerCase()));
        }
        respond(exchange, 200, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/"
                + "autodiscover/responseschema/2006\"><Response xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/outlook/"
                + "responseschema/2006a\">" + (known ? "<Account><AccountType>email</AccountType><Action>settings</Action><Protocol>"
                + "<Type>EXCH</Type><EwsUrl>http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "</EwsUrl></Protocol></Account>"
                : "<Error><ErrorCode>500</ErrorCode><Message>The email address can't be found.</Message></Error>")
                + "</Response></Autodiscover>");
    }

    /**
     * GetStreamingEvents: a chunked answer holding one notification per change of the subscription's folders,
     * kept open for the connection timeout, then ConnectionStatus Closed.
     */
    private void streamEvents(HttpExchange exchange, Element operation) throws IOException {
        final Subscription subscription;
        synchronized (this) {
            subscription = mSubscriptions.get(EwsRequest.text(operation, "SubscriptionId"));
        }
        exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream os = exchange.getResponseBody()) {
            if (subscription == null) {
                os.write(envelope("GetStreamingEvents", error("GetStreamingEvents", "ErrorSubscriptionNotFound")).getBytes(StandardCharsets.UTF_8));
                return;
            }
            final String timeout = EwsRequest.text(operation, "ConnectionTimeout");
            final long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(timeout == null ? 1 : Integer.parseInt(timeout.trim()));
            String[] event = subscription.events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            while (event != null) {
                os.write(envelope("GetStreamingEvents", success("GetStreamingEvents", "<m:Notifications><m:Notification>"
                        + "<t:SubscriptionId>" + subscription.id + "</t:SubscriptionId><t:" + event[0] + "><t:TimeStamp>" + Instant.now()
                        + "</t:TimeStamp><t:ItemId Id=\"" + event[1] + "\"/><t:ParentFolderId Id=\"" + event[2] + "\"/></t:" + event[0]
                        + "></m:Notification></m:Notifications>")).getBytes(StandardCharsets.UTF_8));
                os.flush();
                event = subscription.events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            }
            os.write(envelope("GetStreamingEvents", success("GetStreamingEvents", "<m:ConnectionStatus>Closed</m:ConnectionStatus>"))
                    .getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The response messages of one operation; null for an operation this server does not answer. */
    private String answer(Element operation) {
        switch (operation.getLocalName()) {
            case "SyncFolderHierarchy": return syncFolderHierarchy(operation);
            case "GetFolder": return getFolder(operation);
            case "SyncFolderItems": return syncFolderItems(operation);
            case "GetItem": return getItem(operation);
            case "CreateItem": return createItem(operation);
            case "UpdateItem": return updateItem(operation);
            case "DeleteItem": return deleteItem(operation);
            case "GetAttachment": return getAttachment(operation);
            case "Subscribe": return subscribe(operation);
            case "FindPeople": return findPeople(operation);
            case "GetUserPhoto": return getUserPhoto(operation);
            case "GetServerTimeZones": return getServerTimeZones();
            case "GetUserAvailabilityRequest": return getUserAvailability(operation);
            default: return null;
        }
    }

    private static String success(String operation, String content) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + content + "</m:" + operation + "ResponseMessage>";
    }

    private static String error(String operation, String code) {
        return "<m:" + operation + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + code + "</m:MessageText>"
                + "<m:ResponseCode>" + code + "</m:ResponseCode></m:" + operation + "ResponseMessage>";
    }

    /** The folder a FolderId or DistinguishedFolderId element names, or null. */
    private Folder folderOf(Element id) {
        if (id == null) {
            return null;
        }
        return "DistinguishedFolderId".equals(id.getLocalName()) ? mFolders.get(folderId(id.getAttribute("Id"))) : mFolders.get(id.getAttribute("Id"));
    }

    // ---- folders ----

    private String syncFolderHierarchy(Element operation) {
        final String state = EwsRequest.text(operation, "SyncState");
        final Map<String, Integer> known = state == null ? new HashMap<>() : mFolderStates.get(state);
        if (known == null) {
            return error("SyncFolderHierarchy", "ErrorInvalidSyncStateData");
        }
        final StringBuilder changes = new StringBuilder();
        final Map<String, Integer> next = new HashMap<>();
        for (String id : known.keySet()) {
            if (!mFolders.containsKey(id)) {
                changes.append("<t:Delete><t:FolderId Id=\"").append(id).append("\"/></t:Delete>");
            }
        }
        for (Folder folder : mFolders.values()) {
            if (folder.owner != null) {
                continue; // another user's folder: not in the user's hierarchy
            }
            final Integer held = known.get(folder.id);
            next.put(folder.id, folder.version);
            if (held == null || held != folder.version) {
                final String tag = held == null ? "Create" : "Update";
                changes.append("<t:").append(tag).append('>').append(folder.xml(false)).append("</t:").append(tag).append('>');
            }
        }
        final String newState = "H" + (++mCounter);
        mFolderStates.put(newState, next);
        return success("SyncFolderHierarchy", "<m:SyncState>" + newState + "</m:SyncState>"
                + "<m:IncludesLastFolderInRange>true</m:IncludesLastFolderInRange><m:Changes>" + changes + "</m:Changes>");
    }

    private String getFolder(Element operation) {
        final boolean permissions = operation.getElementsByTagNameNS(T, "AdditionalProperties").getLength() > 0;
        final StringBuilder out = new StringBuilder();
        for (Element id : EwsRequest.children(EwsRequest.child(operation, "FolderIds"), "*")) {
            final Folder folder = folderOf(id);
            out.append(folder == null ? error("GetFolder", "ErrorFolderNotFound")
                    : "None".equals(folder.level(mUser)) ? error("GetFolder", "ErrorAccessDenied")
                    : success("GetFolder", "<m:Folders>" + folder.xml(permissions) + "</m:Folders>"));
        }
        return out.toString();
    }

    // ---- items ----

    private String syncFolderItems(Element operation) {
        final Folder folder = folderOf(EwsRequest.child(EwsRequest.child(operation, "SyncFolderId"), "*"));
        if (folder == null) {
            return error("SyncFolderItems", "ErrorFolderNotFound");
        }
        if ("None".equals(folder.level(mUser)) || "FreeBusyTimeOnly".equals(folder.level(mUser))) {
            return error("SyncFolderItems", "ErrorAccessDenied");
        }
        final String state = EwsRequest.text(operation, "SyncState");
        final Map<String, Integer> known = state == null ? new HashMap<>() : mItemStates.get(state);
        if (known == null || (state != null && !state.startsWith(folder.id + "/"))) {
            return error("SyncFolderItems", "ErrorInvalidSyncStateData");
        }
        final String max = EwsRequest.text(operation, "MaxChangesReturned");
        final int window = max == null ? 512 : Integer.parseInt(max.trim());
        final Map<String, Integer> next = new HashMap<>(known);
        final StringBuilder changes = new StringBuilder();
        int count = 0;
        for (String id : known.keySet()) {
            final Item item = mItems.get(id);
            if ((item == null || !item.folderId.equals(folder.id)) && count++ < window) {
                changes.append("<t:Delete><t:ItemId Id=\"").append(id).append("\"/></t:Delete>");
                next.remove(id);
            }
        }
        for (Item item : mItems.values()) {
            final Integer held = known.get(item.id);
            if (item.folderId.equals(folder.id) && (held == null || held != item.version) && count++ < window) {
                final String tag = held == null ? "Create" : "Update";
                changes.append("<t:").append(tag).append("><t:").append(item.element.getLocalName()).append('>')
                        .append(item.idXml()).append("</t:").append(item.element.getLocalName()).append("></t:").append(tag).append('>');
                next.put(item.id, item.version);
            }
        }
        final String newState = folder.id + "/" + (++mCounter);
        mItemStates.put(newState, next);
        return success("SyncFolderItems", "<m:SyncState>" + newState + "</m:SyncState><m:IncludesLastItemInRange>"
                + (count <= window) + "</m:IncludesLastItemInRange><m:Changes>" + changes + "</m:Changes>");
    }

    private String getItem(Element operation) {
        final StringBuilder out = new StringBuilder();
        for (Element id : EwsRequest.children(EwsRequest.child(operation, "ItemIds"), "ItemId")) {
            final Item item = mItems.get(id.getAttribute("Id"));
            out.append(item == null ? error("GetItem", "ErrorItemNotFound") : success("GetItem", "<m:Items>" + item.xml() + "</m:Items>"));
        }
        return out.toString();
    }

    private String createItem(Element operation) {
        final Folder folder = folderOf(EwsRequest.child(EwsRequest.child(operation, "SavedItemFolderId"), "*"));
        final StringBuilder out = new StringBuilder();
        for (Element element : EwsRequest.children(EwsRequest.child(operation, "Items"), "*")) {
            final Element mime = EwsRequest.child(element, "MimeContent");
            Element stored = (Element) mStore.importNode(mime == null ? element : parseMime(mime.getTextContent()), true);
            if (folder == null) {
                out.append(error("CreateItem", "ErrorFolderNotFound"));
            } else {
                final Item item = store(folder.id, stored);
                out.append(success("CreateItem", "<m:Items><t:" + stored.getLocalName() + ">" + item.idXml()
                        + "</t:" + stored.getLocalName() + "></m:Items>"));
            }
        }
        return out.toString();
    }

    /** A Message of the sent MIME: its Subject, From, To, Cc, date and first text part. */
    private Element parseMime(String base64) {
        final String mime = new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8).replace("\r\n", "\n");
        final Map<String, String> headers = new HashMap<>();
        String body = headers(mime, headers);
        final Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(headers.getOrDefault("content-type", ""));
        final Map<String, String> partHeaders = new HashMap<>(headers);
        if (boundary.find()) {
            final String[] parts = body.split("--" + Pattern.quote(boundary.group(1)));
            partHeaders.clear();
            body = parts.length > 1 ? headers(parts[1].replaceFirst("^\n", ""), partHeaders) : "";
        }
        if ("base64".equalsIgnoreCase(partHeaders.getOrDefault("content-transfer-encoding", "").trim())) {
            body = new String(Base64.getMimeDecoder().decode(body.trim()), StandardCharsets.UTF_8);
        }
        final Element message = mStore.createElementNS(T, "t:Message");
        append(message, "ItemClass", "IPM.Note");
        append(message, "Subject", decodeWord(headers.getOrDefault("subject", "")));
        append(message, "Body", body).setAttribute("BodyType", partHeaders.getOrDefault("content-type", "").contains("html") ? "HTML" : "Text");
        append(message, "DateTimeReceived", Instant.ofEpochSecond(Instant.now().getEpochSecond()).toString());
        for (String[] field : new String[][]{{"to", "ToRecipients"}, {"cc", "CcRecipients"}, {"from", "From"}}) {
            if (headers.containsKey(field[0])) {
                final Element list = append(message, field[1], null);
                for (String address : headers.get(field[0]).split(",")) {
                    final Matcher m = Pattern.compile("<([^>]+)>").matcher(address);
                    append(append(list, "Mailbox", null), "EmailAddress", m.find() ? m.group(1) : address.trim());
                }
            }
        }
        append(message, "IsRead", "true");
        return message;
    }

    /** Reads the header lines of a MIME part into {@code headers} (lower-case names); gives the rest. */
    private static String headers(String part, Map<String, String> headers) {
        final int end = part.indexOf("\n\n");
        for (String line : (end < 0 ? part : part.substring(0, end)).replaceAll("\n[ \t]+", " ").split("\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return end < 0 ? "" : part.substring(end + 2);
    }

    /** Decodes RFC 2047 B-encoded words. */
    private static String decodeWord(String text) {
        final Matcher m = Pattern.compile("=\\?[^?]+\\?[bB]\\?([^?]*)\\?=").matcher(text);
        final StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, Matcher.quoteReplacement(new String(Base64.getDecoder().decode(m.group(1)), StandardCharsets.UTF_8)));
        }
        return m.appendTail(sb).toString();
    }

    private Element append(Element parent, String tag, String text) {
        final Element element = (Element) parent.appendChild(mStore.createElementNS(T, "t:" + tag));
        if (text != null) {
            element.setTextContent(text);
        }
        return element;
    }

    private String updateItem(Element operation) {
        final StringBuilder out = new StringBuilder();
        for (Element change : EwsRequest.children(EwsRequest.child(operation, "ItemChanges"), "ItemChange")) {
            final Element id = EwsRequest.child(change, "ItemId");
            final Item item = mItems.get(id.getAttribute("Id"));
            if (item == null) {
                out.append(error("UpdateItem", "ErrorItemNotFound"));
                continue;
            }
            for (Element update : EwsRequest.children(EwsRequest.child(change, "Updates"), "*")) {
                final Element uri = EwsRequest.child(update, "*");
                final String field = uri.getAttribute("FieldURI").replaceFirst("^\\w+:", "");
                final Element value = EwsRequest.child(EwsRequest.child(update, item.element.getLocalName()), "*");
                if ("IndexedFieldURI".equals(uri.getLocalName())) {
                    updateEntry(item.element, value, uri.getAttribute("FieldIndex"));
                } else {
                    final Element old = EwsRequest.child(item.element, field);
                    if (old != null) {
                        item.element.removeChild(old);
                    }
                    if (value != null) {
                        item.element.appendChild(mStore.importNode(value, true));
                    }
                }
            }
            item.version = ++mCounter;
            event("ModifiedEvent", item);
            out.append(success("UpdateItem", "<m:Items><t:" + item.element.getLocalName() + ">" + item.idXml()
                    + "</t:" + item.element.getLocalName() + "></m:Items>"));
        }
        return out.toString();
    }

    /** Sets one Entry of a dictionary field (EmailAddresses, PhoneNumbers) of an item. */
    private void updateEntry(Element item, Element dictionary, String key) {
        Element target = EwsRequest.child(item, dictionary.getLocalName());
        if (target == null) {
            target = append(item, dictionary.getLocalName(), null);
        }
        for (Element entry : EwsRequest.children(target, "Entry")) {
            if (key.equals(entry.getAttribute("Key"))) {
                target.removeChild(entry);
            }
        }
        target.appendChild(mStore.importNode(EwsRequest.child(dictionary, "Entry"), true));
    }

    /** DeleteItem as the client sends it (MoveToDeletedItems): the item goes to Deleted Items. */
    private String deleteItem(Element operation) {
        final String trash = folderId("deleteditems");
        final StringBuilder out = new StringBuilder();
        for (Element id : EwsRequest.children(EwsRequest.child(operation, "ItemIds"), "ItemId")) {
            final Item item = mItems.remove(id.getAttribute("Id"));
            if (item == null) {
                out.append(error("DeleteItem", "ErrorItemNotFound"));
                continue;
            }
            event("DeletedEvent", item);
            if (trash != null && !trash.equals(item.folderId)) {
                store(trash, item.element); // a moved item gets a new id
            }
            out.append(success("DeleteItem", ""));
        }
        return out.toString();
    }

    private String getAttachment(Element operation) {
        final StringBuilder out = new StringBuilder();
        for (Element id : EwsRequest.children(EwsRequest.child(operation, "AttachmentIds"), "AttachmentId")) {
            Element found = null;
            for (Item item : mItems.values()) {
                for (Element file : EwsRequest.children(EwsRequest.child(item.element, "Attachments"), "FileAttachment")) {
                    found = id.getAttribute("Id").equals(EwsRequest.attribute(file, "AttachmentId", "Id")) ? file : found;
                }
            }
            out.append(found == null ? error("GetAttachment", "ErrorItemNotFound") : success("GetAttachment", "<m:Attachments>"
                    + serialize(found).replace("</t:FileAttachment>", "<t:Content>" + EwsRequest.text(found, "Content")
                    + "</t:Content></t:FileAttachment>") + "</m:Attachments>"));
        }
        return out.toString();
    }

    private String subscribe(Element operation) {
        final Subscription subscription = new Subscription(newId("S"));
        for (Element id : EwsRequest.children(EwsRequest.child(EwsRequest.child(operation, "*"), "FolderIds"), "*")) {
            final Folder folder = folderOf(id);
            if (folder == null) {
                return error("Subscribe", "ErrorFolderNotFound");
            }
            subscription.folderIds.add(folder.id);
        }
        mSubscriptions.put(subscription.id, subscription);
        return success("Subscribe", "<m:SubscriptionId>" + subscription.id + "</m:SubscriptionId>");
    }

    private String findPeople(Element operation) {
        final String query = EwsRequest.text(operation, "QueryString").trim().toLowerCase();
        final StringBuilder people = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, String[]> user : mUsers.entrySet()) {
            if (user.getKey().contains(query) || user.getValue()[0].toLowerCase().contains(query)) {
                count++;
                people.append("<t:Persona><t:PersonaId Id=\"").append(user.getValue()[1]).append("\"/><t:DisplayName>")
                        .append(EwsRequest.escape(user.getValue()[0])).append("</t:DisplayName><t:EmailAddress><t:EmailAddress>")
                        .append(user.getKey()).append("</t:EmailAddress></t:EmailAddress></t:Persona>");
            }
        }
        return "<m:FindPeopleResponse" + NS + " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:People>" + people
                + "</m:People><m:TotalNumberOfPeopleInView>" + count + "</m:TotalNumberOfPeopleInView></m:FindPeopleResponse>";
    }

    private String getUserPhoto(Element operation) {
        final byte[] photo = mPhotos.get(EwsRequest.text(operation, "Email").trim().toLowerCase());
        return "<m:GetUserPhotoResponse" + NS + (photo == null ? " ResponseClass=\"Error\"><m:ResponseCode>ErrorItemNotFound</m:ResponseCode>"
                : " ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:HasChanged>true</m:HasChanged><m:PictureData>"
                + Base64.getEncoder().encodeToString(photo) + "</m:PictureData>") + "</m:GetUserPhotoResponse>";
    }

    private String getServerTimeZones() {
        final StringBuilder definitions = new StringBuilder();
        mTimeZones.forEach((id, name) -> definitions.append("<t:TimeZoneDefinition Id=\"").append(EwsRequest.escape(id))
                .append("\" Name=\"").append(EwsRequest.escape(name)).append("\"/>"));
        return success("GetServerTimeZones", "<m:TimeZoneDefinitions>" + definitions + "</m:TimeZoneDefinitions>");
    }

    /** The busy times of the user's default calendar within the requested window (UTC, as asked with bias 0). */
    private String getUserAvailability(Element operation) {
        final String calendar = folderId("calendar");
        final StringBuilder out = new StringBuilder("<m:GetUserAvailabilityResponse" + NS + "><m:FreeBusyResponseArray><m:FreeBusyResponse>");
        if (!mUser.equalsIgnoreCase(EwsRequest.text(operation, "Address")) || calendar == null) {
            out.append("<m:ResponseMessage ResponseClass=\"Error\"><m:MessageText>ErrorMailRecipientNotFound</m:MessageText>"
                    + "<m:ResponseCode>ErrorMailRecipientNotFound</m:ResponseCode></m:ResponseMessage>");
        } else {
            final Instant from = Instant.parse(EwsRequest.text(operation, "StartTime").trim() + "Z");
            final Instant to = Instant.parse(EwsRequest.text(operation, "EndTime").trim() + "Z");
            out.append("<m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>"
                    + "<m:FreeBusyView><t:FreeBusyViewType>FreeBusy</t:FreeBusyViewType><t:CalendarEventArray>");
            for (Item item : items(calendar)) {
                final String type = item.value("LegacyFreeBusyStatus") == null ? "Busy" : item.value("LegacyFreeBusyStatus");
                final Instant start = Instant.parse(item.value("Start").trim());
                final Instant end = Instant.parse(item.value("End").trim());
                if (!"Free".equals(type) && start.isBefore(to) && end.isAfter(from)) {
                    out.append("<t:CalendarEvent><t:StartTime>").append(start.toString().replace("Z", "")).append("</t:StartTime><t:EndTime>")
                            .append(end.toString().replace("Z", "")).append("</t:EndTime><t:BusyType>").append(type)
                            .append("</t:BusyType></t:CalendarEvent>");
                }
            }
            out.append("</t:CalendarEventArray></m:FreeBusyView>");
        }
        return out.append("</m:FreeBusyResponse></m:FreeBusyResponseArray></m:GetUserAvailabilityResponse>").toString();
    }

    /** An element (of the store or a request) as XML with the t: prefix; an attachment's Content is left out. */
    static String serialize(Node node) {
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            return EwsRequest.escape(node.getNodeValue());
        }
        if (node.getNodeType() != Node.ELEMENT_NODE
                || ("Content".equals(node.getLocalName()) && "FileAttachment".equals(node.getParentNode().getLocalName()))) {
            return "";
        }
        final StringBuilder sb = new StringBuilder("<t:").append(node.getLocalName());
        final NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            final Node a = attributes.item(i);
            if (!a.getNodeName().startsWith("xmlns")) {
                sb.append(' ').append(a.getLocalName() != null ? a.getLocalName() : a.getNodeName())
                        .append("=\"").append(EwsRequest.escape(a.getNodeValue())).append('"');
            }
        }
        sb.append('>');
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            sb.append(serialize(child));
        }
        return sb.append("</t:").append(node.getLocalName()).append('>').toString();
    }

    // ---- the model ----

    static final class Folder {
        public final String id;
        public final String distinguished;
        public final String folderClass;
        public String displayName;
        /** The mailbox the folder is in: null for the user's own. */
        String owner;
        int version;
        /** User address (or "Default") -> permission level. */
        final Map<String, String> permissions = new LinkedHashMap<>();

        Folder(String id, String distinguished, String displayName, String folderClass, int version) {
            this.id = id;
            this.distinguished = distinguished;
            this.displayName = displayName;
            this.folderClass = folderClass;
            this.version = version;
        }

        /** The permission level of a user: their own, else the Default one. */
        String level(String user) {
            return permissions.getOrDefault(user, permissions.get("Default"));
        }

        String xml(boolean withPermissions) {
            final boolean calendar = "IPF.Appointment".equals(folderClass);
            final String tag = calendar ? "CalendarFolder" : "IPF.Contact".equals(folderClass) ? "ContactsFolder"
                    : "IPF.Task".equals(folderClass) ? "TasksFolder" : "Folder";
            final StringBuilder sb = new StringBuilder("<t:").append(tag).append("><t:FolderId Id=\"").append(id)
                    .append("\" ChangeKey=\"C").append(version).append("\"/><t:FolderClass>").append(folderClass)
                    .append("</t:FolderClass><t:DisplayName>").append(EwsRequest.escape(displayName)).append("</t:DisplayName>");
            if (withPermissions) {
                final String p = calendar ? "CalendarPermission" : "Permission";
                sb.append("<t:").append(p).append("Set><t:").append(p).append("s>");
                permissions.forEach((user, level) -> {
                    final String[] rights = LEVELS.get(level);
                    sb.append("<t:").append(p).append("><t:UserId>").append("Default".equals(user)
                                    ? "<t:DistinguishedUser>Default</t:DistinguishedUser>"
                                    : "<t:PrimarySmtpAddress>" + EwsRequest.escape(user) + "</t:PrimarySmtpAddress>")
                            .append("</t:UserId><t:CanCreateItems>").append(rights[3]).append("</t:CanCreateItems>")
                            .append("<t:EditItems>").append(rights[1]).append("</t:EditItems><t:DeleteItems>").append(rights[2])
                            .append("</t:DeleteItems><t:IsFolderOwner>").append(rights[4]).append("</t:IsFolderOwner><t:ReadItems>")
                            .append(rights[0]).append("</t:ReadItems><t:").append(p).append("Level>").append(level)
                            .append("</t:").append(p).append("Level></t:").append(p).append('>');
                });
                sb.append("</t:").append(p).append("s></t:").append(p).append("Set>");
            }
            return sb.append("</t:").append(tag).append('>').toString();
        }
    }

    /** A streaming subscription: the folders it watches and the changes not yet streamed. */
    static final class Subscription {
        final String id;
        final java.util.Set<String> folderIds = new java.util.HashSet<>();
        final LinkedBlockingQueue<String[]> events = new LinkedBlockingQueue<>();

        Subscription(String id) {
            this.id = id;
        }
    }

    /** One item: its EWS element (Message, CalendarItem, Contact, Task) without ids; the change key follows its version. */
    public static final class Item {
        private final String id;
        private final String folderId;
        private final Element element;
        private int version;

        Item(String id, String folderId, Element element, int version) {
            this.id = id;
            this.folderId = folderId;
            this.element = element;
            this.version = version;
        }

        public String id() {
            return id;
        }

        String changeKey() {
            return "CK" + version;
        }

        String idXml() {
            return "<t:ItemId Id=\"" + id + "\" ChangeKey=\"" + changeKey() + "\"/>";
        }

        String xml() {
            final String tag = element.getLocalName();
            final String inner = serialize(element);
            return "<t:" + tag + ">" + idXml() + "<t:ParentFolderId Id=\"" + folderId + "\"/>"
                    + inner.substring(inner.indexOf('>') + 1);
        }

        /** The text of a field, e.g. value("Subject"), value("IsRead"); null when absent. */
        public String value(String field) {
            final Element e = EwsRequest.child(element, field);
            return e == null ? null : e.getTextContent();
        }
    }
}

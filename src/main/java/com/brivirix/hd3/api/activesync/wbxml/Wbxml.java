package com.brivirix.hd3.api.activesync.wbxml;

import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.HexStringElement;
import com.brivirix.hd3.api.base.protocol.namespace.NxAttribute;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ActiveSync WBXML (MS-ASWBXML): WBXML 1.3, public id 1, UTF-8, no string table; tags by code page
 * and token, text as STR_I, binary (HexStringElement) as OPAQUE. Only the code pages and tags that the
 * element model and the EAS jobs use are known; an unknown tag is decoded under the name "0xNN" (an
 * unknown page as "PageN"), which encodes back to the same token.
 */
public final class Wbxml {
    private static final int SWITCH_PAGE = 0x00;
    private static final int END = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;
    private static final int CONTENT = 0x40;
    private static final int ATTRIBUTES = 0x80;

    private static final Map<String, Integer> PAGES = new HashMap<>();
    private static final Map<Integer, String> PAGE_NAMES = new HashMap<>();
    /** "page:tag" -> token, and page * 256 + token -> tag. */
    private static final Map<String, Integer> TOKENS = new HashMap<>();
    private static final Map<Integer, String> TAGS = new HashMap<>();

    static {
        page(0, "AirSync");
        run(0, 0x05, "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey", "ClientId", "ServerId",
                "Status", "Collection", "Class");
        run(0, 0x12, "CollectionId", "GetChanges", "MoreAvailable", "WindowSize", "Commands", "Options",
                "FilterType");
        run(0, 0x1C, "Collections", "ApplicationData");
        run(0, 0x21, "SoftDelete", "MIMESupport");
        run(0, 0x23, "MIMETruncation");

        page(1, "Contacts");
        run(1, 0x05, "Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday", "Body");
        run(1, 0x0C, "Business2PhoneNumber", "BusinessAddressCity", "BusinessAddressCountry",
                "BusinessAddressPostalCode", "BusinessAddressState", "BusinessAddressStreet", "BusinessFaxNumber",
                "BusinessPhoneNumber", "CarPhoneNumber", "Categories", "Category", "Children", "Child",
                "CompanyName", "Department", "Email1Address", "Email2Address", "Email3Address", "FileAs",
                "FirstName", "Home2PhoneNumber", "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode",
                "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber", "HomePhoneNumber", "JobTitle", "LastName",
                "MiddleName", "MobilePhoneNumber", "OfficeLocation", "OtherAddressCity", "OtherAddressCountry",
                "OtherAddressPostalCode", "OtherAddressState", "OtherAddressStreet", "PagerNumber",
                "RadioPhoneNumber", "Spouse", "Suffix", "Title", "WebPage", "YomiCompanyName", "YomiFirstName",
                "YomiLastName");
        run(1, 0x3C, "Picture");

        page(2, "Email");
        run(2, 0x0C, "Body", "BodySize", "BodyTruncated", "DateReceived");
        run(2, 0x11, "DisplayTo", "Importance", "MessageClass", "Subject", "Read", "To", "Cc", "From", "ReplyTo",
                "AllDayEvent", "Categories", "Category", "DtStamp", "EndTime", "InstanceType", "BusyStatus",
                "Location", "MeetingRequest", "Organizer", "RecurrenceId", "Reminder", "ResponseRequested",
                "Recurrences", "Recurrence", "Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth",
                "WeekOfMonth", "MonthOfYear", "StartTime", "Sensitivity", "TimeZone", "GlobalObjId", "ThreadTopic",
                "MIMEData", "MIMETruncated", "MIMESize", "InternetCPID", "Flag", "Status", "ContentClass",
                "FlagType", "CompleteTime", "DisallowNewTimeProposal");

        page(4, "Calendar");
        run(4, 0x05, "Timezone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name", "Body");
        run(4, 0x0D, "BusyStatus", "Categories", "Category", "Compressed_RTF", "DtStamp", "EndTime", "Exception",
                "Exceptions", "Deleted", "ExceptionStartTime", "Location", "MeetingStatus", "OrganizerEmail",
                "OrganizerName", "Recurrence", "Type", "Until", "Occurrences", "Interval", "DayOfWeek", "DayOfMonth",
                "WeekOfMonth", "MonthOfYear", "Reminder", "Sensitivity", "Subject", "StartTime", "UID",
                "AttendeeStatus", "AttendeeType");
        run(4, 0x33, "DisallowNewTimeProposal", "ResponseRequested", "AppointmentReplyTime", "ResponseType",
                "CalendarType", "IsLeapMonth", "FirstDayOfWeek", "OnlineMeetingConfLink",
                "OnlineMeetingExternalLink", "ClientUid");

        page(6, "GetItemEstimate");
        run(6, 0x05, "GetItemEstimate");
        run(6, 0x07, "Collections", "Collection", "Class", "CollectionId");
        run(6, 0x0C, "Estimate", "Response", "Status");

        page(7, "FolderHierarchy");
        run(7, 0x07, "DisplayName", "ServerId", "ParentId", "Type");
        run(7, 0x0C, "Status");
        run(7, 0x0E, "Changes", "Add", "Delete", "Update", "SyncKey");
        run(7, 0x16, "FolderSync", "Count");

        page(8, "MeetingResponse");
        run(8, 0x05, "CalendarId", "CollectionId", "MeetingResponse", "RequestId", "Request", "Result", "Status",
                "UserResponse");
        run(8, 0x0E, "InstanceId");
        run(8, 0x10, "ProposedStartTime", "ProposedEndTime", "SendResponse");

        page(9, "Tasks");
        run(9, 0x05, "Body", "BodySize", "BodyTruncated", "Categories", "Category", "Complete", "DateCompleted",
                "DueDate", "UtcDueDate", "Importance", "Recurrence", "Type", "Start", "Until", "Occurrences",
                "Interval", "DayOfMonth", "DayOfWeek", "WeekOfMonth", "MonthOfYear", "Regenerate", "DeadOccur",
                "ReminderSet", "ReminderTime", "Sensitivity", "StartDate", "UtcStartDate", "Subject",
                "CompressedRTF", "OrdinalDate", "SubOrdinalDate", "CalendarType", "IsLeapMonth", "FirstDayOfWeek");

        page(12, "Contacts2");
        run(12, 0x05, "CustomerId", "GovernmentId", "IMAddress", "IMAddress2", "IMAddress3", "ManagerName",
                "CompanyMainPhone", "AccountName", "NickName", "MMS");

        page(13, "Ping");
        run(13, 0x05, "Ping");
        run(13, 0x07, "Status", "HeartbeatInterval", "Folders", "Folder", "Id", "Class", "MaxFolders");

        page(14, "Provision");
        run(14, 0x05, "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data", "Status", "RemoteWipe",
                "EASProvisionDoc");
        run(14, 0x13, "AttachmentsEnabled");
        run(14, 0x29, "AllowHTMLEmail", "MaxEmailAgeFilter");

        page(17, "AirSyncBase");
        run(17, 0x05, "BodyPreference", "Type", "TruncationSize");
        run(17, 0x0A, "Body", "Data", "EstimatedDataSize", "Truncated", "Attachments", "Attachment", "DisplayName",
                "FileReference", "Method", "ContentId", "ContentLocation", "IsInline");
        run(17, 0x1C, "Add", "Delete", "ClientId", "Content", "Location", "Annotation", "Street", "City", "State",
                "Country", "PostalCode", "Latitude", "Longitude", "Accuracy", "Altitude", "AltitudeAccuracy",
                "LocationUri", "InstanceId");
        run(17, 0x17, "ContentType");

        page(18, "Settings");
        run(18, 0x05, "Settings", "Status", "Get", "Set");
        run(18, 0x16, "DeviceInformation", "Model");
        run(18, 0x1A, "OS");
        run(18, 0x1D, "UserInformation", "EmailAddresses", "SmtpAddress", "UserAgent", "EnableOutboundSMS");
        run(18, 0x23, "PrimarySmtpAddress", "Accounts", "Account", "AccountId", "AccountName");

        page(20, "ItemOperations");
        run(20, 0x05, "ItemOperations", "Fetch", "Store", "Options");
        run(20, 0x0B, "Properties");
        run(20, 0x0C, "Data");
        run(20, 0x0D, "Status", "Response");

        page(21, "ComposeMail");
        run(21, 0x05, "SendMail", "SmartForward", "SmartReply", "SaveInSentItems");
        run(21, 0x0B, "Source", "FolderId", "ItemId");
        run(21, 0x10, "Mime", "ClientId", "Status");

        page(22, "Email2");
        run(22, 0x09, "ConversationId", "ConversationIndex", "LastVerbExecuted", "LastVerbExecutionTime",
                "ReceivedAsBcc", "Sender", "CalendarType", "IsLeapMonth");
        run(22, 0x12, "FirstDayOfWeek", "MeetingMessageType");
        run(22, 0x15, "IsDraft", "Bcc");

        page(23, "Notes");
        run(23, 0x05, "Subject", "MessageClass", "LastModifiedDate", "Categories", "Category");

        page(24, "RightsManagement");
        run(24, 0x08, "RightsManagementLicense", "EditAllowed", "ReplyAllowed", "ReplyAllAllowed", "ForwardAllowed",
                "ModifyRecipientsAllowed", "ExtractAllowed", "PrintAllowed", "ExportAllowed",
                "ProgrammaticAccessAllowed", "Owner", "ContentExpiryDate", "TemplateID", "TemplateName",
                "TemplateDescription", "ContentOwner");
    }

    private Wbxml() {
    }

    private static void page(int page, String name) {
        PAGES.put(name, page);
        PAGE_NAMES.put(page, name);
    }

    private static void run(int page, int firstToken, String... tags) {
        for (int i = 0; i < tags.length; i++) {
            TOKENS.put(PAGE_NAMES.get(page) + ":" + tags[i], firstToken + i);
            TAGS.put(page * 256 + firstToken + i, tags[i]);
        }
    }

    // ---- encode

    /**
     * The WBXML document of the element tree. Text marked NxDataType="FilePath" is replaced by the
     * file's content.
     */
    public static byte[] encode(Element root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x03);
        out.write(0x01);
        out.write(0x6A);
        out.write(0x00);
        int[] page = {0};
        write(out, root, page);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Element element, int[] page) {
        Integer pageNumber = PAGES.get(element.namespace());
        Integer token = TOKENS.get(element.namespace() + ":" + element.tag());
        // unknown pages and tags kept by decode as "PageN" / "0xNN"
        if (pageNumber == null && element.namespace().startsWith("Page")) {
            pageNumber = Integer.parseInt(element.namespace().substring(4));
        }
        if (token == null && element.tag().startsWith("0x")) {
            token = Integer.parseInt(element.tag().substring(2), 16);
        }
        if (pageNumber == null || token == null) {
            throw new IllegalArgumentException("no WBXML token for " + element.namespace() + ":" + element.tag());
        }
        if (pageNumber != page[0]) {
            out.write(SWITCH_PAGE);
            out.write(pageNumber);
            page[0] = pageNumber;
        }
        byte[] opaque = null;
        String text = null;
        if (element instanceof StringElement) {
            NxAttribute dataType = element.getAttribute("NxDataType");
            String value = ((StringElement) element).value();
            if (dataType != null && value != null) {
                final boolean uri = "ContentUri".equals(dataType.getValue()); // a file: uri, as attachments hold
                if (!uri && !"FilePath".equals(dataType.getValue())) {
                    throw new IllegalArgumentException("unsupported NxDataType " + dataType.getValue());
                }
                opaque = readFile(uri ? Paths.get(URI.create(value)).toString() : value);
                if (!"Content".equals(element.tag())) {
                    text = new String(opaque, StandardCharsets.UTF_8);
                    opaque = null;
                }
            } else if (element instanceof HexStringElement) {
                opaque = ((HexStringElement) element).bytes();
            } else {
                text = value;
            }
        }
        List<Element> children = element.children();
        boolean hasText = text != null && !text.isEmpty();
        boolean hasOpaque = opaque != null && opaque.length > 0;
        if (!hasText && !hasOpaque && children.isEmpty()) {
            out.write(token);
            return;
        }
        out.write(token | CONTENT);
        if (hasText) {
            out.write(STR_I);
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            out.write(bytes, 0, bytes.length);
            out.write(0x00);
        } else if (hasOpaque) {
            out.write(OPAQUE);
            writeInt(out, opaque.length);
            out.write(opaque, 0, opaque.length);
        }
        for (Element child : children) {
            write(out, child, page);
        }
        out.write(END);
    }

    private static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** WBXML mb_u_int32: 7 bits per byte, high bit set on all but the last. */
    private static void writeInt(ByteArrayOutputStream out, int value) {
        byte[] buf = new byte[5];
        int i = buf.length;
        buf[--i] = (byte) (value & 0x7F);
        value >>>= 7;
        while (value != 0) {
            buf[--i] = (byte) (0x80 | (value & 0x7F));
            value >>>= 7;
        }
        out.write(buf, i, buf.length - i);
    }

    // ---- decode

    /** One parsed tag before it becomes an element: its children, or its text / opaque content. */
    private static final class Node {
        final String mNamespace;
        final String mTag;
        final List<Node> mChildren = new ArrayList<>();
        StringBuilder mText;
        ByteArrayOutputStream mOpaque;

        Node(String namespace, String tag) {
            mNamespace = namespace;
            mTag = tag;
        }
    }

    private static final class Reader {
        final byte[] mData;
        int mPos;
        int mPage;

        Reader(byte[] data) {
            mData = data;
        }

        int next() throws IOException {
            if (mPos >= mData.length) {
                throw new IOException("WBXML ends early");
            }
            return mData[mPos++] & 0xFF;
        }

        int readInt() throws IOException {
            int value = 0;
            for (int i = 0; i < 5; i++) {
                int b = next();
                value = (value << 7) | (b & 0x7F);
                if ((b & 0x80) == 0) {
                    return value;
                }
            }
            throw new IOException("bad mb_u_int32");
        }
    }

    /** The element tree of a WBXML document; its root is the typed command element when known. */
    public static TopLevelElement decode(byte[] data) throws IOException {
        Reader in = new Reader(data);
        in.next(); // version
        if (in.readInt() == 0) { // public id given as a string-table index
            in.readInt();
        }
        in.readInt(); // charset: UTF-8 is assumed
        int tableLength = in.readInt();
        in.mPos += tableLength;
        int token = in.next();
        while (token == SWITCH_PAGE) {
            in.mPage = in.next();
            token = in.next();
        }
        Node root = readNode(in, token);
        TopLevelElement top = Element.createTopLevel(root.mNamespace, root.mTag);
        for (Node child : root.mChildren) {
            top.addChild(toElement(child));
        }
        return top;
    }

    private static Node readNode(Reader in, int token) throws IOException {
        if ((token & ATTRIBUTES) != 0) {
            throw new IOException("WBXML attributes are not used by ActiveSync");
        }
        int id = token & 0x3F;
        String namespace = PAGE_NAMES.get(in.mPage);
        String tag = TAGS.get(in.mPage * 256 + id);
        if (namespace == null) {
            namespace = "Page" + in.mPage;
        }
        if (tag == null) {
            tag = String.format("0x%02X", id);
        }
        Node node = new Node(namespace, tag);
        if ((token & CONTENT) == 0) {
            return node;
        }
        while (true) {
            int next = in.next();
            switch (next) {
                case END:
                    return node;
                case SWITCH_PAGE:
                    in.mPage = in.next();
                    break;
                case STR_I: {
                    int start = in.mPos;
                    while (in.next() != 0) {
                        // scan to the terminator
                    }
                    if (node.mText == null) {
                        node.mText = new StringBuilder();
                    }
                    node.mText.append(new String(in.mData, start, in.mPos - 1 - start, StandardCharsets.UTF_8));
                    break;
                }
                case OPAQUE: {
                    int length = in.readInt();
                    if (length < 0 || in.mPos + length > in.mData.length) {
                        throw new IOException("WBXML opaque data ends early");
                    }
                    if (node.mOpaque == null) {
                        node.mOpaque = new ByteArrayOutputStream();
                    }
                    node.mOpaque.write(in.mData, in.mPos, length);
                    in.mPos += length;
                    break;
                }
                default:
                    if ((next & 0x3F) <= 0x04) {
                        throw new IOException(String.format("WBXML token 0x%02X is not used by ActiveSync", next));
                    }
                    node.mChildren.add(readNode(in, next));
                    break;
            }
        }
    }

    private static Element toElement(Node node) {
        boolean container = !node.mChildren.isEmpty();
        Element element = Element.create(node.mNamespace, node.mTag, container);
        if (container) {
            ContainerElement parent = element instanceof ContainerElement ? (ContainerElement) element
                    : new ContainerElement(node.mNamespace, node.mTag);
            for (Node child : node.mChildren) {
                parent.addChild(toElement(child));
            }
            return parent;
        }
        if (node.mText == null && node.mOpaque == null) {
            return element;
        }
        StringElement leaf = element instanceof StringElement ? (StringElement) element
                : new StringElement(node.mNamespace, node.mTag);
        if (node.mOpaque != null && leaf instanceof HexStringElement) {
            ((HexStringElement) leaf).setBytes(node.mOpaque.toByteArray());
        } else {
            String text = node.mText == null ? "" : node.mText.toString();
            if (node.mOpaque != null) {
                text += new String(node.mOpaque.toByteArray(), StandardCharsets.UTF_8);
            }
            leaf.setValue(text);
        }
        return leaf;
    }
}

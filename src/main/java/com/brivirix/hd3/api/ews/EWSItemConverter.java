package com.brivirix.hd3.api.ews;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Turns an EWS item (Message, CalendarItem, Contact, Task, sticky-note Message) into the ApplicationData
 * the engine's adapters parse, and an adapter's ApplicationData into the EWS item of a CreateItem or the
 * SetItemFields of an UpdateItem. One table per mailbox kind (1 mail .. 5 notes) pairs each EWS field
 * with its EAS property and the form its value takes on each side.
 */
public final class EWSItemConverter {
    /*
     * Forms: T text, B boolean (true/false <-> 1/0), D EAS date (2024-05-01T10:00:00.000Z), C compact EAS
     * date (20240501T100000Z), M mailbox ("Name" <address>), A mailbox address only, L mailbox list,
     * E dictionary entry ("EmailAddresses/EmailAddress1"), S task status (Completed <-> 1), Y body,
     * P place (AirSyncBase:Location), F flag (FlagStatus <-> Email:Flag/Status), "a|b|c" enumeration (index).
     */
    private static final String[][] MAIL = {
            {"ItemClass", "item:ItemClass", "Email:MessageClass", "T"},
            {"Subject", "item:Subject", "Email:Subject", "T"},
            {"Body", "item:Body", "AirSyncBase:Body", "Y"},
            {"DateTimeReceived", "item:DateTimeReceived", "Email:DateReceived", "D"},
            {"Importance", "item:Importance", "Email:Importance", "Low|Normal|High"},
            {"Flag", "item:Flag", "Email:Flag", "F"},
            {"ToRecipients", "message:ToRecipients", "Email:To", "L"},
            {"CcRecipients", "message:CcRecipients", "Email:Cc", "L"},
            {"From", "message:From", "Email:From", "M"},
            {"IsRead", "message:IsRead", "Email:Read", "B"},
    };
    private static final String[][] CALENDAR = {
            {"Subject", "item:Subject", "Calendar:Subject", "T"},
            {"Sensitivity", "item:Sensitivity", "Calendar:Sensitivity", "Normal|Personal|Private|Confidential"},
            {"Body", "item:Body", "AirSyncBase:Body", "Y"},
            {"UID", "calendar:UID", "Calendar:UID", "T"},
            {"Start", "calendar:Start", "Calendar:StartTime", "C"},
            {"End", "calendar:End", "Calendar:EndTime", "C"},
            {"IsAllDayEvent", "calendar:IsAllDayEvent", "Calendar:AllDayEvent", "B"},
            {"LegacyFreeBusyStatus", "calendar:LegacyFreeBusyStatus", "Calendar:BusyStatus", "Free|Tentative|Busy|OOF|WorkingElsewhere"},
            {"Location", "calendar:Location", "AirSyncBase:Location", "P"},
            {"Organizer", "calendar:Organizer", "Calendar:OrganizerEmail", "A"},
    };
    private static final String[][] CONTACTS = {
            {"Body", "item:Body", "AirSyncBase:Body", "Y"},
            {"FileAs", "contacts:FileAs", "Contacts:FileAs", "T"},
            {"GivenName", "contacts:GivenName", "Contacts:FirstName", "T"},
            {"MiddleName", "contacts:MiddleName", "Contacts:MiddleName", "T"},
            {"CompanyName", "contacts:CompanyName", "Contacts:CompanyName", "T"},
            {"EmailAddresses/EmailAddress1", "contacts:EmailAddress", "Contacts:Email1Address", "E"},
            {"EmailAddresses/EmailAddress2", "contacts:EmailAddress", "Contacts:Email2Address", "E"},
            {"EmailAddresses/EmailAddress3", "contacts:EmailAddress", "Contacts:Email3Address", "E"},
            {"PhoneNumbers/BusinessPhone", "contacts:PhoneNumber", "Contacts:BusinessPhoneNumber", "E"},
            {"PhoneNumbers/HomePhone", "contacts:PhoneNumber", "Contacts:HomePhoneNumber", "E"},
            {"PhoneNumbers/MobilePhone", "contacts:PhoneNumber", "Contacts:MobilePhoneNumber", "E"},
            {"Department", "contacts:Department", "Contacts:Department", "T"},
            {"JobTitle", "contacts:JobTitle", "Contacts:JobTitle", "T"},
            {"Surname", "contacts:Surname", "Contacts:LastName", "T"},
    };
    private static final String[][] TASKS = {
            {"Subject", "item:Subject", "Tasks:Subject", "T"},
            {"Body", "item:Body", "AirSyncBase:Body", "Y"},
            {"Importance", "item:Importance", "Tasks:Importance", "Low|Normal|High"},
            {"CompleteDate", "task:CompleteDate", "Tasks:DateCompleted", "D"},
            {"DueDate", "task:DueDate", "Tasks:UtcDueDate", "D"},
            {"DueDate", "task:DueDate", "Tasks:DueDate", "D"},
            {"StartDate", "task:StartDate", "Tasks:UtcStartDate", "D"},
            {"StartDate", "task:StartDate", "Tasks:StartDate", "D"},
            {"Status", "task:Status", "Tasks:Complete", "S"},
    };
    private static final String[][] NOTES = {
            {"ItemClass", "item:ItemClass", "Notes:MessageClass", "T"},
            {"Subject", "item:Subject", "Notes:Subject", "T"},
            {"Body", "item:Body", "AirSyncBase:Body", "Y"},
            {"LastModifiedTime", "item:LastModifiedTime", "Notes:LastModifiedDate", "D"},
    };
    private static final DateTimeFormatter EAS_COMPACT_DATE = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);

    private EWSItemConverter() {
    }

    /** The EWS element of an item of the mailbox kind: Message, CalendarItem, Contact or Task. */
    private static String itemTag(int kind) {
        switch (kind) {
            case MailboxEntity.KIND_CALENDAR: return "CalendarItem";
            case MailboxEntity.KIND_CONTACTS: return "Contact";
            case MailboxEntity.KIND_TASKS: return "Task";
            default: return "Message";
        }
    }

    private static String[][] table(int kind) {
        switch (kind) {
            case MailboxEntity.KIND_CALENDAR: return CALENDAR;
            case MailboxEntity.KIND_CONTACTS: return CONTACTS;
            case MailboxEntity.KIND_TASKS: return TASKS;
            case MailboxEntity.KIND_NOTES: return NOTES;
            default: return MAIL;
        }
    }

    // ---- EWS -> element model ----

    /** The ApplicationData of an EWS item (as GetItem gives it). */
    public static ApplicationDataElement toApplicationData(int kind, org.w3c.dom.Element item) {
        final ApplicationDataElement data = new ApplicationDataElement();
        final org.w3c.dom.Element attachments = EwsRequest.child(item, "Attachments");
        if (attachments != null) {
            data.addChild(attachments(attachments));
        }
        for (String[] row : table(kind)) {
            final String[] path = row[0].split("/");
            final org.w3c.dom.Element field = EwsRequest.child(item, path[0]);
            if (field == null) {
                continue;
            }
            final String[] key = row[2].split(":");
            final String form = row[3];
            switch (form) {
                case "Y":
                    final ContainerElement body = (ContainerElement) Element.create(key[0], key[1], true);
                    final String text = field.getTextContent();
                    body.addString(key[0], "Type", "HTML".equalsIgnoreCase(field.getAttribute("BodyType")) ? "2" : "1");
                    body.addString(key[0], "EstimatedDataSize", String.valueOf(text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length));
                    body.addString(key[0], "Data", text);
                    data.addChild(body);
                    break;
                case "P":
                    final ContainerElement location = (ContainerElement) Element.create(key[0], key[1], true);
                    location.addString(key[0], "DisplayName", field.getTextContent());
                    data.addChild(location);
                    break;
                case "F":
                    final ContainerElement flag = (ContainerElement) Element.create(key[0], key[1], true);
                    final int status = Arrays.asList("NotFlagged", "Complete", "Flagged").indexOf(EwsRequest.text(field, "FlagStatus"));
                    if (status > 0) {
                        flag.addString(key[0], "Status", String.valueOf(status));
                    }
                    data.addChild(flag);
                    break;
                default:
                    final String value = fromEws(form, field, path.length > 1 ? path[1] : null);
                    if (value != null) {
                        data.addString(key[0], key[1], value);
                    }
                    break;
            }
        }
        final String zone = kind == MailboxEntity.KIND_CALENDAR ? EwsRequest.attribute(item, "StartTimeZone", "Id") : null;
        final String zoneId = zone == null ? null : android.icu.util.TimeZone.getIDForWindowsID(zone, null);
        if (zoneId != null) { // the event's own zone, as the TIME_ZONE_INFORMATION blob EAS sends
            data.addString("Calendar", "Timezone", DateTimeUtils.timeZoneToTziString(java.util.TimeZone.getTimeZone(zoneId)));
        }
        return data;
    }

    private static String fromEws(String form, org.w3c.dom.Element field, String entryKey) {
        final String text = field.getTextContent().trim();
        switch (form) {
            case "T": return field.getTextContent();
            case "B": return "true".equalsIgnoreCase(text) ? "1" : "0";
            case "D": return DateTimeUtils.parseMillisToTasksDate(Instant.parse(text).toEpochMilli(), false);
            case "C": return EAS_COMPACT_DATE.format(Instant.parse(text));
            case "S": return "Completed".equals(text) ? "1" : "0";
            case "A": return EwsRequest.text(field, "EmailAddress");
            case "M":
            case "L":
                final List<String> list = new ArrayList<>();
                for (org.w3c.dom.Element mailbox : EwsRequest.children(field, "Mailbox")) {
                    final String address = EwsRequest.text(mailbox, "EmailAddress");
                    final String name = EwsRequest.text(mailbox, "Name");
                    list.add(name == null || name.isEmpty() || name.equals(address) ? address : "\"" + name + "\" <" + address + ">");
                }
                return list.isEmpty() ? null : String.join(", ", list);
            case "E":
                for (org.w3c.dom.Element entry : EwsRequest.children(field, "Entry")) {
                    if (entryKey.equals(entry.getAttribute("Key"))) {
                        return entry.getTextContent();
                    }
                }
                return null;
            default:
                final int index = Arrays.asList(form.split("\\|")).indexOf(text);
                return index < 0 ? null : String.valueOf(index);
        }
    }

    private static ContainerElement attachments(org.w3c.dom.Element attachments) {
        final String ns = "AirSyncBase";
        final ContainerElement list = (ContainerElement) Element.create(ns, "Attachments", true);
        for (org.w3c.dom.Element file : EwsRequest.children(attachments, "*")) {
            final AirSyncBase.AttachmentElement attachment = new AirSyncBase.AttachmentElement();
            final String id = EwsRequest.attribute(file, "AttachmentId", "Id");
            attachment.addString(ns, "DisplayName", EwsRequest.text(file, "Name"));
            attachment.addString(ns, "FileReference", id);
            attachment.addString(ns, "Method", "1");
            attachment.addString(ns, "EstimatedDataSize", EwsRequest.text(file, "Size"));
            attachment.addString(ns, "ContentId", EwsRequest.text(file, "ContentId"));
            attachment.addString(ns, "IsInline", "true".equals(EwsRequest.text(file, "IsInline")) ? "1" : "0");
            attachment.mEwsAttachmentId = id;
            attachment.mMimeType = EwsRequest.text(file, "ContentType");
            list.addChild(attachment);
        }
        return list;
    }

    // ---- element model -> EWS ----

    /** The EWS item (with the t: prefix) of a new item's ApplicationData, for CreateItem. */
    public static String toItemXml(int kind, ApplicationDataElement data) {
        final StringBuilder xml = new StringBuilder("<t:").append(itemTag(kind)).append('>');
        if (kind == MailboxEntity.KIND_NOTES && find(data, "Notes:MessageClass") == null) {
            xml.append("<t:ItemClass>IPM.StickyNote</t:ItemClass>");
        }
        String openDictionary = null;
        String previous = null;
        for (String[] row : table(kind)) {
            final Element value = find(data, row[2]);
            final String[] path = row[0].split("/");
            final String dictionary = row[3].equals("E") ? path[0] : null;
            if (openDictionary != null && !openDictionary.equals(dictionary)) {
                xml.append("</t:").append(openDictionary).append('>');
                openDictionary = null;
            }
            if (value == null || row[0].equals(previous)) {
                continue;
            }
            previous = row[0];
            if (dictionary != null && openDictionary == null) {
                xml.append("<t:").append(dictionary).append('>');
                openDictionary = dictionary;
            }
            xml.append(toEws(row, value));
        }
        if (openDictionary != null) {
            xml.append("</t:").append(openDictionary).append('>');
        }
        return xml.append("</t:").append(itemTag(kind)).append('>').toString();
    }

    /** The SetItemField updates (with the t: prefix) of a changed item's ApplicationData, for UpdateItem. */
    public static String toUpdatesXml(int kind, ApplicationDataElement data) {
        final StringBuilder xml = new StringBuilder();
        String previous = null;
        for (String[] row : table(kind)) {
            final Element value = find(data, row[2]);
            if (value == null || row[0].equals(previous)) {
                continue;
            }
            previous = row[0];
            final String[] path = row[0].split("/");
            xml.append("<t:SetItemField>");
            if (row[3].equals("E")) {
                xml.append("<t:IndexedFieldURI FieldURI=\"").append(row[1]).append("\" FieldIndex=\"").append(path[1]).append("\"/>");
            } else {
                xml.append("<t:FieldURI FieldURI=\"").append(row[1]).append("\"/>");
            }
            xml.append("<t:").append(itemTag(kind)).append('>');
            if (row[3].equals("E")) {
                xml.append("<t:").append(path[0]).append('>').append(toEws(row, value)).append("</t:").append(path[0]).append('>');
            } else {
                xml.append(toEws(row, value));
            }
            xml.append("</t:").append(itemTag(kind)).append("></t:SetItemField>");
        }
        return xml.toString();
    }

    private static Element find(ContainerElement data, String key) {
        final String[] k = key.split(":");
        return data == null ? null : data.child(k[0], k[1]);
    }

    private static String toEws(String[] row, Element value) {
        final String[] path = row[0].split("/");
        final String form = row[3];
        final String text = value instanceof StringElement ? ((StringElement) value).value() : null;
        final String tag = path[0];
        switch (form) {
            case "Y":
                final ContainerElement body = (ContainerElement) value;
                return "<t:Body BodyType=\"" + ("2".equals(body.childValue("AirSyncBase", "Type")) ? "HTML" : "Text") + "\">"
                        + EwsRequest.escape(body.childValue("AirSyncBase", "Data")) + "</t:Body>";
            case "P":
                return element(tag, ((ContainerElement) value).childValue("AirSyncBase", "DisplayName"));
            case "F":
                final String status = ((ContainerElement) value).childValue("Email", "Status");
                return "<t:Flag><t:FlagStatus>" + ("1".equals(status) ? "Complete" : "2".equals(status) ? "Flagged" : "NotFlagged")
                        + "</t:FlagStatus></t:Flag>";
            case "E":
                return "<t:Entry Key=\"" + path[1] + "\">" + EwsRequest.escape(text) + "</t:Entry>";
            case "B":
                return element(tag, "1".equals(text) ? "true" : "false");
            case "D":
                return element(tag, Instant.parse(text).toString());
            case "C":
                return element(tag, Instant.from(EAS_COMPACT_DATE.parse(text)).toString());
            case "S":
                return element(tag, "1".equals(text) ? "Completed" : "NotStarted");
            case "A":
            case "M":
            case "L":
                final StringBuilder mailboxes = new StringBuilder();
                for (String address : text == null ? new String[0] : text.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) { // not inside a quoted name
                    final int lt = address.indexOf('<');
                    final String plain = lt < 0 ? address.trim() : address.substring(lt + 1, address.indexOf('>', lt));
                    mailboxes.append("<t:Mailbox><t:EmailAddress>").append(EwsRequest.escape(plain)).append("</t:EmailAddress></t:Mailbox>");
                }
                return "<t:" + tag + ">" + mailboxes + "</t:" + tag + ">";
            case "T":
                return element(tag, text);
            default:
                final String[] values = form.split("\\|");
                final int index = text == null ? -1 : Integer.parseInt(text.trim());
                return index < 0 || index >= values.length ? "" : element(tag, values[index]);
        }
    }

    private static String element(String tag, String text) {
        return "<t:" + tag + ">" + EwsRequest.escape(text) + "</t:" + tag + ">";
    }
}

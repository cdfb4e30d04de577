package com.brivirix.hd3.api.ews.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.ews.EWSItemConverter;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;
import com.brivirix.hd3.domain.model.ews.EWSSync;
import com.brivirix.hd3.domain.model.ews.IEWSSyncState;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * EWS SyncFolderItems of one folder (and the up-sync of the adapter's local changes).
 * Status 0 = ok, 65561 = no permission on the folder, 131093 = network failure.
 * <p>
 * Drives the adapter as the EAS JobSync does: the adapter's deletes, adds and changes go up as DeleteItem,
 * CreateItem and UpdateItem, and their results come back to it as the Responses of a SyncElement; the
 * server's changes (SyncFolderItems from the mailbox's sync state, then GetItem for the new and changed
 * items) come to it as the Commands of the same SyncElement, with the new SyncState as its SyncKey. An
 * adapter in UpSync mode only sends, in DownSync mode only takes; a calendar adapter (no mode) does both, or,
 * for a calendar the account may see only as free/busy, takes its busy times from GetUserAvailability.
 */
public class EWSJobSyncFolderItems {
    private static final String TAG = "EWSJobSyncFolderItems";
    private static final String AS = AirSync.NAMESPACE;
    /** EAS Sync statuses of the Responses: success, server error, object not found. */
    private static final String OK = "1", FAILED = "6", NOT_FOUND = "8";
    /** Status of a SyncFolderItems the server refused with ErrorInvalidSyncStateData. */
    private static final int STATUS_INVALID_SYNC_STATE = -3;
    /**
     * Item id to the change key of this client's own last CreateItem/UpdateItem of it: SyncFolderItems
     * reports those changes too, and they are skipped while the item still has that change key.
     */
    private static final Map<String, String> sOwnChanges = new ConcurrentHashMap<>();

    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;
    private final BaseJobSyncAdapter mAdapter;
    private final MailboxEntity mMailbox;
    private final EWSJobSyncProxy.Config mConfig;

    private boolean mMoreAvailable;
    private boolean mLooping;
    private String mErrorDetails;

    public EWSJobSyncFolderItems(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                                 FocusedInboxSyncManager prioritySyncManager, BaseJobSyncAdapter adapter,
                                 MailboxEntity mailbox, EWSJobSyncProxy.Config config) {
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mAdapter = adapter;
        mMailbox = mailbox;
        mConfig = config;
    }

    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        final AbstractJobSyncAdapter adapter = (AbstractJobSyncAdapter) mAdapter;
        final EWSSync.SyncMode mode = adapter instanceof IEWSSyncState ? ((IEWSSyncState) adapter).getSyncMode() : null;
        final int kind = MailboxEntity.getKindMailbox(mMailbox.getType());
        final String folderId = mMailbox.getServerId();
        mMoreAvailable = false;
        mLooping = false;
        mErrorDetails = null;

        adapter.onCommandPrepare();
        final AirSync.CollectionElement collection = new AirSync.CollectionElement();
        final AirSync.ResponsesElement responses = new AirSync.ResponsesElement();
        final AirSync.CommandsElement commands = new AirSync.CommandsElement();
        // a calendar the account may see only as free/busy (as the handler decides the Availability mode)
        final int accessLevel = kind == MailboxEntity.KIND_CALENDAR ? mDomainFactory.getCalendarRepository().getCalendarAccessLevel(mMailbox) : 0;
        final boolean availability = mode == EWSSync.SyncMode.Availability || (accessLevel > 0 && accessLevel <= 150);
        int status = 0;
        try {
            if (mode != EWSSync.SyncMode.DownSync && !availability) {
                upSync(adapter, kind, auth, responses);
            }
            if (mode != EWSSync.SyncMode.UpSync) {
                status = availability ? availability(account, auth, commands)
                        : downSync(adapter, kind, folderId, auth, collection, commands);
            }
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, account.getId()).w("sync of %s failed: %s", mMailbox.getDisplayName(), e.getMessage());
            mErrorDetails = e.getMessage();
            status = e.getStatusCode();
        }
        if (status == STATUS_INVALID_SYNC_STATE) {
            // the server no longer knows the sync state: the folder starts over, as JobSync does on status 3
            adapter.cleanup(true, false, false);
            if (adapter.isMaximumRecoveryCount()) {
                return EwsRequest.STATUS_GENERAL_FAILURE;
            }
            try {
                adapter.wipeAndInitSyncKey();
            } catch (IOException e) {
                throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, e);
            }
            mDomainFactory.getMailboxRepository().updateSyncKey(mMailbox, "0", false);
            mMoreAvailable = true;
            return 0;
        }
        if (status != 0 && responses.children().isEmpty()) {
            adapter.cleanup(true, false, false);
            return status;
        }
        collection.addString(AS, "CollectionId", folderId);
        collection.addString(AS, "Status", OK);
        if (!commands.children().isEmpty()) {
            collection.addChild(commands);
        }
        if (!responses.children().isEmpty()) {
            collection.addChild(responses);
        }
        final AirSync.CollectionsElement collections = new AirSync.CollectionsElement();
        collections.addChild(collection);
        final AirSync.SyncElement sync = new AirSync.SyncElement();
        sync.addChild(collections);
        try {
            mMoreAvailable = adapter.parse(folderId, sync);
        } catch (IOException e) {
            throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, e);
        }
        mLooping = adapter.isLooping();
        adapter.cleanup(false, mMoreAvailable, true);
        adapter.onCommandExecuted();
        return status;
    }

    // ---- up: the adapter's local changes ----

    private void upSync(AbstractJobSyncAdapter adapter, int kind, Properties auth, ContainerElement responses) throws JobCommonException {
        final List<DeleteElement> deletes = new ArrayList<>(orEmpty(adapter.getDeleteItemList()));
        final List<AddElement> adds = new ArrayList<>(orEmpty(adapter.getAddItemList()));
        final List<ChangeElement> changes = new ArrayList<>(orEmpty(adapter.getChangeItemList()));
        for (DeleteAndAddItem item : orEmpty(adapter.getDeleteAndAddItemList())) {
            deletes.add(item.getDeleteItem());
            adds.add(item.getAddItem());
        }
        if (adapter.isSupportChildUpSyncItem()) {
            changes.addAll(orEmpty(adapter.getChildChangeItemList()));
            deletes.addAll(orEmpty(adapter.getChildDeleteItemList()));
        }
        final boolean message = kind == MailboxEntity.KIND_EMAIL || kind == MailboxEntity.KIND_NOTES;
        if (!deletes.isEmpty()) {
            final StringBuilder ids = new StringBuilder();
            for (DeleteElement delete : deletes) {
                ids.append(itemId(delete.mServerId.value(), null));
            }
            // an item already gone is as good as deleted: the results need no answer to the adapter
            send("DeleteItem", auth, "<m:DeleteItem DeleteType=\"MoveToDeletedItems\""
                    + (kind == MailboxEntity.KIND_CALENDAR ? " SendMeetingCancellations=\"SendToNone\"" : "")
                    + (kind == MailboxEntity.KIND_TASKS ? " AffectedTaskOccurrences=\"AllOccurrences\"" : "")
                    + "><m:ItemIds>" + ids + "</m:ItemIds></m:DeleteItem>");
        }
        if (!adds.isEmpty()) {
            final StringBuilder items = new StringBuilder();
            for (AddElement add : adds) {
                items.append(EWSItemConverter.toItemXml(kind, add.mApplicationData));
            }
            final List<org.w3c.dom.Element> results = send("CreateItem", auth, "<m:CreateItem"
                    + (message ? " MessageDisposition=\"SaveOnly\"" : "")
                    + (kind == MailboxEntity.KIND_CALENDAR ? " SendMeetingInvitations=\"SendToNone\"" : "")
                    + "><m:SavedItemFolderId>" + EwsRequest.folderId(mMailbox.getServerId()) + "</m:SavedItemFolderId>"
                    + "<m:Items>" + items + "</m:Items></m:CreateItem>");
            for (int i = 0; i < adds.size(); i++) {
                final AddElement response = new AddElement();
                response.addString(AS, "ClientId", adds.get(i).mClientId == null ? null : adds.get(i).mClientId.value());
                answer(response, i < results.size() ? results.get(i) : null);
                responses.addChild(response);
            }
        }
        if (!changes.isEmpty()) {
            final StringBuilder items = new StringBuilder();
            for (ChangeElement change : changes) {
                items.append("<t:ItemChange>").append(itemId(change.mServerId.value(), change.mEwsChangeKey))
                        .append("<t:Updates>").append(EWSItemConverter.toUpdatesXml(kind, change.mApplicationData))
                        .append("</t:Updates></t:ItemChange>");
            }
            final List<org.w3c.dom.Element> results = send("UpdateItem", auth, "<m:UpdateItem ConflictResolution=\"AlwaysOverwrite\""
                    + (message ? " MessageDisposition=\"SaveOnly\"" : "")
                    + (kind == MailboxEntity.KIND_CALENDAR ? " SendMeetingInvitationsOrCancellations=\"SendToNone\"" : "")
                    + "><m:ItemChanges>" + items + "</m:ItemChanges></m:UpdateItem>");
            for (int i = 0; i < changes.size(); i++) {
                final ChangeElement response = new ChangeElement();
                response.addString(AS, "ServerId", changes.get(i).mServerId.value());
                answer(response, i < results.size() ? results.get(i) : null);
                responses.addChild(response);
            }
        }
    }

    /** Fills a Response with the result of one item: its ServerId (of a new item), Status and new change key. */
    private static void answer(ContainerElement response, org.w3c.dom.Element result) {
        final String code = result == null ? "ErrorInternalServerError" : EwsRequest.responseCode(result);
        final String id = EwsRequest.attribute(result, "ItemId", "Id");
        final String changeKey = EwsRequest.attribute(result, "ItemId", "ChangeKey");
        if (response instanceof AddElement && id != null) {
            response.addString(AS, "ServerId", id);
        }
        response.addString(AS, "Status", "NoError".equals(code) ? OK : "ErrorItemNotFound".equals(code) ? NOT_FOUND : FAILED);
        if (response instanceof AddElement) {
            ((AddElement) response).mEwsChangeKey = changeKey;
        } else {
            ((ChangeElement) response).mEwsChangeKey = changeKey;
        }
        if (id != null && changeKey != null) {
            sOwnChanges.put(id, changeKey);
        }
    }

    // ---- down: the server's changes ----

    private int downSync(AbstractJobSyncAdapter adapter, int kind, String folderId, Properties auth,
                         ContainerElement collection, ContainerElement commands) throws JobCommonException {
        final String state = adapter.getSyncKey();
        final boolean initial = TextUtils.isEmpty(state) || "0".equals(state);
        final org.w3c.dom.Element result = first(send("SyncFolderItems", auth, "<m:SyncFolderItems>"
                + "<m:ItemShape><t:BaseShape>IdOnly</t:BaseShape></m:ItemShape>"
                + "<m:SyncFolderId>" + EwsRequest.folderId(folderId) + "</m:SyncFolderId>"
                + (initial ? "" : "<m:SyncState>" + EwsRequest.escape(state) + "</m:SyncState>")
                + "<m:MaxChangesReturned>" + mConfig.getWindowSize() + "</m:MaxChangesReturned></m:SyncFolderItems>"));
        final String code = EwsRequest.responseCode(result);
        if ("ErrorInvalidSyncStateData".equals(code)) {
            return STATUS_INVALID_SYNC_STATE;
        }
        if (!"NoError".equals(code)) {
            mErrorDetails = code + ": " + EwsRequest.text(result, "MessageText");
            return "ErrorAccessDenied".equals(code) ? 65561 : EwsRequest.STATUS_GENERAL_FAILURE;
        }
        collection.addString(AS, "SyncKey", EwsRequest.text(result, "SyncState"));
        if (!"true".equals(EwsRequest.text(result, "IncludesLastItemInRange"))) {
            collection.addChild(Element.create(AS, "MoreAvailable", false));
        }
        // ids of the created (true) and updated (false) items, fetched with GetItem
        final Map<String, Boolean> fetch = new LinkedHashMap<>();
        for (org.w3c.dom.Element change : EwsRequest.children(EwsRequest.child(result, "Changes"), "*")) {
            final String id = EwsRequest.attribute(change, "ItemId", "Id");
            final String changeKey = EwsRequest.attribute(change, "ItemId", "ChangeKey");
            switch (change.getLocalName()) {
                case "Delete":
                    final DeleteElement delete = new DeleteElement();
                    delete.addString(AS, "ServerId", id);
                    commands.addChild(delete);
                    break;
                case "ReadFlagChange":
                    final ApplicationDataElement data = new ApplicationDataElement();
                    data.addString("Email", "Read", "true".equals(EwsRequest.text(change, "IsRead")) ? "1" : "0");
                    final ChangeElement read = new ChangeElement();
                    read.addString(AS, "ServerId", id);
                    read.addChild(data);
                    commands.addChild(read);
                    break;
                default:
                    if (changeKey == null || !changeKey.equals(sOwnChanges.remove(id))) {
                        fetch.put(id, "Create".equals(change.getLocalName()));
                    }
                    break;
            }
        }
        if (!fetch.isEmpty()) {
            final StringBuilder ids = new StringBuilder();
            for (String id : fetch.keySet()) {
                ids.append(itemId(id, null));
            }
            for (org.w3c.dom.Element message : send("GetItem", auth, "<m:GetItem><m:ItemShape><t:BaseShape>AllProperties</t:BaseShape>"
                    + "<t:BodyType>Best</t:BodyType></m:ItemShape><m:ItemIds>" + ids + "</m:ItemIds></m:GetItem>")) {
                // an item deleted since SyncFolderItems answers ErrorItemNotFound: its Delete comes next time
                final org.w3c.dom.Element item = EwsRequest.child(EwsRequest.child(message, "Items"), "*");
                if (item == null) {
                    continue;
                }
                final String id = EwsRequest.attribute(item, "ItemId", "Id");
                final ApplicationDataElement data = EWSItemConverter.toApplicationData(kind, item);
                if (Boolean.TRUE.equals(fetch.get(id))) {
                    final AddElement add = new AddElement();
                    add.addString(AS, "ServerId", id);
                    add.addChild(data);
                    add.mEwsChangeKey = EwsRequest.attribute(item, "ItemId", "ChangeKey");
                    commands.addChild(add);
                } else {
                    final ChangeElement change = new ChangeElement();
                    change.addString(AS, "ServerId", id);
                    change.addChild(data);
                    change.mEwsChangeKey = EwsRequest.attribute(item, "ItemId", "ChangeKey");
                    commands.addChild(change);
                }
            }
        }
        return 0;
    }

    // ---- down, free/busy only: GetUserAvailability ----

    /**
     * The busy times of the calendar's owner from a week back to five weeks ahead, as events named by their
     * busy type with ids made of their times; the stored ones no longer busy are deleted.
     */
    private int availability(AccountEntity account, Properties auth, ContainerElement commands) throws JobCommonException {
        final EWSMailboxInfo info = mMailbox.getEwsInfo();
        final String owner = info != null && !TextUtils.isEmpty(info.getOwnerEmail()) ? info.getOwnerEmail() : account.getEmailAddress();
        final Instant start = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(7, ChronoUnit.DAYS);
        final String zone = "<t:Bias>0</t:Bias><t:Time>00:00:00</t:Time><t:DayOrder>1</t:DayOrder><t:Month>1</t:Month><t:DayOfWeek>Sunday</t:DayOfWeek>";
        final org.w3c.dom.Element result = first(send("GetUserAvailability", auth, "<m:GetUserAvailabilityRequest>"
                + "<t:TimeZone><t:Bias>0</t:Bias><t:StandardTime>" + zone + "</t:StandardTime><t:DaylightTime>" + zone
                + "</t:DaylightTime></t:TimeZone><m:MailboxDataArray><t:MailboxData><t:Email><t:Address>" + EwsRequest.escape(owner)
                + "</t:Address></t:Email><t:AttendeeType>Required</t:AttendeeType></t:MailboxData></m:MailboxDataArray>"
                + "<t:FreeBusyViewOptions><t:TimeWindow><t:StartTime>" + local(start) + "</t:StartTime><t:EndTime>"
                + local(start.plus(42, ChronoUnit.DAYS)) + "</t:EndTime></t:TimeWindow><t:RequestedView>FreeBusy</t:RequestedView>"
                + "</t:FreeBusyViewOptions></m:GetUserAvailabilityRequest>"));
        final String code = EwsRequest.responseCode(result);
        if (!"NoError".equals(code)) {
            mErrorDetails = code + ": " + EwsRequest.text(result, "MessageText");
            return EwsRequest.STATUS_GENERAL_FAILURE;
        }
        final Set<String> stored = new HashSet<>();
        final long calendarId = mDomainFactory.getCalendarRepository().getCalendarId(account.getEmailAddress(),
                account.getAccountManagerType(), mMailbox);
        for (EventEntity event : mDomainFactory.getCalendarRepository().getEvents(calendarId)) {
            stored.add(event.getSyncId());
        }
        final Set<String> busy = new HashSet<>();
        for (org.w3c.dom.Element event : EwsRequest.children(EwsRequest.child(EwsRequest.child(result.getParentNode(), "FreeBusyView"),
                "CalendarEventArray"), "CalendarEvent")) {
            final String from = EwsRequest.text(event, "StartTime").trim() + "Z";
            final String to = EwsRequest.text(event, "EndTime").trim() + "Z";
            final String type = EwsRequest.text(event, "BusyType");
            final String id = "FreeBusy/" + from + "/" + to + "/" + type;
            busy.add(id);
            if (stored.contains(id)) {
                continue;
            }
            final ApplicationDataElement data = EWSItemConverter.toApplicationData(MailboxEntity.KIND_CALENDAR, EwsRequest.parse(("<t:CalendarItem xmlns:t=\""
                    + EwsRequest.TYPES + "\"><t:Subject>" + type + "</t:Subject><t:Start>" + from + "</t:Start><t:End>" + to
                    + "</t:End><t:LegacyFreeBusyStatus>" + type + "</t:LegacyFreeBusyStatus></t:CalendarItem>")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8)).getDocumentElement());
            final AddElement add = new AddElement();
            add.addString(AS, "ServerId", id);
            add.addChild(data);
            commands.addChild(add);
        }
        for (String id : stored) {
            if (id != null && !busy.contains(id)) {
                final DeleteElement delete = new DeleteElement();
                delete.addString(AS, "ServerId", id);
                commands.addChild(delete);
            }
        }
        return 0;
    }

    /** A time in the UTC zone of the availability request, without its offset. */
    private static String local(Instant time) {
        return time.toString().replace("Z", "");
    }

    private List<org.w3c.dom.Element> send(String operation, Properties auth, String body) throws JobCommonException {
        return new EwsRequest(operation, auth, body).execute(mNotifier);
    }

    private static org.w3c.dom.Element first(List<org.w3c.dom.Element> messages) throws JobCommonException {
        if (messages.isEmpty()) {
            throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, "no response message");
        }
        return messages.get(0);
    }

    private static String itemId(String id, String changeKey) {
        return "<t:ItemId Id=\"" + EwsRequest.escape(id) + "\""
                + (changeKey == null ? "" : " ChangeKey=\"" + EwsRequest.escape(changeKey) + "\"") + "/>";
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    /** True when the server answered with the sync state it was sent. */
    public boolean isLooping() {
        return mLooping;
    }

    /** The server's message for a failed request; null otherwise. */
    public String getErrorDetails() {
        return mErrorDetails;
    }
}

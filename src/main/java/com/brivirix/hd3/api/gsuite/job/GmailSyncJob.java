package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ResponsesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.Email2;
import com.brivirix.hd3.api.base.protocol.namespace.Notes;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.ChangeType;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.adapter.AbstractExtJobSyncAdapter;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Sync of one Gmail mailbox (messages, history) or Google calendar/contacts/tasks collection.
 * <p>
 * A mail folder is a label; its sync key is the mailbox's history id, followed by "/" and the page token
 * while its messages are still being listed. The local changes go up first (messages.modify, trash; in
 * the drafts folder drafts create, update and delete), answered to the adapter as Responses; then the first pass lists the label's messages and later passes
 * read the history since the stored history id (404: too old, the folder starts over). Both are handed to
 * the adapter as one Sync element built in memory, as EAS JobSync hands over the server's answer. Notes are
 * the messages of the notes label, read the same way. Calendars, contacts and task lists go through their
 * own APIs ({@link GoogleItems}): all items on the first pass, then the changes since the sync state.
 */
public class GmailSyncJob extends AbstractSyncJob {
    private static final String TAG = "GmailSyncJob";
    private static final String UNREAD = "UNREAD";
    private static final String STARRED = "STARRED";

    private HostAuthEntity mHostAuth;
    /**
     * Ids of the drafts and items created or changed in this pass: the server's changes echo them, the
     * Responses carry what the server answered.
     */
    private final Set<String> mUploaded = new LinkedHashSet<>();

    public GmailSyncJob(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                        BaseJobSyncAdapter adapter, MailboxEntity mailbox, Config config) {
        super(context, notifier, domainFactory, adapter, mailbox, config);
    }

    @Override
    public int run(AccountEntity account) throws JobCommonException {
        final int kind = MailboxEntity.getKindMailbox(mMailbox.getType());
        final GoogleItems items = kind == MailboxEntity.KIND_TASKS ? new GoogleTasks(mMailbox.getServerId())
                : kind == MailboxEntity.KIND_CONTACTS ? new GoogleContacts()
                : kind == MailboxEntity.KIND_CALENDAR ? new GoogleCalendar(mMailbox.getServerId()) : null;
        final AbstractJobSyncAdapter adapter = (AbstractJobSyncAdapter) mAdapter;
        mHostAuth = mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(account);
        mMoreAvailable = false;
        mLooping = false;
        try {
            adapter.onCommandPrepare();
            final CollectionElement collection = new CollectionElement();
            collection.addString(AirSync.NAMESPACE, "CollectionId", mMailbox.getServerId());
            collection.addString(AirSync.NAMESPACE, "Status", "1");
            final ResponsesElement responses = items != null ? upSyncItems(adapter, items)
                    : kind == MailboxEntity.KIND_NOTES ? upSyncNotes(adapter) : upSync(adapter);
            final CommandsElement commands = new CommandsElement();
            String syncKey = adapter.getSyncKey();
            if (!mConfig.isUpSyncOnly()) {
                if (items instanceof GoogleContacts) {
                    ((GoogleContacts) items).setGroups(call(items.host(), "GET", GoogleContacts.GROUPS_PATH, null));
                }
                syncKey = items == null ? downSync(adapter, syncKey, commands, collection)
                        : downSyncItems(adapter, items, syncKey, commands);
            }
            collection.addString(AirSync.NAMESPACE, "SyncKey", syncKey);
            collection.addChild(commands);
            collection.addChild(responses);
            final AirSync.CollectionsElement collections = new AirSync.CollectionsElement();
            collections.addChild(collection);
            final SyncElement sync = new SyncElement();
            sync.addChild(collections);
            mMoreAvailable = adapter.parse(mMailbox.getServerId(), sync);
            mLooping = adapter.isLooping();
            adapter.cleanup(false, mMoreAvailable, true);
            adapter.onCommandExecuted();
            return 0;
        } catch (IOException e) {
            throw new JobCommonException(GoogleApiRequest.NETWORK_FAILURE, e);
        }
    }

    private JSONObject call(String method, String path, JSONObject body) throws JobCommonException {
        return call(GoogleApiRequest.GMAIL_HOST, method, GoogleApiRequest.GMAIL_USER + path, body);
    }

    private JSONObject call(String host, String method, String path, JSONObject body) throws JobCommonException {
        return new GoogleApiRequest(mHostAuth, host, method, path, body).execute(mNotifier);
    }

    private JSONObject callUnlessGone(String method, String path, JSONObject body) throws JobCommonException {
        return callUnlessGone(GoogleApiRequest.GMAIL_HOST, method, GoogleApiRequest.GMAIL_USER + path, body);
    }

    /** The call's answer; null when the item is gone (404, or 410 for a deleted event). */
    private JSONObject callUnlessGone(String host, String method, String path, JSONObject body) throws JobCommonException {
        try {
            return call(host, method, path, body);
        } catch (JobCommonException e) {
            if (e.getStatusCode() != 404 && e.getStatusCode() != 410) {
                throw e;
            }
            return null;
        }
    }

    /**
     * Sends the local adds, changes and deletes of a tasks, contacts or calendar collection; adds and
     * changes are answered as Responses with the server's id and etag (8 when the item is gone).
     */
    private ResponsesElement upSyncItems(AbstractJobSyncAdapter adapter, GoogleItems items) throws JobCommonException {
        final ResponsesElement responses = new ResponsesElement();
        for (AirSync.AddElement add : orEmpty(adapter.getAddItemList())) {
            final JSONObject created = call(items.host(), "POST", items.createPath(), items.toJson(add.mApplicationData));
            final AirSync.AddElement response = responses.addChild(new AirSync.AddElement());
            response.addString(AirSync.NAMESPACE, "ClientId", add.mClientId.value());
            response.addString(AirSync.NAMESPACE, "ServerId", items.id(created));
            mUploaded.add(items.id(created));
            response.addString(AirSync.NAMESPACE, "Status", "1");
            response.mResponseResult = items.result(created);
        }
        for (ChangeElement change : orEmpty(adapter.getChangeItemList())) {
            final String id = change.mServerId.value();
            mUploaded.add(id);
            final ChangeElement response = responses.addChild(new ChangeElement());
            response.addString(AirSync.NAMESPACE, "ServerId", id);
            final JSONObject answer = callUnlessGone(items.host(), items.updateMethod(), items.updatePath(id),
                    items.toJson(change.mApplicationData));
            response.mResponseResult = answer == null ? null : items.result(answer);
            response.addString(AirSync.NAMESPACE, "Status", answer == null ? "8" : "1");
        }
        for (DeleteElement delete : orEmpty(adapter.getDeleteItemList())) {
            callUnlessGone(items.host(), "DELETE", items.deletePath(delete.mServerId.value()), null);
        }
        return responses;
    }

    /**
     * Puts the collection's items (all on the first pass, the changes since the sync state afterwards) into
     * {@code commands}, reading every page; returns the new sync state. A sync state the server no longer
     * knows makes the collection start over.
     */
    private String downSyncItems(AbstractJobSyncAdapter adapter, GoogleItems items, String syncKey,
                                 CommandsElement commands) throws JobCommonException, IOException {
        String state = TextUtils.isEmpty(syncKey) || "0".equals(syncKey) ? null : syncKey;
        String next = state;
        String pageToken = null;
        while (true) {
            final JSONObject page;
            try {
                page = call(items.host(), "GET", items.listPath(state)
                        + (pageToken == null ? "" : "&pageToken=" + GoogleApiRequest.encode(pageToken)), null);
            } catch (JobCommonException e) {
                if (state == null || e.getStatusCode() != items.expiredStatus()) {
                    throw e;
                }
                LogTimber.tag(TAG, mMailbox.getAccountKey()).w("sync state of %s is too old: starting over", mMailbox.getServerId());
                adapter.wipeAndInitSyncKey();
                mDomainFactory.getMailboxRepository().updateSyncKey(mMailbox, "0", false);
                mUploaded.clear(); // the wipe took this pass's items too: they come again with the rest
                state = next = null;
                continue;
            }
            final JSONArray list = page.optJSONArray(items.itemsKey());
            for (int i = 0; list != null && i < list.length(); i++) {
                final JSONObject item = list.optJSONObject(i);
                if (mUploaded.contains(items.id(item))) {
                    continue;
                }
                if (items.isDeleted(item)) {
                    if (state != null) {
                        commands.addChild(new DeleteElement()).addString(AirSync.NAMESPACE, "ServerId", items.id(item));
                    }
                    continue;
                }
                // a change of an item the adapter does not hold stores it as new
                final ContainerElement command = commands.addChild(state == null ? new AirSync.AddElement() : new ChangeElement());
                command.addString(AirSync.NAMESPACE, "ServerId", items.id(item));
                command.addChild(items.toData(item));
            }
            next = items.nextState(page, next);
            pageToken = page.optString("nextPageToken", null);
            if (pageToken == null) {
                return next;
            }
        }
    }

    /**
     * Sends the adapter's local changes: read, star and label changes as messages.modify, deletes as
     * messages.trash. Each change is answered as a Response (8 when the message is gone).
     */
    private ResponsesElement upSync(AbstractJobSyncAdapter adapter) throws JobCommonException, IOException {
        final ResponsesElement responses = new ResponsesElement();
        final boolean drafts = mMailbox.getType() == MailboxEntity.TYPE_DRAFTS;
        if (drafts) {
            for (AirSync.AddElement add : orEmpty(adapter.getAddItemList())) {
                responses.addChild(draftResponse(add, saveDraft(null, add)));
            }
            for (DeleteAndAddItem item : orEmpty(adapter.getDeleteAndAddItemList())) {
                mUploaded.add(item.getDeleteItem().mServerId.value()); // its deletion echoes the replace
                final String draftId = draftId(item.getDeleteItem().mServerId.value());
                responses.addChild(draftResponse(item.getAddItem(), saveDraft(draftId, item.getAddItem())));
                mDomainFactory.getMessageStateChangeRepository().upsyncSuccessful(new long[]{item.getDeleteMessageId()}, 1, -1L);
            }
        }
        final List<Long> done = new ArrayList<>();
        final MessageRepository messages = mDomainFactory.getMessageRepository();
        for (ChangeElement change : orEmpty(adapter.getChangeItemList())) {
            final String serverId = change.mServerId.value();
            final boolean gone = callUnlessGone("POST", "/messages/" + serverId + "/modify",
                    modifyRequest(change.mApplicationData)) == null;
            done.add(messages.getMessageIdByServerId(mMailbox, serverId));
            final ChangeElement response = responses.addChild(new ChangeElement());
            response.addString(AirSync.NAMESPACE, "ServerId", serverId);
            response.addString(AirSync.NAMESPACE, "Status", gone ? "8" : "1");
        }
        adapter.getUpsyncManager().addSuccessUpdateIds(done);
        for (DeleteElement delete : orEmpty(adapter.getDeleteItemList())) {
            final String draftId = drafts ? draftId(delete.mServerId.value()) : null;
            if (draftId != null) {
                callUnlessGone("DELETE", "/drafts/" + draftId, null);
            } else {
                callUnlessGone("POST", "/messages/" + delete.mServerId.value() + "/trash", null);
            }
        }
        return responses;
    }

    /** Creates the draft (or replaces the draft {@code draftId}) with the raw MIME the adapter wrote. */
    private JSONObject saveDraft(String draftId, AirSync.AddElement add) throws JobCommonException, IOException {
        final DraftBody body = add.mApplicationData.mEmail.mDraftBody;
        final byte[] mime = Files.readAllBytes(new File(body.mimeFile.getAbsolutePath()).toPath());
        final JSONObject draft = GoogleApiRequest.json("id", draftId, "message", GoogleApiRequest.json(
                "raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mime), "threadId", body.conversationId));
        return call(draftId == null ? "POST" : "PUT", draftId == null ? "/drafts" : "/drafts/" + draftId, draft);
    }

    /** The id of the draft whose message is {@code messageId}; null when there is none. */
    private String draftId(String messageId) throws JobCommonException {
        final JSONArray drafts = call("GET", "/drafts", null).optJSONArray("drafts");
        for (int i = 0; drafts != null && i < drafts.length(); i++) {
            if (messageId.equals(drafts.optJSONObject(i).optJSONObject("message").optString("id"))) {
                return drafts.optJSONObject(i).optString("id");
            }
        }
        return null;
    }

    /** The answer to a draft upload: the local draft now carries the server's message and thread ids. */
    private AirSync.AddElement draftResponse(AirSync.AddElement add, JSONObject draft) {
        mUploaded.add(draft.optJSONObject("message").optString("id"));
        final AirSync.AddElement response = new AirSync.AddElement();
        response.addString(AirSync.NAMESPACE, "ClientId", add.mClientId.value());
        response.addString(AirSync.NAMESPACE, "ServerId", draft.optJSONObject("message").optString("id"));
        response.addString(AirSync.NAMESPACE, "Status", "1");
        response.addChild(new ApplicationDataElement()).addString(Email2.NAMESPACE, "ConversationId",
                draft.optJSONObject("message").optString("threadId"));
        return response;
    }

    /** The labels a change adds and removes: read = no UNREAD, flagged = STARRED, and its Gmail labels. */
    private static JSONObject modifyRequest(ApplicationDataElement data) {
        final JSONArray add = new JSONArray();
        final JSONArray remove = new JSONArray();
        final ApplicationDataElement.EmailProperties email = data == null ? null : data.mEmail;
        if (email != null) {
            if (email.mRead != null) {
                (email.mRead.enumValue() == 1 ? remove : add).put(UNREAD);
            }
            if (email.mFlag != null) {
                (email.mFlag.mStatus != null && email.mFlag.mStatus.enumValue() != 0 ? add : remove).put(STARRED);
            }
            if (email.mGmailLabel != null) {
                for (GmailLabel label : email.mGmailLabel) {
                    (label.getChangeType() == ChangeType.Delete ? remove : add).put(label.getId());
                }
            }
        }
        return GoogleApiRequest.json("addLabelIds", add, "removeLabelIds", remove);
    }

    /**
     * Puts the server's changes of the label into {@code commands}; returns the new sync key and sets
     * {@link #mMoreAvailable} on the collection when the server holds more.
     */
    private String downSync(AbstractJobSyncAdapter adapter, String syncKey, CommandsElement commands,
                            CollectionElement collection) throws JobCommonException, IOException {
        final String labelId = mMailbox.getServerId();
        final String query = "labelId=" + GoogleApiRequest.encode(labelId) + "&maxResults=" + mConfig.getWindowSize();
        String historyId = TextUtils.isEmpty(syncKey) || "0".equals(syncKey) ? null : syncKey;
        String pageToken = null;
        if (historyId != null && historyId.contains("/")) {
            pageToken = historyId.substring(historyId.indexOf('/') + 1);
            historyId = historyId.substring(0, historyId.indexOf('/'));
        } else if (historyId != null) {
            try {
                return readHistory(historyId, query, commands, collection);
            } catch (JobCommonException e) {
                if (e.getStatusCode() != 404) {
                    throw e;
                }
                LogTimber.tag(TAG, mMailbox.getAccountKey()).w("history %s of %s is too old: starting over", historyId, labelId);
                adapter.setSyncKey("0", false); // no wipe: the label's mail is All Mail's, other labels hold it too
                mDomainFactory.getMailboxRepository().updateSyncKey(mMailbox, "0", false);
                historyId = null;
            }
        }
        if (historyId == null) {
            historyId = call("GET", "/profile", null).optString("historyId");
        }
        final JSONObject list = call("GET", "/messages?labelIds=" + GoogleApiRequest.encode(labelId)
                + "&maxResults=" + mConfig.getWindowSize()
                + (pageToken == null ? "" : "&pageToken=" + GoogleApiRequest.encode(pageToken)), null);
        final JSONArray ids = list.optJSONArray("messages");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            final JSONObject message = mUploaded.contains(ids.optJSONObject(i).optString("id")) ? null
                    : getMessage(ids.optJSONObject(i).optString("id"));
            if (message != null) {
                commands.addChild(item(new AirSync.AddElement(), message, true));
            }
        }
        final String next = list.optString("nextPageToken", null);
        if (next == null) {
            return historyId;
        }
        collection.addString(AirSync.NAMESPACE, "MoreAvailable", "");
        return historyId + "/" + next;
    }

    /** The history of the label since {@code historyId} as Adds, Changes and Deletes; returns the new history id. */
    private String readHistory(String historyId, String query, CommandsElement commands, CollectionElement collection)
            throws JobCommonException {
        final JSONObject answer = call("GET", "/history?startHistoryId=" + GoogleApiRequest.encode(historyId) + "&" + query, null);
        final JSONArray records = answer.optJSONArray("history");
        final Set<String> touched = new LinkedHashSet<>();
        final Set<String> deleted = new LinkedHashSet<>();
        String last = historyId;
        for (int i = 0; records != null && i < records.length(); i++) {
            final JSONObject record = records.optJSONObject(i);
            last = record.optString("id", last);
            for (String kind : new String[]{"messagesAdded", "labelsAdded", "labelsRemoved", "messagesDeleted"}) {
                final JSONArray entries = record.optJSONArray(kind);
                for (int j = 0; entries != null && j < entries.length(); j++) {
                    final String id = entries.optJSONObject(j).optJSONObject("message").optString("id");
                    (kind.equals("messagesDeleted") ? deleted : touched).add(id);
                }
            }
        }
        touched.removeAll(deleted);
        touched.removeAll(mUploaded);
        deleted.removeAll(mUploaded);
        for (String id : touched) {
            final JSONObject message = getMessage(id);
            final boolean known = isKnown(id);
            if (message == null) {
                deleted.add(id);
            } else if (known) {
                commands.addChild(item(new ChangeElement(), message, false));
            } else if (labels(message).contains(mMailbox.getServerId())) {
                commands.addChild(item(new AirSync.AddElement(), message, true));
            }
        }
        for (String id : deleted) {
            if (isKnown(id)) {
                commands.addChild(new DeleteElement()).addString(AirSync.NAMESPACE, "ServerId", id);
            }
        }
        if (answer.has("nextPageToken")) {
            collection.addString(AirSync.NAMESPACE, "MoreAvailable", "");
            return last;
        }
        return answer.optString("historyId", last);
    }

    /** Whether the adapter holds the message: a note of the notes folder, else a mail of the account. */
    private boolean isKnown(String id) {
        return mAdapter instanceof AbstractExtJobSyncAdapter ? ((AbstractExtJobSyncAdapter) mAdapter).isExistServerId(id)
                : mDomainFactory.getMessageRepository().getMessageIdByServerId(mMailbox, id) != -1L;
    }

    /**
     * Sends the notes folder's local changes: a new note is a message inserted under the notes label; a
     * message cannot be edited, so a changed note is inserted anew and its old message deleted (the history
     * then brings both); a deleted note's message is deleted.
     */
    private ResponsesElement upSyncNotes(AbstractJobSyncAdapter adapter) throws JobCommonException {
        final ResponsesElement responses = new ResponsesElement();
        for (AirSync.AddElement add : orEmpty(adapter.getAddItemList())) {
            final String id = insertNote(add.mApplicationData);
            mUploaded.add(id);
            final AirSync.AddElement response = responses.addChild(new AirSync.AddElement());
            response.addString(AirSync.NAMESPACE, "ClientId", add.mClientId.value());
            response.addString(AirSync.NAMESPACE, "ServerId", id);
            response.addString(AirSync.NAMESPACE, "Status", "1");
        }
        final List<String> gone = new ArrayList<>();
        for (ChangeElement change : orEmpty(adapter.getChangeItemList())) {
            insertNote(change.mApplicationData);
            gone.add(change.mServerId.value());
        }
        for (DeleteElement delete : orEmpty(adapter.getDeleteItemList())) {
            gone.add(delete.mServerId.value());
        }
        for (String id : gone) {
            callUnlessGone("DELETE", "/messages/" + id, null);
        }
        return responses;
    }

    /** Inserts a note as a message of the notes label; returns the message id. */
    private String insertNote(ApplicationDataElement data) throws JobCommonException {
        final String subject = data.mNotes != null && data.mNotes.mSubject != null ? data.mNotes.mSubject.value() : "";
        final boolean html = data.mBody != null && data.mBody.mType != null && "2".equals(data.mBody.mType.value());
        final String body = data.mBody != null && data.mBody.mData != null ? data.mBody.mData.value() : "";
        final String mime = "Subject: " + subject + "\r\nMIME-Version: 1.0\r\nContent-Type: text/" + (html ? "html" : "plain")
                + "; charset=utf-8\r\n\r\n" + body;
        return call("POST", "/messages", GoogleApiRequest.json(
                "raw", Base64.getUrlEncoder().withoutPadding().encodeToString(mime.getBytes(StandardCharsets.UTF_8)),
                "labelIds", new JSONArray().put(mMailbox.getServerId()))).optString("id");
    }

    /** The message in full, null when it is gone. */
    private JSONObject getMessage(String id) throws JobCommonException {
        return callUnlessGone("GET", "/messages/" + id + "?format=full", null);
    }

    private static Set<String> labels(JSONObject message) {
        return new LinkedHashSet<>(GoogleItems.strings(message.optJSONArray("labelIds")));
    }

    /**
     * An Add (the whole message) or a Change (read, star, labels) of the message, with its Gmail labels
     * and history id.
     */
    private <T extends ContainerElement> T item(T element, JSONObject message, boolean whole) {
        element.addString(AirSync.NAMESPACE, "ServerId", message.optString("id"));
        final ApplicationDataElement data = element.addChild(new ApplicationDataElement());
        final JSONObject payload = message.optJSONObject("payload");
        if (mMailbox.getType() == MailboxEntity.TYPE_NOTES) {
            // a note: its subject, body, time and the history id of its message
            data.addString(Notes.NAMESPACE, "Subject", Objects.toString(header(payload, "Subject"), ""));
            data.addString(Notes.NAMESPACE, "LastModifiedDate", DateTimeUtils.millisToEasDateTime(message.optLong("internalDate")));
            body(data, payload);
            data.mNotes.mExtraInfo = new ApplicationDataElement.NotesProperties.ExtraInfo(message.optLong("historyId", -1L));
            return element;
        }
        if (whole) {
            for (String[] header : new String[][]{{"From", "From"}, {"To", "To"}, {"Cc", "Cc"},
                    {"Reply-To", "ReplyTo"}, {"Subject", "Subject"}}) {
                data.addString(Email.NAMESPACE, header[1], header(payload, header[0]));
            }
            data.addString(Email.NAMESPACE, "DateReceived", DateTimeUtils.parseMillisToTasksDate(message.optLong("internalDate"), false));
        }
        final Set<String> labels = labels(message);
        data.addString(Email.NAMESPACE, "Read", labels.contains(UNREAD) ? "0" : "1");
        if (!whole || labels.contains(STARRED)) {
            // a Change always says whether the message is flagged: an empty Flag clears it
            data.addChild(new Email.FlagElement()).addString(Email.NAMESPACE, "Status", labels.contains(STARRED) ? "2" : null);
        }
        if (whole) {
            body(data, payload);
            attachments(data, payload);
        }
        final List<GmailLabel> gmailLabels = new ArrayList<>();
        final MailboxRepository mailboxes = mDomainFactory.getMailboxRepository();
        for (String id : labels) {
            if (!UNREAD.equals(id) && !STARRED.equals(id)) {
                final MailboxEntity folder = mailboxes.getMailbox(mailboxes.findMailBoxKey(mMailbox.getAccountKey(), id));
                gmailLabels.add(new GmailLabel(id, folder == null ? id : folder.getDisplayName(), null));
            }
        }
        data.mEmail.mGmailLabel = gmailLabels;
        data.mEmail.mHistoryId = message.optLong("historyId", -1L);
        return element;
    }

    /** The HTML part of the message as the item's body, else its plain text part. */
    private static void body(ApplicationDataElement data, JSONObject payload) {
        final String html = text(payload, "text/html");
        final AirSyncBase.BodyElement body = data.addChild(new AirSyncBase.BodyElement());
        body.addString(AirSyncBase.NAMESPACE, "Type", html != null ? "2" : "1");
        body.addString(AirSyncBase.NAMESPACE, "Data", html != null ? html : Objects.toString(text(payload, "text/plain"), ""));
    }

    /**
     * The parts with a file name as the item's attachments (as EAS sends them): name, MIME type, size, and the
     * Gmail attachment id as the reference to fetch it by.
     */
    private static void attachments(ApplicationDataElement data, JSONObject part) {
        final JSONArray parts = part == null ? null : part.optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            final JSONObject child = parts.optJSONObject(i);
            final JSONObject body = child.optJSONObject("body");
            if (!child.optString("filename").isEmpty() && body != null) {
                if (data.mAttachments == null) {
                    data.addChild(new AirSyncBase.AttachmentsElement());
                }
                final AirSyncBase.AttachmentElement attachment = data.mAttachments.addChild(new AirSyncBase.AttachmentElement());
                attachment.addString(AirSyncBase.NAMESPACE, "DisplayName", child.optString("filename"));
                attachment.addString(AirSyncBase.NAMESPACE, "FileReference", body.optString("attachmentId"));
                attachment.addString(AirSyncBase.NAMESPACE, "Method", "1");
                attachment.addString(AirSyncBase.NAMESPACE, "EstimatedDataSize", String.valueOf(body.optLong("size")));
                attachment.mMimeType = child.optString("mimeType");
            }
            attachments(data, child);
        }
    }

    private static String header(JSONObject payload, String name) {
        final JSONArray headers = payload == null ? null : payload.optJSONArray("headers");
        for (int i = 0; headers != null && i < headers.length(); i++) {
            if (name.equalsIgnoreCase(headers.optJSONObject(i).optString("name"))) {
                return headers.optJSONObject(i).optString("value");
            }
        }
        return null;
    }

    /** The first part of the given MIME type, decoded; null when there is none. */
    private static String text(JSONObject part, String mimeType) {
        if (part == null) {
            return null;
        }
        if (mimeType.equalsIgnoreCase(part.optString("mimeType"))) {
            final JSONObject body = part.optJSONObject("body");
            final String data = body == null ? "" : body.optString("data");
            return new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
        }
        final JSONArray parts = part.optJSONArray("parts");
        for (int i = 0; parts != null && i < parts.length(); i++) {
            final String text = text(parts.optJSONObject(i), mimeType);
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }
}

package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.status.calendar.CalendarAccessLevel;
import com.brivirix.hd3.engine.adapter.CalendarNineFolderOperations;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Folder hierarchy of an EWS account, with the folders other users shared with it.
 */
public class EWSSharedFolder {
    private static final String TAG = "EWSSharedFolder";
    /** The distinguished folders of the system mailbox types, and those types. */
    private static final String[] DISTINGUISHED = {"inbox", "drafts", "sentitems", "deleteditems", "outbox", "junkemail",
            "calendar", "contacts", "tasks", "notes"};
    private static final int[] SYSTEM_TYPES = {MailboxEntity.TYPE_INBOX, MailboxEntity.TYPE_DRAFTS, MailboxEntity.TYPE_SENT,
            MailboxEntity.TYPE_TRASH, MailboxEntity.TYPE_OUTBOX, MailboxEntity.TYPE_JUNK, MailboxEntity.TYPE_CALENDAR,
            MailboxEntity.TYPE_CONTACTS, MailboxEntity.TYPE_TASKS, MailboxEntity.TYPE_NOTES};

    private final Context mContext;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EWSSharedFolder(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /**
     * Syncs the folders of the class; the result goes to the callback.
     * <p>
     * Without a callback (the shared folders' check of EWSRepository), the shared folders the account knows
     * are checked instead. With one, the account's own folders: GetFolder of the distinguished folders gives the system mailboxes,
     * SyncFolderHierarchy from the account's folder sync key (its SyncState) the other folders and the
     * deleted ones; they are stored as the EAS folder sync stores them.
     *
     * @param sharedFolders the shared folders to sync; null = all the account knows
     * @return 0 on success, else the status of the failure
     */
    public int syncFolderHierarchy(EWSClassType classType, List<EWSSharedFolderInfo> sharedFolders, AccountEntity account,
                                   HostAuthEntity hostAuth, JobFolderHierarchyDelegate.Callback callback) {
        if (callback == null) {
            return syncSharedFolders(account, hostAuth, sharedFolders);
        }
        final Properties auth = EwsRequest.auth(account, hostAuth);
        final CommandNotifier notifier = EwsRequest.notifier(mCommandAlarm);
        final MailboxRepository mailboxes = mDomainFactory.getMailboxRepository();
        boolean changed = false;
        int status = 0;
        try {
            final Set<String> received = new HashSet<>();
            final StringBuilder ids = new StringBuilder();
            for (String id : DISTINGUISHED) {
                ids.append("<t:DistinguishedFolderId Id=\"").append(id).append("\"/>");
            }
            final List<Element> system = new EwsRequest("GetFolder", auth, "<m:GetFolder><m:FolderShape><t:BaseShape>Default</t:BaseShape>"
                    + "</m:FolderShape><m:FolderIds>" + ids + "</m:FolderIds></m:GetFolder>").execute(notifier);
            for (int i = 0; i < system.size() && i < SYSTEM_TYPES.length; i++) {
                final String id = EwsRequest.attribute(system.get(i), "FolderId", "Id");
                if ("NoError".equals(EwsRequest.responseCode(system.get(i))) && id != null) {
                    received.add(id);
                    changed |= store(account, id, EwsRequest.text(system.get(i), "DisplayName"), SYSTEM_TYPES[i]);
                }
            }

            String state = TextUtils.isEmpty(account.getSyncKey()) || "0".equals(account.getSyncKey()) ? null : account.getSyncKey();
            final boolean initial = state == null;
            boolean last;
            do {
                final List<Element> messages = new EwsRequest("SyncFolderHierarchy", auth, "<m:SyncFolderHierarchy><m:FolderShape>"
                        + "<t:BaseShape>AllProperties</t:BaseShape></m:FolderShape>"
                        + (state == null ? "" : "<m:SyncState>" + EwsRequest.escape(state) + "</m:SyncState>")
                        + "</m:SyncFolderHierarchy>").execute(notifier);
                final Element result = messages.isEmpty() ? null : messages.get(0);
                final String code = result == null ? "ErrorInternalServerError" : EwsRequest.responseCode(result);
                if ("ErrorInvalidSyncStateData".equals(code)) {
                    // the folder sync starts over, as the EAS folder sync does on status 9
                    saveSyncKey(account, "0");
                    throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, code);
                } else if (!"NoError".equals(code)) {
                    throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, code);
                }
                for (Element change : EwsRequest.children(EwsRequest.child(result, "Changes"), "*")) {
                    final String id = EwsRequest.attribute(change, "FolderId", "Id");
                    if (id == null || (received.contains(id) && !"Delete".equals(change.getLocalName()))) {
                        continue;
                    }
                    if ("Delete".equals(change.getLocalName())) {
                        changed |= delete(account, id);
                    } else {
                        received.add(id);
                        changed |= store(account, id, EwsRequest.text(change, "DisplayName"), typeOf(EwsRequest.text(change, "FolderClass")));
                    }
                }
                state = EwsRequest.text(result, "SyncState");
                last = !"false".equals(EwsRequest.text(result, "IncludesLastFolderInRange"));
            } while (!last);
            if (initial) {
                // a full folder list: folders of an earlier hierarchy that it no longer holds are gone (not the
                // shared folders of other mailboxes, which it never holds)
                for (MailboxEntity mailbox : mailboxes.getMailboxes(account.getId())) {
                    if (!TextUtils.isEmpty(mailbox.getServerId()) && !mailbox.isEWSSharedFolder() && !received.contains(mailbox.getServerId())) {
                        changed |= delete(account, mailbox.getServerId());
                    }
                }
            }
            saveSyncKey(account, state);
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, account.getId()).w("folder sync failed: %s", e.getMessage());
            status = e.getStatusCode();
        }
        callback.changedFolders(account, changed, status);
        return status;
    }

    /**
     * GetFolder of the shared folders the account knows (mailboxes with share flags and EWS info; only those
     * of {@code sharedFolders} when given): each keeps its name and the user's permission, the gone ones
     * (not found, or no longer shared with the user) are removed, calendars through CalendarNineFolderOperations.
     */
    private int syncSharedFolders(AccountEntity account, HostAuthEntity hostAuth, List<EWSSharedFolderInfo> sharedFolders) {
        final MailboxRepository repository = mDomainFactory.getMailboxRepository();
        final Set<String> wanted = new HashSet<>();
        for (EWSSharedFolderInfo info : sharedFolders == null ? new ArrayList<EWSSharedFolderInfo>() : sharedFolders) {
            wanted.add(info.getFolderId().getUniqueId());
        }
        final List<MailboxEntity> shared = new ArrayList<>();
        final StringBuilder ids = new StringBuilder();
        for (MailboxEntity mailbox : repository.getMailboxes(account.getId())) {
            if (mailbox.isEWSSharedFolder() && mailbox.getEwsInfo() != null && !TextUtils.isEmpty(mailbox.getServerId())
                    && (sharedFolders == null || wanted.contains(mailbox.getServerId()))) {
                shared.add(mailbox);
                ids.append(EwsRequest.folderId(mailbox.getServerId()));
            }
        }
        if (shared.isEmpty()) {
            return 0;
        }
        final List<Element> answers;
        try {
            answers = new EwsRequest("GetFolder", EwsRequest.auth(account, hostAuth), String.format(EWSPermissions.GET_FOLDER, ids))
                    .execute(EwsRequest.notifier(mCommandAlarm));
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, account.getId()).w("shared folder check failed: %s", e.getMessage());
            return e.getStatusCode();
        }
        final CalendarNineFolderOperations calendars = new CalendarNineFolderOperations(mContext, mDomainFactory, account);
        for (int i = 0; i < answers.size() && i < shared.size(); i++) {
            final MailboxEntity mailbox = shared.get(i);
            final int kind = MailboxEntity.getKindMailbox(mailbox.getType());
            final String code = EwsRequest.responseCode(answers.get(i));
            if ("ErrorFolderNotFound".equals(code) || "ErrorAccessDenied".equals(code)) {
                if (kind == MailboxEntity.KIND_CALENDAR) {
                    calendars.deleteFolder(mailbox.getId(), 13, mailbox.getServerId());
                }
                delete(account, mailbox.getServerId());
            } else if ("NoError".equals(code)) {
                final NxFolderPermission permission = EWSPermissions.store(mDomainFactory, mailbox, answers.get(i), account.getEmailAddress());
                if (kind == MailboxEntity.KIND_CALENDAR) {
                    calendars.updateAccessLevel(CalendarAccessLevel.convertToCalendarAccessLevel(permission), mailbox.getServerId());
                }
                mailbox.setDisplayName(EwsRequest.text(answers.get(i), "DisplayName"));
                repository.save(mailbox);
            }
        }
        calendars.execute();
        return 0;
    }

    /** Mailbox type of an EWS folder class; -1 for folders that are not synced. */
    private static int typeOf(String folderClass) {
        if (folderClass == null) {
            return -1;
        } else if (folderClass.equals("IPF.Note") || folderClass.startsWith("IPF.Note.")) {
            return MailboxEntity.TYPE_MAIL;
        } else if (folderClass.startsWith("IPF.Appointment")) {
            return MailboxEntity.TYPE_CALENDAR;
        } else if (folderClass.startsWith("IPF.Contact")) {
            return MailboxEntity.TYPE_CONTACTS;
        } else if (folderClass.startsWith("IPF.Task")) {
            return MailboxEntity.TYPE_TASKS;
        } else if (folderClass.startsWith("IPF.StickyNote")) {
            return MailboxEntity.TYPE_NOTES;
        }
        return -1;
    }

    private void saveSyncKey(AccountEntity account, String syncKey) {
        account.setSyncKey(syncKey);
        mDomainFactory.getAccountRepository().save(account);
    }

    /** Adds the folder or updates the stored one; false when nothing changed or it is of a kind that is not synced. */
    private boolean store(AccountEntity account, String serverId, String displayName, int type) {
        final MailboxRepository repository = mDomainFactory.getMailboxRepository();
        final long id = repository.findMailBoxKey(account.getId(), serverId);
        MailboxEntity mailbox = id == -1L ? null : repository.getMailbox(id);
        if (type < 0) {
            return mailbox != null && delete(account, serverId);
        }
        if (mailbox != null && TextUtils.equals(displayName, mailbox.getDisplayName()) && mailbox.getType() == type) {
            return false;
        }
        if (mailbox == null && type != MailboxEntity.TYPE_MAIL && MailboxEntity.getKindMailbox(type) == MailboxEntity.KIND_EMAIL) {
            // a system folder the device created before the server named it (e.g. the outbox)
            final long localId = repository.findMailboxOfType(account.getId(), type);
            final MailboxEntity local = localId == -1L ? null : repository.getMailbox(localId);
            if (local != null && TextUtils.isEmpty(local.getServerId())) {
                mailbox = local;
            }
        }
        if (mailbox == null) {
            mailbox = repository.newSystemMailbox(account.getId(), type);
        }
        mailbox.setServerId(serverId);
        mailbox.setDisplayName(displayName);
        mailbox.setType(type);
        repository.save(mailbox);
        return true;
    }

    private boolean delete(AccountEntity account, String serverId) {
        final MailboxRepository repository = mDomainFactory.getMailboxRepository();
        final long id = repository.findMailBoxKey(account.getId(), serverId);
        final MailboxEntity mailbox = id == -1L ? null : repository.getMailbox(id);
        if (mailbox == null) {
            return false;
        }
        if (MailboxEntity.getKindMailbox(mailbox.getType()) == MailboxEntity.KIND_EMAIL) {
            mDomainFactory.getMessageRepository().wipeAll(mailbox);
        }
        repository.delete(mailbox);
        return true;
    }
}

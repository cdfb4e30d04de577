package com.brivirix.hd3.api.gsuite.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The account's Gmail labels and Google calendar/contact lists as folders; changes are stored and
 * reported to the callback.
 */
public class GmailJobFolderHierarchy {
    private static final String TAG = "GmailFolderSync";
    /** The user label whose messages are the account's notes. */
    private static final String NOTES_LABEL = "Notes";

    private final CommandNotifier mNotifier;
    private final HostAuthEntity mHostAuth;
    private final JobFolderHierarchyDelegate.Callback mCallback;
    private final DomainFactory mDomainFactory;

    public GmailJobFolderHierarchy(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                   JobFolderHierarchyDelegate.Callback callback, DomainFactory domainFactory) {
        mNotifier = notifier;
        mHostAuth = hostAuth;
        mCallback = callback;
        mDomainFactory = domainFactory;
    }

    /**
     * @param auth connection properties; null = the account's stored OAuth token
     * @return 0 on success, else the status of the failure
     */
    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        final JSONObject profile = get("/profile");
        final JSONArray labels = get("/labels").optJSONArray("labels");
        final MailboxRepository repository = mDomainFactory.getMailboxRepository();
        final Set<String> received = new HashSet<>();
        boolean changed = false;
        for (int i = 0; labels != null && i < labels.length(); i++) {
            final JSONObject label = labels.optJSONObject(i);
            final String id = label.optString("id");
            final int type = NOTES_LABEL.equals(label.optString("name")) ? MailboxEntity.TYPE_NOTES
                    : toMailboxType(id, label.optString("type"));
            if (type >= 0) {
                received.add(id);
                changed |= store(repository, account, id, label.optString("name", id), type, MailboxEntity.FLAG_GMAIL);
            }
        }
        // the folders of the other Gmail kinds: each calendar, each task list and the contacts
        changed |= storeLists(repository, account, GoogleApiRequest.CALENDAR_HOST, "/calendar/v3/users/me/calendarList",
                "summary", MailboxEntity.TYPE_CALENDAR, received);
        changed |= storeLists(repository, account, GoogleApiRequest.TASKS_HOST, "/tasks/v1/users/@me/lists",
                "title", MailboxEntity.TYPE_TASKS, received);
        // a label, calendar or task list removed on the server takes its folder with it
        for (MailboxEntity mailbox : repository.getMailboxes(account.getId())) {
            if ((mailbox.isGmailFolder() || mailbox.getType() == MailboxEntity.TYPE_CALENDAR
                    || mailbox.getType() == MailboxEntity.TYPE_TASKS) && !received.contains(mailbox.getServerId())) {
                repository.delete(mailbox);
                changed = true;
            }
        }
        changed |= store(repository, account, "OUTBOX", "Outbox", MailboxEntity.TYPE_OUTBOX, 0);
        changed |= store(repository, account, "contacts", "Contacts", MailboxEntity.TYPE_CONTACTS, 0);
        account.setSyncKey(profile.optString("historyId", "0"));
        account.setProtocolVersion("16.1"); // the version GmailSyncHandler runs at
        mDomainFactory.getAccountRepository().save(account);
        LogTimber.tag(TAG, account.getId()).i("folder sync done, history %s, changed %b", account.getSyncKey(), changed);
        mCallback.changedFolders(account, changed, 0);
        return 0;
    }

    private JSONObject get(String path) throws JobCommonException {
        return new GoogleApiRequest(mHostAuth, GoogleApiRequest.GMAIL_HOST, "GET", GoogleApiRequest.GMAIL_USER + path, null)
                .execute(mNotifier);
    }

    /**
     * Stores each item of a Calendar or Tasks API list, page by page, as a folder of the type (server id = its id,
     * name = its nameField) and notes its id; true when something changed.
     */
    private boolean storeLists(MailboxRepository repository, AccountEntity account, String host, String path, String nameField,
                               int type, Set<String> received) throws JobCommonException {
        boolean changed = false;
        String pageToken = null;
        do {
            final JSONObject page = new GoogleApiRequest(mHostAuth, host, "GET",
                    path + (pageToken == null ? "" : "?pageToken=" + GoogleApiRequest.encode(pageToken)), null).execute(mNotifier);
            final JSONArray items = page.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                final String id = items.optJSONObject(i).optString("id");
                received.add(id);
                changed |= store(repository, account, id, items.optJSONObject(i).optString(nameField, id), type, 0);
            }
            pageToken = page.optString("nextPageToken", null);
        } while (pageToken != null);
        return changed;
    }

    /** Mailbox type of a label; -1 for labels that are not folders (UNREAD, STARRED, categories, ...). */
    static int toMailboxType(String id, String labelType) {
        switch (id) {
            case "INBOX":
                return MailboxEntity.TYPE_INBOX;
            case "DRAFT":
                return MailboxEntity.TYPE_DRAFTS;
            case "SENT":
                return MailboxEntity.TYPE_SENT;
            case "TRASH":
                return MailboxEntity.TYPE_TRASH;
            case "SPAM":
                return MailboxEntity.TYPE_JUNK;
            default:
                return "user".equals(labelType) ? MailboxEntity.TYPE_MAIL : -1;
        }
    }

    /** Adds the folder, or renames the stored one; true when something changed. */
    private static boolean store(MailboxRepository repository, AccountEntity account, String serverId, String name,
                                 int type, int flags) {
        final long id = repository.findMailBoxKey(account.getId(), serverId);
        MailboxEntity mailbox = id == -1L ? null : repository.getMailbox(id);
        if (mailbox != null && TextUtils.equals(name, mailbox.getDisplayName())) {
            return false;
        }
        if (mailbox == null) {
            mailbox = repository.newSystemMailbox(account.getId(), type);
            mailbox.setServerId(serverId);
            mailbox.setFlags(flags);
        }
        mailbox.setDisplayName(name);
        repository.save(mailbox);
        return true;
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * FolderSync: stores the account's folder changes and reports them to the callback.
 * Status 1 = ok; 6, 8, 9, 11 = retry; 10 = malformed request.
 */
public class JobSyncFolderHierarchy extends Job {
    private static final String TAG = "EasFolderSync";
    private static final String NS = "FolderHierarchy";
    /** FolderSync status: the folder sync key is invalid, the client starts over from "0". */
    private static final int STATUS_INVALID_SYNC_KEY = 9;

    final CommandInterruptStatus mInterruptStatus;
    final JobFolderHierarchyDelegate.Callback mCallback;
    private final MailboxRepository mMailboxRepository;

    public JobSyncFolderHierarchy(Context context, AccountEntity account, HostAuthEntity hostAuth, CommandNotifier notifier,
                                  CommandInterruptStatus interruptStatus, JobFolderHierarchyDelegate.Callback callback,
                                  DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "FolderSync");
        mInterruptStatus = interruptStatus;
        mCallback = callback;
        mMailboxRepository = domainFactory.getMailboxRepository();
    }

    /**
     * Engine mailbox type of an EAS folder type (MS-ASCMD FolderSync Type), -1 for folders that are
     * not synced (journal, unknown, recipient information cache).
     */
    static int toMailboxType(int easType) {
        switch (easType) {
            case 1:  // user-created generic folder
            case 12: // user-created mail folder
                return MailboxEntity.TYPE_MAIL;
            case 2:
                return MailboxEntity.TYPE_INBOX;
            case 3:
                return MailboxEntity.TYPE_DRAFTS;
            case 4:
                return MailboxEntity.TYPE_TRASH;
            case 5:
                return MailboxEntity.TYPE_SENT;
            case 6:
                return MailboxEntity.TYPE_OUTBOX;
            case 7:
            case 15:
                return MailboxEntity.TYPE_TASKS;
            case 8:
            case 13:
                return MailboxEntity.TYPE_CALENDAR;
            case 9:
            case 14:
                return MailboxEntity.TYPE_CONTACTS;
            case 10:
            case 17:
                return MailboxEntity.TYPE_NOTES;
            default:
                return -1;
        }
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final String syncKey = TextUtils.isEmpty(account.getSyncKey()) ? "0" : account.getSyncKey();
        final TopLevelElement request = new TopLevelElement(NS, "FolderSync");
        request.addString(NS, "SyncKey", syncKey);

        final TopLevelElement response = send(auth, request);
        if (response == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "FolderSync: empty response");
        }
        final int status = intValue(response.childValue(NS, "Status"));
        if (status != 1) {
            LogTimber.tag(TAG, account.getId()).w("FolderSync status %d (key %s)", status, syncKey);
            if (status == STATUS_INVALID_SYNC_KEY) {
                saveSyncKey(account, "0");
            }
            mCallback.changedFolders(account, false, status);
            return status;
        }
        if (mInterruptStatus.isInterrupted()) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "FolderSync interrupted");
        }

        boolean changed = false;
        final Set<String> received = new HashSet<>();
        final Element changes = response.child(NS, "Changes");
        if (changes != null) {
            for (Element change : changes.children()) {
                if (!(change instanceof ContainerElement)) {
                    continue; // Count
                }
                final ContainerElement folder = (ContainerElement) change;
                final String serverId = folder.childValue(NS, "ServerId");
                if (serverId == null) {
                    continue;
                }
                if ("Delete".equals(change.tag())) {
                    changed |= deleteMailbox(account, serverId);
                } else {
                    received.add(serverId);
                    changed |= storeMailbox(account, serverId, folder);
                }
            }
        }
        if ("0".equals(syncKey)) {
            // a full folder list: folders of an earlier hierarchy that it no longer holds are gone
            for (MailboxEntity mailbox : mMailboxRepository.getMailboxes(account.getId())) {
                if (!TextUtils.isEmpty(mailbox.getServerId()) && !received.contains(mailbox.getServerId())) {
                    changed |= deleteMailbox(account, mailbox.getServerId());
                }
            }
        }
        final String newKey = response.childValue(NS, "SyncKey");
        if (!TextUtils.isEmpty(newKey)) {
            saveSyncKey(account, newKey);
        }
        LogTimber.tag(TAG, account.getId()).i("FolderSync done, key %s -> %s, changed %b", syncKey, newKey, changed);
        mCallback.changedFolders(account, changed, status);
        return status;
    }

    private void saveSyncKey(AccountEntity account, String syncKey) {
        account.setSyncKey(syncKey);
        mDomainFactory.getAccountRepository().save(account);
    }

    /** Adds the folder or updates the stored one; false when it is of a kind that is not synced. */
    private boolean storeMailbox(AccountEntity account, String serverId, ContainerElement folder) {
        final int type = toMailboxType(intValue(folder.childValue(NS, "Type")));
        final long id = mMailboxRepository.findMailBoxKey(account.getId(), serverId);
        MailboxEntity mailbox = id == -1L ? null : mMailboxRepository.getMailbox(id);
        if (type < 0) {
            return mailbox != null && deleteMailbox(account, serverId);
        }
        if (mailbox == null && type != MailboxEntity.TYPE_MAIL && MailboxEntity.getKindMailbox(type) == MailboxEntity.KIND_EMAIL) {
            // a system folder the device created before the server named it (e.g. the outbox)
            final long localId = mMailboxRepository.findMailboxOfType(account.getId(), type);
            final MailboxEntity local = localId == -1L ? null : mMailboxRepository.getMailbox(localId);
            if (local != null && TextUtils.isEmpty(local.getServerId())) {
                mailbox = local;
            }
        }
        if (mailbox == null) {
            mailbox = mMailboxRepository.newSystemMailbox(account.getId(), type);
        }
        mailbox.setServerId(serverId);
        mailbox.setDisplayName(folder.childValue(NS, "DisplayName"));
        mailbox.setType(type);
        if (type == MailboxEntity.TYPE_DRAFTS
                && EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) >= 16.0) {
            mailbox.setFlags(mailbox.getFlags() | MailboxEntity.FLAG_REMOTE_DRAFTS);
        }
        mMailboxRepository.save(mailbox);
        return true;
    }

    private boolean deleteMailbox(AccountEntity account, String serverId) {
        final long id = mMailboxRepository.findMailBoxKey(account.getId(), serverId);
        final MailboxEntity mailbox = id == -1L ? null : mMailboxRepository.getMailbox(id);
        if (mailbox == null) {
            return false;
        }
        if (MailboxEntity.getKindMailbox(mailbox.getType()) == MailboxEntity.KIND_EMAIL) {
            mDomainFactory.getMessageRepository().wipeAll(mailbox);
        }
        mMailboxRepository.delete(mailbox);
        return true;
    }
}

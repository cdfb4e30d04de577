package com.brivirix.hd3.api.imap.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.imap.protocol.ImapRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.eclipse.angus.mail.imap.IMAPFolder;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * IMAP LIST of the account's folders; changes are stored and reported to the callback.
 */
public class JobImapFolderHierarchy {
    private static final String TAG = "ImapFolderSync";

    private final HostAuthEntity mHostAuth;
    private final JobFolderHierarchyDelegate.Callback mCallback;
    private final DomainFactory mDomainFactory;

    public JobImapFolderHierarchy(Context context, CommandNotifier notifier, AccountEntity account, HostAuthEntity hostAuth,
                                  JobFolderHierarchyDelegate.Callback callback, DomainFactory domainFactory) {
        mHostAuth = hostAuth;
        mCallback = callback;
        mDomainFactory = domainFactory;
    }

    /**
     * Engine mailbox type of an IMAP folder: INBOX, then the SPECIAL-USE attribute (RFC 6154), then
     * the folder's name; other folders hold mail.
     */
    static int toMailboxType(String fullName, String name, String[] attributes) {
        if ("INBOX".equalsIgnoreCase(fullName)) {
            return MailboxEntity.TYPE_INBOX;
        }
        final List<String> attrs = attributes == null ? List.of() : Arrays.asList(attributes);
        final String lower = name.toLowerCase(Locale.US);
        if (attrs.contains("\\Drafts") || lower.equals("drafts")) {
            return MailboxEntity.TYPE_DRAFTS;
        }
        if (attrs.contains("\\Sent") || lower.equals("sent") || lower.startsWith("sent ")) {
            return MailboxEntity.TYPE_SENT;
        }
        if (attrs.contains("\\Trash") || lower.equals("trash") || lower.startsWith("deleted ")) {
            return MailboxEntity.TYPE_TRASH;
        }
        if (attrs.contains("\\Junk") || lower.equals("junk") || lower.equals("spam")) {
            return MailboxEntity.TYPE_JUNK;
        }
        return MailboxEntity.TYPE_MAIL;
    }

    /** @return 0 on success, else the status of the failure */
    public int call(AccountEntity account) throws JobCommonException {
        final MailboxRepository mailboxes = mDomainFactory.getMailboxRepository();
        Store store = null;
        boolean changed = false;
        final Set<String> received = new HashSet<>();
        try {
            store = ImapRequest.connect(mHostAuth);
            for (Folder folder : store.getDefaultFolder().list("*")) {
                if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                    continue;
                }
                final String[] attributes = folder instanceof IMAPFolder ? ((IMAPFolder) folder).getAttributes() : null;
                received.add(folder.getFullName());
                changed |= storeMailbox(account, mailboxes, folder.getFullName(), folder.getName(),
                        toMailboxType(folder.getFullName(), folder.getName(), attributes));
            }
        } catch (MessagingException e) {
            LogTimber.tag(TAG, account.getId()).w("LIST failed: %s", e.getMessage());
            throw ImapRequest.failure(e);
        } catch (RuntimeException e) {
            throw new JobCommonException(ImapRequest.STATUS_GENERAL_FAILURE, e);
        } finally {
            ImapRequest.close(store);
        }
        // folders gone from the server go with their messages
        for (MailboxEntity mailbox : mailboxes.getMailboxes(account.getId())) {
            if (!TextUtils.isEmpty(mailbox.getServerId()) && !received.contains(mailbox.getServerId())) {
                mDomainFactory.getMessageRepository().wipeAll(mailbox);
                mailboxes.delete(mailbox);
                changed = true;
            }
        }
        account.setSyncKey(String.valueOf(System.currentTimeMillis()));
        account.setProtocolVersion("16.1"); // the version ImapSyncHandler runs at
        mDomainFactory.getAccountRepository().save(account);
        LogTimber.tag(TAG, account.getId()).i("LIST done: %d folders, changed %b", received.size(), changed);
        mCallback.changedFolders(account, changed, 0);
        return 0;
    }

    /** Adds the folder or updates the stored one; false when it was stored as it is. */
    private static boolean storeMailbox(AccountEntity account, MailboxRepository mailboxes, String serverId,
                                        String name, int type) {
        final long id = mailboxes.findMailBoxKey(account.getId(), serverId);
        MailboxEntity mailbox = id == -1L ? null : mailboxes.getMailbox(id);
        if (mailbox != null && TextUtils.equals(name, mailbox.getDisplayName()) && mailbox.getType() == type) {
            return false;
        }
        if (mailbox == null) {
            mailbox = mailboxes.newSystemMailbox(account.getId(), type);
        }
        mailbox.setServerId(serverId);
        mailbox.setDisplayName(name);
        mailbox.setType(type);
        mailboxes.save(mailbox);
        return true;
    }
}

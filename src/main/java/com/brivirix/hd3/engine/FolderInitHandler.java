/*
 * Reconciles local account state after a folder-hierarchy job reports its result, and is driven
 * through the changedFolders callback. When folders were sent, it applies favorite folders from
 * compliance settings and turns each content authority's syncable state on or off to match the
 * local mailboxes. It then makes sure system mailboxes exist, runs account setup steps, picks a
 * focused-inbox service and asks for a device update. Otherwise only EWS accounts are rechecked.
 * Both paths end by resyncing the contact-folder extra flag, and shared calendars are synced
 * separately on the io scheduler.
 */
package com.brivirix.hd3.engine;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.mail.common.base.Consumer;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.domain.DomainConstsKt;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.JobWorkerManager;
import com.brivirix.hd3.domain.model.FocusedServiceType;
import com.brivirix.hd3.domain.model.RequestUpdateAccountDevice;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AppItemRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.EWSRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.SyncStateRepository;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.json.JSONArray;

/**
 * Every repository and manager is taken from the DomainFactory once, in the constructor, and kept
 * in final fields, so one handler instance keeps its collaborators for its whole lifetime.
 */
public class FolderInitHandler implements JobFolderHierarchyDelegate.Callback {
    private static final String TAG = "FolderInitHandler";
    private final EWSRepository ewsRepo;
    private final AccountRepository accountRepo;
    private final MailboxRepository mailboxRepo;
    private final ContactsRepository contactsRepo;
    private final CalendarRepository calendarRepo;
    private final SyncStateRepository syncStateRepository;
    private final JobWorkerManager jobWorkManager;
    private final AppItemRepository appItemRepository;
    private final ComplianceManager complianceManager;
    private final CommandAlarm commandAlarm;
    /**
     * May be null; when present it runs in the sendFolders path only, after the focused-inbox
     * choice and before the device update request.
     */
    private final Consumer<AccountEntity> additionalAction;

    public FolderInitHandler(Context context,
                             CommandAlarm commandAlarm,
                             DomainFactory domainFactory,
                             Consumer<AccountEntity> additionalAction) {
        // commandAlarm is held only for the EWS calls made by runSharedCalendarFolder.
        this.commandAlarm = commandAlarm;
        this.ewsRepo = domainFactory.getEWSRepository();
        this.accountRepo = domainFactory.getAccountRepository();
        this.mailboxRepo = domainFactory.getMailboxRepository();
        this.contactsRepo = domainFactory.getContactsRepository();
        this.complianceManager = domainFactory.getComplianceManager();
        this.calendarRepo = domainFactory.getCalendarRepository();
        this.syncStateRepository = domainFactory.getSyncStateRepository();
        this.jobWorkManager = domainFactory.getJobWorkerManager();
        this.appItemRepository = domainFactory.getAppItemRepository();
        this.additionalAction = additionalAction;
    }

    @Override
    public void changedFolders(AccountEntity accountEntity,
                               boolean sendFolders, int resultCode) {
        // This Account, built from the email address and account manager type, is the key for
        // every sync-state read and write below.
        Account account = new Account(accountEntity.getEmailAddress(),
                accountEntity.getAccountManagerType());
        long accountId = accountEntity.getId();
        if (sendFolders) {
            try {
                // Exceptions from reading or applying favorites are printed and swallowed, so a
                // bad setting never stops the rest of the setup.
                String favoriteFds = complianceManager.getFavoriteFolders();

                if (!TextUtils.isEmpty(favoriteFds)) {
                    initSettingJson(accountEntity, favoriteFds);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Enable or disable the contacts and calendar authorities depending on whether their folders exist
            checkedIsSyncable(accountId, account, MailboxEntity.TYPE_CONTACTS,
                    android.provider.ContactsContract.AUTHORITY);
            checkedIsSyncable(accountId, account, MailboxEntity.TYPE_CALENDAR,
                    android.provider.CalendarContract.AUTHORITY);
            // The default provider is made syncable in this branch no matter which mailboxes
            // exist.
            syncStateRepository.setIsSyncable(account, DomainConstsKt.getDefaultProvider(), true);

            // Notes and tasks authorities, the inbox, drafts and outbox are handled only for
            // accounts that are not of the personal protocol type.
            if (!accountEntity.isPersonalProtocolType()) {
                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_NOTES, NoteEntity.getAuthority());
                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_TASKS, TaskEntity.getAuthority());
                if (mailboxRepo.findMailboxOfType(accountId, MailboxEntity.TYPE_INBOX) == -1) {
                    findOrCreateMailboxOfType(accountId, MailboxEntity.TYPE_INBOX);
                }
                // With no email-kind mailbox, bit 0x40000 is OR'ed into the flags; this branch
                // sets the bit but never clears it.
                if (!mailboxRepo.hasMailboxByMailboxKind(accountEntity, MailboxEntity.KIND_EMAIL)) {
                    int flags = accountEntity.getFlags() | 0x40000;
                    accountRepo.updateFlags(flags, accountId);
                }
                // Drafts and outbox are created if missing, and the returned mailbox ids are not
                // used.
                findOrCreateMailboxOfType(accountId, MailboxEntity.TYPE_DRAFTS);
                findOrCreateMailboxOfType(accountId, MailboxEntity.TYPE_OUTBOX);

                appItemRepository.initializeAppItems(accountEntity);
            }

            if (accountEntity.getEmailAddress() != null) {
                contactsRepo.contactSettingForDisplayGroup(accountEntity.getEmailAddress(), accountEntity.getAccountManagerType());
            }
            addOtherCalendars(accountEntity);
            complianceManager.runLdapSearchContactServiceIfNeed(accountEntity);
            mailboxRepo.initVirtualFolders(accountEntity);
            mailboxRepo.initRule(accountEntity);
            accountRepo.onAccountSetupDone(accountEntity);

            // Focused inbox choice, for example: an Office 365 server with the temp focused flag
            // gives Graph; otherwise the temp primary flag gives Rework; with neither flag set,
            // the setting is left unchanged.
            final boolean isOffice365 = accountEntity.isOffice365Server(accountRepo.getOrCreateHostAuthRecv(accountEntity));

            boolean useFocusedInbox = isOffice365
                    && accountEntity.isInitTempFocusedInbox();

            if (useFocusedInbox) {
                accountRepo.updateFocusedInbox(accountEntity.getId(), FocusedServiceType.Graph);
            } else if (accountEntity.isInitTempPrimaryInbox()) {
                accountRepo.updateFocusedInbox(accountEntity.getId(), FocusedServiceType.Rework);
            }

            if (additionalAction != null) {
                additionalAction.accept(accountEntity);
            }

            // Requested last, so the folder list sent with it reflects the mailboxes created
            // above.
            jobWorkManager.requestUpdateAccountDevice(accountEntity, RequestUpdateAccountDevice.WithFolderList);
        } else {
            // Accounts that are not EWS do nothing in this branch and only reach
            // updateContactFolders.
            if (accountEntity.isEWSProtocolType()) {
                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_CONTACTS,
                        android.provider.ContactsContract.AUTHORITY);
                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_CALENDAR,
                        android.provider.CalendarContract.AUTHORITY);

                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_NOTES,
                        NoteEntity.getAuthority());

                checkedIsSyncable(accountId, account, MailboxEntity.TYPE_TASKS,
                        TaskEntity.getAuthority());

                if (mailboxRepo.findMailboxOfType(accountId, MailboxEntity.TYPE_INBOX) == -1L) {
                    findOrCreateMailboxOfType(accountId, MailboxEntity.TYPE_INBOX);
                }

                // Here bit 0x40000 is kept in step in both directions, writing only when it would
                // change; for example flags 0x40001 with an email mailbox present become 0x00001.
                if (!mailboxRepo.hasMailboxByMailboxKind(accountEntity, MailboxEntity.KIND_EMAIL)) {
                    if ((accountEntity.getFlags() & 0x40000) == 0) {
                        int flags = accountEntity.getFlags() | 0x40000;
                        accountRepo.updateFlags(flags, accountId);
                    }
                } else {
                    if ((accountEntity.getFlags() & 0x40000) != 0) {
                        int flags = accountEntity.getFlags() & ~0x40000;
                        accountRepo.updateFlags(flags, accountId);
                    }
                }
            }
        }

        // Runs on both branches, after all mailbox creation, so the query sees the current
        // folders.
        updateContactFolders(accountEntity);
    }

    /**
     * Compares the contact-folder flag cached on the passed entity with a live mailbox query, and
     * on a mismatch reloads the account so the new extra flags are built from stored values rather
     * than the possibly stale entity; if the reload returns null, nothing is written.
     */
    private void updateContactFolders(AccountEntity accountEntity) {
        boolean isContactFolders = accountEntity.hasContactFolders();
        boolean isContactFoldersByQuery = mailboxRepo.hasContactFolders(accountEntity.getId());

        if (isContactFolders != isContactFoldersByQuery) {
            AccountEntity reloadAccount = accountRepo.getAccount(accountEntity.getId());
            if (reloadAccount != null) {
                int newFlags = isContactFoldersByQuery ? reloadAccount.getExtraFlags() | AccountEntity.EXTRA_FLAG_HAS_CONTACT_FOLDERS :
                        reloadAccount.getExtraFlags() & ~AccountEntity.EXTRA_FLAG_HAS_CONTACT_FOLDERS;
                accountRepo.updateAccountExtraFlags(reloadAccount, newFlags);
            }
        }
    }

    /**
     * Fire-and-forget: the Completable is subscribed on the io scheduler with no error or
     * completion handler, and only for Exchange protocol accounts.
     */
    public void syncSharedCalendarFolder(AccountEntity account) {
        if (account.isExchangeProtocolType()) {
            runSharedCalendarFolder(account)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    private Completable runSharedCalendarFolder(AccountEntity account) {
        return Completable.fromAction(() -> {
            // The account is reloaded inside the action, so the work uses its state at run time,
            // not at scheduling time.
            AccountEntity reloadAccount = accountRepo.getAccount(account.getId());
            if (reloadAccount == null) {
                return;
            }

            int ret = ewsRepo.validateEWSUrlIfNeed(reloadAccount, commandAlarm);
            // Shared folders are added only when validateEWSUrlIfNeed returns -1; any other result
            // ends the action.
            if (ret != -1) {
                return;
            }

            ewsRepo.addSharedFolderWhenInitAccountSync(reloadAccount, commandAlarm);
        });
    }

    /**
     * Treats settingJson as a JSON array of folder names and skips empty entries, so ["a","","b"]
     * gives [a, b]; malformed JSON is caught and printed, and the repository is called only when
     * at least one name remains.
     */
    public void initSettingJson(AccountEntity account, String settingJson) {
        long accountId = account.getId();
        try {
            JSONArray favoriteJson = new JSONArray(settingJson);
            int length = favoriteJson.length();

            List<String> favoriteFolders = Lists.newArrayList();
            for (int i = 0; i < length; i++) {
                String value = favoriteJson.optString(i);
                if (!TextUtils.isEmpty(value)) {
                    favoriteFolders.add(value);
                }
            }

            if (!favoriteFolders.isEmpty()) {
                mailboxRepo.updateFavoriteAndSyncable(accountId, favoriteFolders);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates straight to the calendar repository; changedFolders calls it on every sendFolders
     * run.
     */
    public void addOtherCalendars(AccountEntity account) {
        calendarRepo.addOtherCalendars(account);
    }

    /**
     * Helper that enables an authority if a mailbox exists locally
     *
     * @param type           The mailbox type to look for
     * @param authority      The content authority for which to check
     * @return true if a mailbox of the type exists, false otherwise
     */
    public boolean checkedIsSyncable(long accountId, Account account, int type,
                                     String authority) {
        // The current syncable state is read first, so the sync state is written only when it
        // differs; when turning off, automatic sync is disabled before syncable is cleared.
        // changedFolders ignores the return value.
        if (mailboxRepo.findMailboxOfType(accountId, type) == -1) {
            // The base mailbox does not exist right now. Make sure syncing is off
            if (syncStateRepository.getIsSyncable(account, authority)) {
                syncStateRepository.setSyncAutomatically(account, authority, false);
                syncStateRepository.setIsSyncable(account, authority, false);
            }
            return false;
        } else {
            // Otherwise make sure it's true (there's no harm in making sure it's true)
            if (!syncStateRepository.getIsSyncable(account, authority)) {
                syncStateRepository.setIsSyncable(account, authority, true);
            }
            return true;
        }
    }

    /**
     * Return the mailbox of the given type, creating it if it does not exist yet.
     *
     * @param accountId the account of interest
     * @return the mailbox id, or -1 for invalid arguments
     */
    long findOrCreateMailboxOfType(long accountId, int mailboxType) {
        // Negative ids or types return -1 without a lookup, which also keeps createMailbox from
        // throwing on them.
        if (accountId < 0 || mailboxType < 0) {
            return -1L;
        }
        long mailboxId = mailboxRepo.findMailboxOfType(accountId, mailboxType);

        // This mailbox should exist.
        if (mailboxId == -1L) {
            // A result of -1 from the lookup means no mailbox of this type exists for the account
            // yet.
            mailboxId = createMailbox(accountId, mailboxType);
        }
        return mailboxId;
    }

    /**
     * Create and save a system mailbox of the given type
     *
     * @param accountId the account id
     * @param type      the type for this mailbox
     * @return the id of the newly created mailbox
     */
    long createMailbox(long accountId, int type) {
        if (accountId < 0 || type < 0) {
            String mes = "Invalid arguments " + accountId + " " + type;
            LogTimber.tag(TAG).v(mes);
            throw new RuntimeException(mes);
        }

        // Builds a system mailbox of the given type and returns the id that save produces.
        MailboxEntity m = mailboxRepo.newSystemMailbox(accountId, type);
        return mailboxRepo.save(m);
    }

}

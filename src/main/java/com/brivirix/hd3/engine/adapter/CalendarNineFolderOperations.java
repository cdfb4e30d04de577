/*
 * Queues calendar folder changes reported during a folder sync and applies them in one pass. The
 * add methods build calendar entities through the calendar repository and hold them in mAddItems,
 * while update and delete calls queue batch operations in mUpdateOrDeleteOperation. Most entry
 * points drop folders whose type is not 8 or 13, but the access-level update does not check type.
 * execute must run after all folder calls: it links each queued calendar to its mailbox row by
 * sync id, then runs the adds before the updates and deletes. Neither queue is cleared by execute.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.CalendarEntity;
import com.brivirix.hd3.domain.manager.PIMOperations;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.event.BatchEventOperation;
import com.brivirix.hd3.domain.platform.ColorTable;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarNineFolderOperations implements PIMOperations {
    private static int LIMIT_BODY_TEXT_SIZE = 10 * 1024;

    private final Context mContext;
    private final AccountEntity mAccount;
    private final List<CalendarEntity> mAddItems = Lists.newArrayList();
    private final MailboxRepository mMailboxRepository;
    private final CalendarRepository mCalendarRepository;
    private final DomainFactory mFactory;
    List<BatchEventOperation> mUpdateOrDeleteOperation = Lists.newArrayList();

    public CalendarNineFolderOperations(Context context, DomainFactory factory, AccountEntity account) {
        mContext = context;
        mAccount = account;
        mFactory = factory;
        mCalendarRepository = factory.getCalendarRepository();
        mMailboxRepository = factory.getMailboxRepository();
    }

    // 8: default calendar folder, 13: additional calendar folder
    public boolean isValidateFolder(final int type) {
        return type == 8 || type == 13;
    }

    protected boolean isDefaultFolder(final int type) {
        return type == 8;
    }

    private static String[] toStringArray(final Collection<String> c) {
        return c.toArray(new String[c.size()]);
    }

    /**
     * Writes one '?' per element of the list, separated by commas, so a three-element list appends
     * "?,?,?" and an empty list appends nothing.
     */
    static void appendQuestionMarks(final StringBuilder result, final Iterable<?> list) {
        boolean first = true;
        for (Object o : list) {
            if (first) {
                first = false;
            } else {
                result.append(',');
            }
            result.append('?');
        }
    }

    @Override
    public boolean execute() {
        HashMap<String, Long> result = Maps.newHashMap();
        List<BatchEventOperation.CalendarAdd> batchOperations = Lists.newArrayList();

        if (!mAddItems.isEmpty()) {
            List<String> keys = Lists.newArrayList();
            // Counts the sync ids gathered since the last lookup, so each mailbox lookup gets a
            // bounded key list.
            int i = 0;
            for (CalendarEntity cv : mAddItems) {
                String syncId = cv.getSyncId();
                // Calendars with no sync id cannot be matched to a mailbox, so they are left out
                // of the lookup and later get no add operation.
                if (TextUtils.isEmpty(syncId)) {
                    continue;
                }

                keys.add(syncId);

                i = i + 1;
                // The check runs after the add, so a lookup fires once 101 keys are gathered, e.g.
                // 250 ids go out as 101, 101 and a final 48.
                if (i > 100) {
                    Map<String, Long> items = mMailboxRepository.getSyncIdAndMailboxId(mAccount.getId(), keys);
                    if (!items.isEmpty()) {
                        result.putAll(items);
                    }
                    i = 0;
                    keys.clear();
                }
            }

            // Sends the remainder left after the last full chunk; without this, up to 100 trailing
            // ids would never be resolved.
            if (!keys.isEmpty()) {
                Map<String, Long> items = mMailboxRepository.getSyncIdAndMailboxId(mAccount.getId(), keys);
                if (!items.isEmpty()) {
                    result.putAll(items);
                }
            }

            // Only calendars whose sync id matched a mailbox row are inserted; the rest are
            // dropped for this run while staying in mAddItems.
            for (CalendarEntity cv : mAddItems) {
                String syncId = cv.getSyncId();
                Long mailboxId = result.get(syncId);
                if (mailboxId == null) {
                    continue;
                }
                cv.setMailboxKey(mailboxId);
                batchOperations.add(new BatchEventOperation.CalendarAdd(cv));
            }
        }

        // Adds are applied before the queued updates and deletes.
        mCalendarRepository.safeBatchExecute(batchOperations);
        mCalendarRepository.safeBatchExecute(mUpdateOrDeleteOperation);
        return true;
    }

    @Override
    public void addFolder(int type, String serverId, String parentId, String displayName, NxFolderPermission permission, int color, int extraFlags, int shareFlags) {
        if (!isValidateFolder(type)) {
            return;
        }

        // A color of 0 means none was given: the vendor accent color is used when the vendor ties
        // calendar color to the primary color, otherwise one is picked from the email address plus
        // server id, so the same folder on the same account gets the same pick each time.
        if (color == 0) {
            if (mFactory.getVendor().isCalendarColorIsPrimaryColor()) {
                color = mFactory.getVendor().getAccentColor();
            } else {
                color = ColorTable.pickColor(mAccount.getEmailAddress() + serverId);
            }
        }
        boolean isDefaultFolder = isDefaultFolder(type);
        // The default flag is passed twice, once as a boolean and once as 1 or 0, so a type 8
        // folder gives true and 1.
        CalendarEntity cv = mCalendarRepository.prepareCalendarFolderCreation(displayName, serverId, "", mAccount.getEmailAddress(), mAccount.getAccountManagerType(), mAccount.getId(),
                color, isDefaultFolder, isDefaultFolder ? 1 : 0, permission, mAccount.getProtocolVersion(), mAccount.getProtocolType(), extraFlags, shareFlags);

        boolean isOffice365OAuth = false;
        // Capabilities depend on whether an Office 365 Exchange account receives with OAuth; every
        // other account is treated as non-OAuth.
        if (mAccount.isExchangeProtocolType() && ServerType.isOffice365Server(mAccount.getServerType())) {
            AccountRepository accountRepository = mFactory.getAccountRepository();
            isOffice365OAuth = accountRepository.getOrCreateHostAuthRecv(mAccount).isOAuthType();
        }

        cv.setAccountKey(mAccount.getId());
        cv.setCapabilities(mCalendarRepository.getCapabilities(mAccount, isOffice365OAuth));
        mAddItems.add(cv);
    }

    @Override
    public void addEWSSharedFolder(int oldType, int color, String folderServerId, String parentServerId, String displayName, String mailboxSInfo, NxFolderPermission permission, boolean isInteresting, String sharer, boolean isCanEdit) {
        if (!isValidateFolder(oldType)) {
            return;
        }

        // Unlike addFolder, no default color is chosen here; the edit right is passed as 1 or 0
        // from isCanEdit, and capabilities are always computed as non-OAuth.
        CalendarEntity cv = mCalendarRepository.prepareEWSSharedCalendarFolderCreation(displayName, folderServerId, mailboxSInfo, mAccount.getEmailAddress(),
                mAccount.getAccountManagerType(), color, isCanEdit ? 1 : 0, mAccount.getProtocolVersion(), permission, isInteresting, mAccount.getEmailAddress(), sharer);


        cv.setAccountKey(mAccount.getId());
        cv.setCapabilities(mCalendarRepository.getCapabilities(mAccount, false));
        mAddItems.add(cv);
    }

    @Override
    public void updateAccessLevel(int accessLevel, String folderServerId) {
        // Goes straight to the access-level update, which skips the folder type check.
        updateFolder(accessLevel, folderServerId);
    }

    @Override
    public void addOtherCalendarFolder(int oldType, String folderServerId, String displayName, int extraFlag, int color) {
        if (!isValidateFolder(oldType)) {
            return;
        }

        CalendarEntity cv = mCalendarRepository.prepareOtherCalendarFolderCreation(displayName, folderServerId, mAccount.getEmailAddress(),
                mAccount.getAccountManagerType(), color, extraFlag);

        cv.setAccountKey(mAccount.getId());
        cv.setCapabilities(mCalendarRepository.getCapabilities(mAccount, false));
        mAddItems.add(cv);
    }

    @Override
    public void setInitialSyncKey() {

    }

    @Override
    public void deleteFolder(long dbFolderId, int oldType, String folderServerId) {

        if (!isValidateFolder(oldType)) {
            return;
        }

        // The delete is only queued; it takes effect in execute, after any adds.
        mUpdateOrDeleteOperation.add(new BatchEventOperation.DeleteCalendar(dbFolderId, folderServerId, oldType));

    }

    @Override
    public void updateFolder(long id, int type, String serverId, String parentId, String displayName, NxFolderPermission permission, int newColor, int shareFlags) {
        if (!isValidateFolder(type)) {
            return;
        }

        // Only type 8 is marked default; type 13 folders are updated as additional calendars.
        boolean isDefaultFolder = type == 8;
        mUpdateOrDeleteOperation.add(new BatchEventOperation.UpdateAll(id, serverId, parentId, isDefaultFolder,
                displayName, permission, newColor));
    }

    @Override
    public void updateFolder(int accessLevel, String folderServerId) {
        // Queued with the account id, so the access level is matched by server id within this
        // account.
        mUpdateOrDeleteOperation.add(new BatchEventOperation.UpdateAccessLevelByServerId(folderServerId, accessLevel, mAccount.getId()));
    }
}

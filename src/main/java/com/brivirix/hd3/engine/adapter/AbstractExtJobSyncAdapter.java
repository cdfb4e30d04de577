/*
 * Pushes local adds, changes and deletes to the server and applies the server's commands and
 * responses to local storage through batched ItemOperations. getAddItemList, getChangeItemList and
 * getDeleteItemList build the outgoing elements and record per-item ExtraData in maps keyed by
 * client id or server id. parse then runs the inner parser over the server's Sync reply, and its
 * response handlers read those maps to update retry counts, statuses and change keys. commit
 * flushes the queued operations, writes final values for changes still recorded and applies
 * pending deletions. onCommandPrepare and cleanup empty the shared maps between rounds, while
 * subclasses supply entity conversion, existence checks and omissible-value checkers.
 */
package com.brivirix.hd3.engine.adapter;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.entity.CommonDeleteItem;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ResponseResultItem;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.repository.ItemOperations;
import com.brivirix.hd3.domain.repository.SyncRelatedRepository;
import com.brivirix.hd3.engine.SyncHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public abstract class AbstractExtJobSyncAdapter extends AbstractJobSyncAdapter {

    public static final String TAG = AbstractExtJobSyncAdapter.class.getSimpleName();

    public static final int TRY_COUNT_MAX = 6;
    /**
     * Measured in String characters, not bytes: a body of 204,800 characters is written in one
     * piece, while one of 204,801 is split.
     */
    private static final int BODY_SLICE_SIZE = 200 * 1024;
    public static final String IS_SEPARATOR = "is_separator";

    /**
     * Source of the pending add, change and delete lists, of the ItemOperations batches, and of
     * the wipe operations.
     */
    private final SyncRelatedRepository mSyncRelatedRepo;

    /**
     * Captured for each item when the outgoing lists are built and read back when the server
     * answers; tryCount holds the count before this attempt, and the response handlers add one on
     * failure.
     */
    private class ExtraData {
        public final long mailboxKey;
        public final int tryCount;
        public final IOmissibleValueChecker omissibleValueChecker;
        /**
         * Used for adds, which never carry an omissible-value checker.
         */
        public ExtraData(long mailboxKey, int tryCount) {
            this(mailboxKey, tryCount, null);
        }

        public ExtraData(long mailboxKey, int tryCount, IOmissibleValueChecker omissibleValueChecker) {
            this.mailboxKey = mailboxKey;
            this.tryCount = tryCount;
            this.omissibleValueChecker = omissibleValueChecker;
        }
    }

    /**
     * Handles one Sync reply: command and response handlers queue writes into mOps and collect
     * deleted server ids, and commit executes them in two flushes.
     */
    private class EasSyncParser extends AbstractJobSyncParser {
        /**
         * Server ids deleted by server commands or by OBJECT_NOT_FOUND change responses; handed to
         * commitDeleteIdServerList during commit.
         */
        private ArrayList<String> mDeleteServerIds;
        private ItemOperations mOps;

        public EasSyncParser(SyncElement topLevelElement, AbstractJobSyncAdapter adapter)
                throws IOException {
            super(topLevelElement, adapter);
            mDeleteServerIds = Lists.newArrayList();
            mOps = mSyncRelatedRepo.createItemOperations(mAccount);
        }

        /**
         * A null entity is ignored. A body longer than BODY_SLICE_SIZE takes the split path; a
         * null, empty or shorter body takes the single-write path.
         */
        public void addItem(String id, String changeKey, String mailboxId, CommonSyncEntity cv,
                            ItemOperations ops, boolean bUpdate) {
            if (cv != null) {
                String data = cv.getBody();
                boolean isSlice = false;
                if (!TextUtils.isEmpty(data)) {
                    if (data.length() > BODY_SLICE_SIZE) {
                        isSlice = true;
                    }
                }
                // Set before either path so the written entity carries it, including the first
                // chunk of a split write.
                cv.setStatus(1);
                if (isSlice) {
                    splitOperator(ops, bUpdate, id, changeKey, mailboxId, cv);
                } else {
                    normalOperator(ops, bUpdate, id, changeKey, mailboxId, cv);
                }
            }
        }

        /**
         * Queues one insert or one update by server id, then a separator, matching the per-chunk
         * pattern of splitOperator.
         */
        public void normalOperator(ItemOperations ops, boolean isUpdate, String id, String changeKey,
                               String mailboxId, CommonSyncEntity cv) {
            if (!isUpdate) {
                ops.newItem(id, changeKey, mailboxId, cv);
            } else {
                ops.updateItemWithServerId(id, changeKey, mailboxId, cv);
            }
            ops.addSeparatorOperation();
        }

        // Writes a large body in BODY_SLICE_SIZE chunks: the first chunk with the item, the rest appended.
        public void splitOperator(ItemOperations ops, boolean isUpdate, String id, String changeKey,
                                   String mailboxId, CommonSyncEntity cv) {
            // The entity's body is overwritten with the first chunk, so after this call cv no
            // longer holds the full body.
            String bigData = cv.getBody();
            int curPos = 0;
            int dataLength = bigData.length();
            // Example with 500,000 characters: chunks [0,204800), [204800,409600) and
            // [409600,500000), then curPos reaches 500,000 and the loop ends after three writes
            // and three separators.
            int nextPos = (dataLength > BODY_SLICE_SIZE) ? BODY_SLICE_SIZE
                    : dataLength;
            do {
                if (isUpdate) {
                    // Only the first chunk goes with the item metadata; later chunks are appended
                    // by server id, and they are queued after the row that carries that id.
                    if (curPos == 0) {
                        cv.setBody(bigData.substring(curPos, nextPos));
                        ops.updateItemWithServerId(id, changeKey, mailboxId, cv);
                    } else {
                        ops.updateItemBodyWithServerId(id, mailboxId,
                                bigData.substring(curPos, nextPos));
                    }
                } else {
                    if (curPos == 0) {
                        cv.setBody(bigData.substring(curPos, nextPos));
                        ops.newItem(id, changeKey, mailboxId, cv);
                    } else {
                        ops.updateItemBodyWithServerId(id, mailboxId,
                                bigData.substring(curPos, nextPos));
                    }
                }

                curPos = nextPos;
                nextPos += BODY_SLICE_SIZE;
                // Clamping keeps the last substring inside the string.
                if (nextPos >= dataLength) {
                    nextPos = dataLength;
                }
                ops.addSeparatorOperation();
            } while (curPos < dataLength);
        }

        @Override
        public void commandAdds(AddElement adds[]) throws IOException {
            incrementChangeCount(adds, TYPE_SYNC_ADD);

            for (AddElement add : adds) {
                if (add == null) {
                    continue;
                }
                // Without a server id the add cannot be tied to a local row, so it is dropped.
                if (add.mServerId == null) {
                    continue;
                }
                ApplicationDataElement applicationData = add.mApplicationData;
                String serverId = add.mServerId.value();
                String changeKey = add.mEwsChangeKey;
                CommonSyncEntity oldItem = null;
                // A server id that is already known is skipped unless the subclass opts in via
                // isSupportExistOnAddItem. In that case the stored entity becomes oldItem and the
                // add is written as an update; if that lookup returns null, the add is still
                // skipped.
                if (isExistServerId(serverId)) {
                    if (isSupportExistOnAddItem()) {
                        oldItem = mSyncRelatedRepo.getUpdateItem(mMailbox, serverId);
                        if (oldItem == null) {
                            continue;
                        }
                    } else {
                        continue;
                    }
                }
                CommonSyncEntity cv = getAddOrUpdateItem(applicationData, oldItem);
                // bUpdate is true only when an existing entity was found above.
                addItem(serverId, changeKey, String.valueOf(mMailbox.getId()), cv, mOps, (oldItem != null));
            }
        }

        @Override
        public void commandDeletes(DeleteElement deletes[]) throws IOException {
            incrementChangeCount(deletes, TYPE_SYNC_DELETE);

            for (DeleteElement item : deletes) {
                if (item == null) {
                    continue;
                }

                if (item.mServerId == null) {
                    continue;
                }

                String serverId = item.mServerId.value();
                // The local delete is queued now, and the id is also kept for the
                // commitDeleteIdServerList hook.
                mOps.deleteItem(serverId, mMailbox.getId());
                mDeleteServerIds.add(serverId);
            }
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement deletes[]) throws IOException {
            // Soft deletes are handled exactly like hard deletes.
            incrementChangeCount(deletes, TYPE_SYNC_DELETE);

            for (SoftDeleteElement item : deletes) {
                if (item == null) {
                    continue;
                }

                if (item.mServerId == null) {
                    continue;
                }

                String serverId = item.mServerId.value();
                mOps.deleteItem(serverId, mMailbox.getId());
                mDeleteServerIds.add(serverId);
            }
        }

        @Override
        public void commandChanges(ChangeElement changes[]) throws IOException {
            incrementChangeCount(changes, TYPE_SYNC_UPDATE);

            for (ChangeElement change : changes) {
                if (change == null) {
                    continue;
                }
                if (change.mServerId == null) {
                    continue;
                }

                ApplicationDataElement applicationData = change.mApplicationData;
                String serverId = change.mServerId.value();
                String changeKey = change.mEwsChangeKey;

                // A change for a server id with no local entity gives a null oldEntity, so addItem
                // inserts it as a new item instead of updating.
                CommonSyncEntity oldEntity = getUpdateItem(serverId);
                CommonSyncEntity cv = getAddOrUpdateItem(applicationData, oldEntity);
                addItem(serverId, changeKey, String.valueOf(mMailbox.getId()), cv, mOps, (oldEntity != null));
            }
        }

        @Override
        public void responseAdds(AddElement added[]) throws IOException {
            if (added == null) {
                return;
            }

            for (AddElement add : added) {
                StatusElement status = add.getStatus();
                if (add.mClientId == null) {
                    if (status != null) {
                        LogTimber.tag(TAG).w("invalid response. status = " + status.enumValue());
                    } else {
                        LogTimber.tag(TAG).w("invalid response. status = unknown");
                    }
                    continue;
                }
                String clientId = add.mClientId.value();
                // A missing status is logged and stored as 0.
                int statusValue = (status != null) ? status.enumValue() : 0;
                String serverId = null;
                String changeKey = add.mEwsChangeKey;
                if (add.mServerId != null) {
                    serverId = add.mServerId.value();
                }
                ResponseResultItem responseResult = add.mResponseResult;
                // Client ids were set from raw ids in getAddItemList; a response whose id was not
                // sent this round has no ExtraData and is only logged.
                ExtraData extra = mAddedIdList.get(Long.valueOf(clientId));
                if (extra == null) {
                    LogTimber.w("Sync[Add] invalid response. extraData should not be null : "
                            + "id=%s, status=%d", clientId, statusValue);
                    continue;
                }
                int syncDirty = 0;
                int tryCount = 0;
                // Failure means any status other than SUCCESS, including none at all, or a success
                // without a server id. Example: a stored tryCount of 2 becomes 3 and syncDirty
                // becomes 1; on success both are written as 0, which resets the retry count.
                if (status != StatusElement.SUCCESS || TextUtils.isEmpty(serverId)) {
                    tryCount = extra.tryCount;
                    tryCount++;
                    syncDirty = 1;
                    LogTimber.tag(TAG).e("Sync[Add] failed: id=%s, try=%d, status=%d",
                            clientId, tryCount, statusValue);
                }
                // Written for every matched response, whether it succeeded or failed.
                mOps.updateItemWithClientId(clientId, extra.mailboxKey, statusValue,
                        serverId, changeKey, tryCount, syncDirty, responseResult);
            }
        }

        /**
         * Local deletion of items sent upstream happens in commit from mDeletedIdList, not here.
         */
        @Override
        public void responseDeletes(DeleteElement deletes[]) throws IOException {
            // ignored.
        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement deletes[]) throws IOException {
            // ignored.
        }

        @Override
        public void responseUpdates(ChangeElement changed[]) throws IOException {
            if (changed == null) {
                return;
            }

            for (ChangeElement change : changed) {
                StatusElement status = change.getStatus();
                // Failure branch: a non-null status other than SUCCESS.
                if (status != null && status != StatusElement.SUCCESS) {
                    LogTimber.tag(TAG).e("Sync[Change] failed..." + status);
                    if (change.mServerId == null) {
                        continue;
                    }
                    if (TextUtils.isEmpty(change.mServerId.value())) {
                        continue;
                    }
                    String serverId = change.mServerId.value();
                    String changeKey = change.mEwsChangeKey;
                    ExtraData extra = mUpdatedIdList.get(serverId);
                    ResponseResultItem responseResult = change.mResponseResult;
                    // The server no longer has the object, so the local item is deleted in the
                    // mailbox recorded for it instead of being retried.
                    if (status == StatusElement.OBJECT_NOT_FOUND) {
                        LogTimber.tag(TAG).e("object not found " + serverId);
                        mOps.deleteItem(serverId, extra.mailboxKey);
                        mDeleteServerIds.add(serverId);

                    } else {
                        // Other failures keep the item, store the incremented try count and the
                        // status value.
                        int tryCount = extra.tryCount;
                        tryCount++;
                        mOps.updateItemWithServerId(
                                serverId,
                                changeKey,
                                String.valueOf(extra.mailboxKey),
                                tryCount,
                                status.enumValue(),
                                null,
                                null,
                                responseResult
                        );
                    }
                    // Removing the entry keeps commit from writing its success update for this
                    // item.
                    mUpdatedIdList.remove(serverId);

                } else if (status != null && change.mServerId != null) {
                    if (TextUtils.isEmpty(change.mServerId.value())) {
                        continue;
                    }

                    String serverId = change.mServerId.value();
                    String changeKey = change.mEwsChangeKey;
                    ResponseResultItem responseResult = change.mResponseResult;
                    mUpdatedResultList.put(serverId, new Pair<>(changeKey, responseResult));
                }
            }
        }

        @Override
        protected PreemptiveSyncParser getPreemptiveSyncParser() {
             return null;
        }

        private CommonSyncEntity getUpdateItem(String id) {
            return mSyncRelatedRepo.getUpdateItem(mMailbox, id);
        }

        @Override
        public void commit(int status) throws IOException {
            LogTimber.tag(TAG).v("SyncKey saved as: %s, status: %d", mMailbox.getSyncKey(), status);

            // The subclass hook sees the deleted ids before the queued operations run.
            commitDeleteIdServerList(mDeleteServerIds);
            // First flush: executes everything queued by the command and response handlers, then
            // empties the batch so the commit writes below start fresh.
            mOps.safeExecute();
            mOps.clear();

            // Every entry left here was sent up and not removed by a failed response.
            if (!mUpdatedIdList.isEmpty()) {
                Set<Map.Entry<String, ExtraData>> setMap = mUpdatedIdList.entrySet();
                Iterator<Map.Entry<String, ExtraData>> itr = setMap.iterator();

                while (itr.hasNext()) {
                    Map.Entry<String, ExtraData> entry = itr.next();
                    String serverId = entry.getKey();
                    ExtraData extra = entry.getValue();
                    Integer omissibleFlags = null;
                    // Omissible flags are passed only when the commit status is 1 and the checker
                    // reports a body or picture change; otherwise null is passed.
                    if (status == 1) {
                        if (extra.omissibleValueChecker != null) {
                            if (extra.omissibleValueChecker.isBodyChanged()
                                    || extra.omissibleValueChecker.isPictureChanged()) {
                                LogTimber.tag(TAG).v("changed flag masking reset.");
                                omissibleFlags = extra.omissibleValueChecker.getRestoreValueOnSuccess();
                            }
                        }
                    }
                    Pair<String, ResponseResultItem> extraData = mUpdatedResultList.get(serverId);
                    String changeKey = null;
                    ResponseResultItem resultItem = null;
                    if (extraData != null) {
                        changeKey = extraData.getFirst();
                        resultItem = extraData.getSecond();
                    }
                    LogTimber.tag(TAG).v("update. serverId=%s, mailboxKey=%d", serverId, extra.mailboxKey);
                    // Each remaining change gets the fixed values 0, 1, 0 here, unlike the failure
                    // path, which passes the raised try count and the status.
                    mOps.updateItemWithServerId(serverId, changeKey, String.valueOf(extra.mailboxKey),
                            0, 1, 0, omissibleFlags, resultItem);
                }
            }

            // Deletions sent up by getDeleteItemList are applied locally only at commit.
            if (!mDeletedIdList.isEmpty()) {
                for (String serverId : mDeletedIdList) {
                    LogTimber.tag(TAG).v("delete: %s", serverId);
                    mOps.deleteItem(serverId, mMailbox.getId());
                }
            }

            // getDeletedIdLocalList appends to the existing list and returns that same list.
            mDeletedIdLocalList = getDeletedIdLocalList();
            if (!mDeletedIdLocalList.isEmpty()) {
                for (String localRowId : mDeletedIdLocalList) {
                    LogTimber.tag(TAG).v("delete local: %s", localRowId);
                    mOps.deleteLocalItem(localRowId, mMailbox.getId());
                }
            }

            // Second flush for the commit writes and deletions queued above.
            mOps.safeExecute();
            mOps.clear();
        }
    }

    /**
     * Server ids sent up in getDeleteItemList; cleared by onCommandPrepare and cleanup.
     */
    private ArrayList<String> mDeletedIdList = new ArrayList<String>();
    /**
     * Local row ids returned by the repository for local deletion; appended to on each
     * getDeletedIdLocalList call and cleared only in cleanup.
     */
    private ArrayList<String> mDeletedIdLocalList = new ArrayList<String>();
    /**
     * Sizes of the last outgoing add, change and delete lists, reported by getUpLogs.
     */
    private int mAddUpSyncCount;
    private int mUpdateUpSyncCount;
    private int mDeleteUpSyncCount;

    /**
     * Keyed by the raw id sent as the client id; read by responseAdds.
     */
    private HashMap<Long, ExtraData> mAddedIdList = new HashMap<Long, ExtraData>();
    /**
     * Keyed by server id; failed entries are removed by responseUpdates and the rest are written
     * in commit.
     */
    private HashMap<String, ExtraData> mUpdatedIdList = new HashMap<String, ExtraData>();
    /**
     * Change key and response result from each successful change response, looked up by server id
     * in commit.
     */
    private HashMap<String, Pair<String, ResponseResultItem>> mUpdatedResultList =
            Maps.newHashMap();
    private String[] mBindMailboxIdArg = new String[1];

    /**
     * Copied from the most recent parser in parse.
     */
    private boolean mIsLooping = false;

    private ArrayList<String> getDeletedIdLocalList() {
        List<String> items = mSyncRelatedRepo.getLocalDeleteItem(mMailbox);
        mDeletedIdLocalList.addAll(items);
        return mDeletedIdLocalList;
    }

    /**
     * Supplied by subclasses per changed item; passed to getLocalChange and consulted in commit to
     * decide whether restore flags are written.
     */
    protected interface IOmissibleValueChecker {
        boolean isPictureChanged();

        boolean isBodyChanged();

        int getRestoreValueOnSuccess();
    }

    /**
     * mMailbox is read before the repository is assigned, so it must already be set by the
     * superclass constructor.
     */
    public AbstractExtJobSyncAdapter(SyncHandler syncHandler, SyncRelatedRepository syncRepo) {
        super(syncHandler);
        mBindMailboxIdArg[0] = String.valueOf(mMailbox.getId());
        mSyncRelatedRepo = syncRepo;
    }

    public abstract IOmissibleValueChecker getOmissibleValueChecker(CommonSyncEntity item);

    public abstract ApplicationDataElement getLocalChange(CommonSyncEntity item,
                                                IOmissibleValueChecker checker);

    public abstract String getCollectionClassName();

    /**
     * oldItem is null for a new item and the stored entity when an existing one is updated.
     */
    public abstract CommonSyncEntity getAddOrUpdateItem(ApplicationDataElement data,
                                                   CommonSyncEntity oldItem);

    /**
     * The default false makes commandAdds skip adds for server ids that already exist.
     */
    protected boolean isSupportExistOnAddItem() {
        return false;
    }

    /**
     * The default never limits; an override gets the count including the element just added.
     */
    protected boolean isLimitedUpSync(int currentUpSyncCount) {
        return false;
    }

    public abstract boolean isExistServerId(String serverId);

    /**
     * Default does nothing; called from commit with the parser's deleted ids.
     */
    protected void commitDeleteIdServerList(ArrayList<String> deleteIdList) {
        // nothing
    }

    @Override
    public List<AddElement> getAddItemList() {
        List<AddElement> bulkList = Lists.newArrayList();
        // upSyncCount starts at 1 and is checked after each element is added, so it equals the
        // number added so far. Example: an override returning true at 50 stops the loop after the
        // 50th element.
        List<CommonSyncEntity> items = mSyncRelatedRepo.getAddItems(mMailbox);
        mAddUpSyncCount = 0;
        int upSyncCount = (!items.isEmpty() ? 1 : 0);
        for (CommonSyncEntity item : items) {
            long id = item.getRawId();
            long mailboxKey = item.getMailboxKey();
            int tryCount = item.getTryCount();
            int status = item.getSyncFlags();
            // Items with sync flags 1 or 2 are neither sent, recorded nor counted.
            if (status == 1 || status == 2) {
                continue;
            }
            ExtraData extraData = new ExtraData(mailboxKey, tryCount);
            mAddedIdList.put(id, extraData);
            ApplicationDataElement applicationData = getLocalChange(item, null);
            // The raw id as a string becomes the client id that responseAdds parses back with
            // Long.valueOf.
            bulkList.add(AddElement.createInstance(String.valueOf(id), applicationData));

            if (isLimitedUpSync(upSyncCount)) {
                break;
            }
            upSyncCount++;
        }
        // Equals the number of elements returned, not the number of stored items.
        mAddUpSyncCount = bulkList.size();
        return bulkList;
    }

    @Override
    public List<ChangeElement> getChangeItemList() {
        List<ChangeElement> bulkList = Lists.newArrayList();
        List<CommonSyncEntity> items = mSyncRelatedRepo.getUpdateItems(mMailbox);
        mUpdateUpSyncCount = 0;
        // Same counting and limit rule as getAddItemList.
        int upSyncCount = !items.isEmpty() ? 1 : 0;

        for (CommonSyncEntity item : items) {
            String serverId = item.getServerId();
            item.getRawId();
            long mailboxKey = item.getMailboxKey();
            int tryCount = item.getTryCount();
            int status = item.getSyncFlags();
            if (status == 1 || status == 2) {
                continue;
            }
            // The same checker goes into ExtraData for commit and into getLocalChange to build the
            // outgoing data.
            IOmissibleValueChecker checker = getOmissibleValueChecker(item);
            ExtraData extraData = new ExtraData(mailboxKey, tryCount, checker);
            mUpdatedIdList.put(serverId, extraData);
            ApplicationDataElement applicationData = getLocalChange(item, checker);
            bulkList.add(ChangeElement.createInstance(new ServerId(String.valueOf(serverId)), applicationData));

            if (isLimitedUpSync(upSyncCount)) {
                break;
            }
            upSyncCount++;
        }
        mUpdateUpSyncCount = bulkList.size();
        return bulkList;
    }

    @Override
    public List<DeleteElement> getDeleteItemList() {
        // No limit applies to deletes; each one sent is also recorded for local deletion at
        // commit.
        List<DeleteElement> bulkList = Lists.newArrayList();
        List<CommonDeleteItem> items = mSyncRelatedRepo.getDeleteItems(mMailbox);
        mDeleteUpSyncCount = 0;
        for (CommonDeleteItem item : items) {
            String serverId = item.getServerId();
            int status = item.getSyncFlags();
            if (status == 1 || status == 2) {
                continue;
            }
            bulkList.add(DeleteElement.createInstance(new ServerId(serverId)));
            mDeletedIdList.add(serverId);
            mDeleteUpSyncCount++;
        }
        return bulkList;
    }

    @Override
    public List<DeleteAndAddItem> getDeleteAndAddItemList() {
        return null;
    }

    @Override
    public boolean onCommandPrepare() {
        // Clears the per-round maps before the outgoing lists are rebuilt; mDeletedIdLocalList is
        // left alone.
        super.onCommandPrepare();

        mDeletedIdList.clear();
        mUpdatedIdList.clear();
        mUpdatedResultList.clear();
        mAddedIdList.clear();

        return true;
    }

    @Override
    public void onCommandExecuted() {

    }


    @Override
    public boolean parse(String collectionId,TopLevelElement topLevelElement) throws IOException {
        EasSyncParser p = new EasSyncParser((SyncElement) topLevelElement, this);
        boolean res = p.parse(collectionId);
        mIsLooping = p.isLooping();
        return res;
    }

    @Override
    public String getCollectionName() {
        return getCollectionClassName();
    }

    @Override
    public String getUpLogs() {
        try {
            return String.format(Locale.US, "[%d, %d, %d]", mAddUpSyncCount, mUpdateUpSyncCount,
                    mDeleteUpSyncCount);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess) {

        mDeletedIdLocalList = getDeletedIdLocalList();

        ItemOperations ops = mSyncRelatedRepo.createItemOperations(mAccount);
        if (!mDeletedIdLocalList.isEmpty()) {
            for (String localRowId : mDeletedIdLocalList) {
                LogTimber.tag(TAG).v("delete local: %s", localRowId);
                ops.deleteLocalItem(localRowId, mMailbox.getId());
            }
        }
        ops.safeExecute();
        mDeletedIdList.clear();
        mUpdatedIdList.clear();
        mUpdatedResultList.clear();
        mAddedIdList.clear();
        mDeletedIdLocalList.clear();
    }

    @Override
    public boolean isSyncable() {
        // Asks the repository using the account and the mailbox kind derived from the mailbox
        // type.
        return mSyncRelatedRepo.isSyncable(mAccount, MailboxEntity.getKindMailbox(mMailbox.getType()));
    }

    @Override
    public void wipe() {
        LogTimber.tag(TAG).d("wipe. mailboxId=%d", mMailbox.getId());
        mSyncRelatedRepo.wipeData(mMailbox);
    }

    @Override
    public void wipeAll() {
        LogTimber.tag(TAG).d("wipeAll. accountId=%d", mAccount.getId());
        mSyncRelatedRepo.wipeData(mAccount);
    }

    /**
     * Wipes all of the account's data except the given mailbox.
     */
    public void wipeAllAndExceptMailbox(long notDeleteMailboxId) {
        LogTimber.tag(TAG).d("contactsWipeAll. accountId=%d, not delete - mailboxId=%d",
                mAccount.getId(), notDeleteMailboxId);
        mSyncRelatedRepo.wipeDataAndExceptMailbox(mAccount.getId(), notDeleteMailboxId);
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }
}

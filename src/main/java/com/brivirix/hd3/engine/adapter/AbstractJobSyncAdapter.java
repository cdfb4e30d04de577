/*
 * Holds the per-run state of one collection sync for an account and mailbox taken from a
 * SyncHandler, and leaves item lists, response parsing, cleanup and wiping to subclasses.
 * onCommandPrepare zeroes the add, update, delete, change and attachment counters before a
 * command, incrementChangeCount and incrementAttachmentCount raise them as responses are handled,
 * and the getters report them afterwards. Sync keys live on the in-memory MailboxEntity, and
 * wipeAndInitSyncKey resets the key to "0" and counts each reset toward a recovery limit of two. A
 * static map shared by every instance counts failed syncs per mailbox id to limit fallback
 * retries.
 */
package com.brivirix.hd3.engine.adapter;

import android.accounts.Account;
import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.job.UpSyncManager;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.consts.AccountProtocolType;
import com.brivirix.hd3.domain.model.MeetingResponseId;
import com.brivirix.hd3.domain.model.MoreAvailable;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.engine.ProtocolType;
import com.brivirix.hd3.engine.SyncHandler;

import io.reactivex.annotations.NonNull;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractJobSyncAdapter implements BaseJobSyncAdapter {

    /** For unit test **/
    public static final boolean SUPPORT_UNITTEST = true;

    /** window size for Pim**/
    public static final String PIM_WINDOW_SIZE = "8";

    /** timer **/
    public static final int SECONDS = 1000;
    /**
     * Durations are in milliseconds: MINUTES is 60000, HOURS 3600000, DAYS 86400000 and WEEKS
     * 604800000, which still fits in an int.
     */
    public static final int MINUTES = 60 * SECONDS;
    public static final int HOURS = 60 * MINUTES;
    public static final int DAYS = 24 * HOURS;
    public static final int WEEKS = 7 * DAYS;

    /**
     * Passed as the type argument of incrementChangeCount to pick which per-type counter grows.
     */
    protected static final int TYPE_SYNC_ADD = 0;
    protected static final int TYPE_SYNC_UPDATE = 1;
    protected static final int TYPE_SYNC_DELETE = 2;
    private static final long SEPARATOR_ID = 0x7FFFFFFFFFFFFFFFL;
    /**
     * With a limit of 2, isMaximumRecoveryCount becomes true after the second wipeAndInitSyncKey
     * call.
     */
    private static final int MAXIMUM_RECOVERY_COUNT = 2;
    public AccountEntity mAccount;
    public final android.accounts.Account mAccountManagerAccount;
    public MailboxEntity mMailbox;

    public Context mContext;

    public SyncHandler mHandler;
    private static final String TAG = "AbstractSyncAdapter";
    protected final DomainFactory mDomainFactory;
    // Details of the last sync error
    private String mErrorDetails;
    private MoreAvailable mMoreAvailable;

    private int mChangeCount = 0;
    private int mAddCount = 0;
    private int mUpdateCount = 0;
    private int mDeleteCount = 0;
    private int mRecoveryCount = 0;
    private int mAttachmentCount = 0;

    public abstract List<AddElement> getAddItemList();

    public abstract List<ChangeElement> getChangeItemList();

    public abstract List<DeleteElement> getDeleteItemList();

    public abstract List<DeleteAndAddItem> getDeleteAndAddItemList();

    /**
     * The recovery count is not reset here, so recoveries accumulate across commands for the life
     * of the adapter; the base version always returns false.
     */
    public boolean onCommandPrepare() {
        mChangeCount = 0;
        mAddCount = 0;
        mDeleteCount = 0;
        mUpdateCount = 0;
        mAttachmentCount = 0;
        return false;
    }

    public abstract void onCommandExecuted();

    public abstract boolean parse(String collectionId, TopLevelElement response) throws IOException;

    @Override
    public abstract String getCollectionName();

    @Override
    public abstract void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess);

    @Override
    public abstract boolean isSyncable();

    public abstract void wipeAll();

    public abstract void wipe();

    public boolean isLooping() {
        return false;
    }

    public boolean isIngoreDatabase() {
        return false;
    }

    @Override
    public boolean hasMoreItemToSync() {
        return false;
    }

    @Override
    public boolean isLimitedMaximumLooping() {
        return true;
    }

    // for upsync
    @Override
    public abstract String getUpLogs();

    /**
     * Static, so failure counts persist across adapter instances and are keyed only by mailbox id;
     * the concurrent map tolerates access from several sync threads.
     */
    private static ConcurrentHashMap<Long, Integer> sFailedMailbox = new ConcurrentHashMap<Long, Integer>();
    private static final int MAX_RETRY_LIMIT = 3;

    /**
     * The handler must already hold an account and mailbox, since the account's protocol type and
     * email address are read right away to build the AccountManager account.
     */
    public AbstractJobSyncAdapter(SyncHandler handler) {
        this.mHandler = handler;
        this.mDomainFactory = handler.getDomainFactory();
        this.mContext = handler.getContext();
        this.mAccount = handler.getAccount();
        this.mMailbox = handler.getMailbox();

        String amAccountType = AccountProtocolType.INSTANCE.getType(mAccount.getProtocolType());
        mAccountManagerAccount = new android.accounts.Account(mAccount.getEmailAddress(), amAccountType);
    }

    /**
     * Per-type counters grow by the number of elements, while mChangeCount grows by one per call
     * whatever the array holds. For example, a call with 3 adds and a call with 2 deletes give add
     * 3, delete 2 and change 2. A null array or an unknown type still counts as one change.
     */
    public void incrementChangeCount(ContainerElement[] response, int type) {
        if (response != null) {
            int len = response.length;
            switch (type) {
                case TYPE_SYNC_ADD:
                    mAddCount += len;
                    break;
                case TYPE_SYNC_UPDATE:
                    mUpdateCount += len;
                    break;
                case TYPE_SYNC_DELETE:
                    mDeleteCount += len;
                    break;
            }
        }
        mChangeCount++;
    }

    public void incrementAttachmentCount(int count) {
        mAttachmentCount += count;
    }

    @Override
    public boolean isNewMailNotify() {
        return mNewMailNotify;
    }

    public void setNewMailNotify() {
        mNewMailNotify = true;
    }

    private boolean mNewMailNotify;

    @Override
    public String getSyncKey() {
        // If we're an ActiveSync account and the sync key is null, reset to "0"
        if (mHandler.getProtocolType() == ProtocolType.ActiveSync) {
            if (mMailbox.getSyncKey() == null) {
                LogTimber.tag(TAG).v("Reset SyncKey to 0");
                mMailbox.setSyncKey("0");
            }
        }
        return mMailbox.getSyncKey();
    }

    /**
     * The inCommands flag is ignored here; only the in-memory mailbox key changes, and persisting
     * it is left to the caller.
     */
    public void setSyncKey(String syncKey, boolean inCommands) throws IOException {
        mMailbox.setSyncKey(syncKey);
    }

    /**
     * The key is reset before wipe runs, so the next sync starts from "0" against emptied local
     * data; each call adds one toward MAXIMUM_RECOVERY_COUNT.
     */
    public void wipeAndInitSyncKey() throws IOException {
        mRecoveryCount++;
        setSyncKey("0", false);

        wipe();
    }

    @Override
    public int getTotalChangeCount() {
        return mChangeCount;
    }

    public int getRecoveryCount() {
        return mRecoveryCount;
    }

    public boolean isMaximumRecoveryCount() {
        return mRecoveryCount >= MAXIMUM_RECOVERY_COUNT;
    }

    @Override
    public int getAddCount() {
        return mAddCount;
    }

    @Override
    public int getUpdateCount() {
        return mUpdateCount;
    }

    @Override
    public int getDeleteCount() {
        return mDeleteCount;
    }

    @Override
    public boolean isAllowRubus() {
        return false;
    }

    @Override
    public int getRubusCount() {
        return 0;
    }

    @Override
    public int getAttachmentCount() {
        return mAttachmentCount;
    }

    @Override
    public void setServerMoreAvailableState(boolean moreAvailable) {
        mMoreAvailable = new MoreAvailable(moreAvailable, null, 0);
    }

    @Override
    public boolean getServerMoreAvailableState(int status) {
        if (status == 1 && mMoreAvailable != null) {
            return mMoreAvailable.getMoreAvailable();
        }
        return false;
    }

    /**
     * Indicates whether the handler requested an urgent stop
     *
     * @return true if urgency stop, false otherwise
     */
    public boolean isUrgencyStop() {
        return mHandler != null && mHandler.isUrgencyStop();
    }

    @Override
    public void setErrorDetails(String error) {
        mErrorDetails = error;
    }

    @Override
    public String getErrorDetails() {
        return mErrorDetails;
    }

    /**
     * Whether or not this type can handle individual changes in Child elements
     *
     * @return whether or not sync can handle individual Child element changes
     */
    public boolean isSupportChildUpSyncItem() {
        return false;
    }

    /**
     * Return a list of changed Child elements
     *
     * @return list of Child elements, null by default.
     */
    public List<ChangeElement> getChildChangeItemList() {
        return null;
    }


    /**
     * Return a list of deleted Child elements
     *
     * @return list of Child elements, null by default.
     */
    public List<DeleteElement> getChildDeleteItemList() {
        return null;
    }

    /**
     * Tracks sync failures per mailbox and decides whether a fallback retry is allowed
     * @param mailboxId the mailbox that was synced
     * @param success whether the sync succeeded
     * @return true if the sync may be retried
     */
    protected boolean canFallbackRetry(long mailboxId, boolean success) {
        // Exceptions inside the block are logged and the method then returns false.
        boolean retry = false;

        try {
            if (success) {
                // clear retry map
                sFailedMailbox.remove(mailboxId);
            } else {
                // Traced for one mailbox: failures 1, 2 and 3 store counts 1, 2 and 3 and allow a
                // retry, and failure 4 finds count 3, removes the entry and refuses. A fifth
                // failure then starts again at 1, and any success clears the count.
                if (sFailedMailbox.containsKey(mailboxId)) {
                    int failedCount = sFailedMailbox.get(mailboxId);
                    if (failedCount >= MAX_RETRY_LIMIT) {
                        // stop retrying
                        sFailedMailbox.remove(mailboxId);
                        LogTimber.tag(TAG, mAccount.getId()).w("no more allow resync.");
                        retry = false;
                    } else {
                        // try recovery
                        failedCount++;
                        sFailedMailbox.put(mailboxId, failedCount);
                        retry = true;
                        LogTimber.tag(TAG, mAccount.getId()).v("[%d] Sync has failed. %d", mailboxId, failedCount);
                    }
                } else {
                    // add new element to map
                    sFailedMailbox.put(mailboxId, 1);
                    retry = true;
                    LogTimber.tag(TAG, mAccount.getId()).v("[%d] Sync has failed. %d", mailboxId, 1);
                }
            }
        } catch (Exception e) {
            LogTimber.tag(TAG).wtf(e, "unexpected exception.\n");
        }
        return retry;
    }

    public int reloadFolderList(AccountEntity account) {
        return mHandler.reloadFolderList(mContext, account);
    }

    @Override
    public boolean isOnlyUpSync() {
        return mIsOnlyUpSync;
    }

    @Override
    public void setOnlyUpSync(boolean isOnlyUpSync) {
        mIsOnlyUpSync = isOnlyUpSync;
    }

    private boolean mIsOnlyUpSync = false;

    public MoreAvailable getMoreAvailable() {
        return mMoreAvailable;
    }

    public void setMoreAvailable(MoreAvailable moreAvailable) {
        mMoreAvailable = moreAvailable;
    }

    @NotNull
    public UpSyncManager getUpsyncManager() {
        throw NPDebug.shouldNotBeHere();
    }

    @Override
    @NonNull
    public List<ServerId> needToFetchHtmlItems() {
        return Collections.emptyList();
    }


    @NonNull
    public List<MeetingResponseId> getMeetingResponses() {
        return Collections.emptyList();
    }

    @NonNull
    public Set<String> getSenders() {
        return Collections.emptySet();
    }

    @NotNull
    public BaseJobSyncAdapter createOnlineAdapter() {
        throw NPDebug.shouldNotBeHere();
    }
}

/*
 * Runs an IMAP mailbox sync by repeatedly running JobImapSync jobs through a BaseJobSyncAdapter
 * until a round's integer status ends the loop. getSyncHandler builds the handler and attaches an
 * adapter through setSyncAdapter. That must happen before any sync or count member is used,
 * because mSyncAdapter is lateinit. performSync checks connectivity and then performSyncLoop calls
 * performOneSync once per round, comparing sync keys between rounds to pick a window size value
 * and to cap rounds that move the key without changes. performOneSync turns job results and
 * exceptions into status codes, and mLoopingCount persists across rounds on the handler to force
 * looping jobs to stop.
 */
package com.brivirix.hd3.engine.imap

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.LogTimberTree
import com.brivirix.hd3.api.activesync.job.JobSyncProxy
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils
import com.brivirix.hd3.api.imap.job.AbstractSyncJob
import com.brivirix.hd3.api.imap.job.JobImapSync
import com.brivirix.hd3.api.imap.protocol.ImapRequest
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.manager.AppNotificationManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.repository.EasCommandRepository
import com.brivirix.hd3.domain.status.EasGlobalError
import com.brivirix.hd3.domain.status.EmailServiceStatus
import com.brivirix.hd3.engine.HighPriorityCommandException
import com.brivirix.hd3.engine.IMailboxSyncHandler
import com.brivirix.hd3.engine.SyncAdapterFactory
import com.brivirix.hd3.engine.syncerror.SyncErrorAuthentication
import com.brivirix.hd3.engine.syncerror.SyncResult

/**
 * Stores the flags handed to every job Config (loadMore, extraType, isUpSyncOnly) and the
 * SyncResult that receives authentication errors, while inherited members such as mAccount and
 * mailbox come from ImapSyncHandler.
 */
class ImapMailboxSyncHandler(context: Context, account: AccountEntity,
                             mailbox: MailboxEntity?, private val loadMore: Boolean,
                             private val extraType: Int, private val syncResult: SyncResult, commandAlarm: CommandAlarm,
                             private val isUpSyncOnly: Boolean, factory: DomainFactory) :
    ImapSyncHandler(context, account, mailbox, commandAlarm, factory),
    IMailboxSyncHandler {
    /**
     * Assigned in the init block, tagged with TAG and the account id.
     */
    val timber: LogTimberTree

    @Throws(HighPriorityCommandException::class)
    override suspend fun performSync(): Int {
        timber.logger.v("performSync()")
        return if (!mNetworkManager.getNetworkConnected()) {
            3
        } else performSyncLoop()
    }

    // Keeps syncing while the server reports more data (1) or asks for a limited sync (13)
    @Throws(HighPriorityCommandException::class)
    suspend fun performSyncLoop(): Int {
        timber.logger.v("performSyncLoop()")
        // The first round runs with window value 0 and takes the sync key from before any job ran
        // as its baseline.
        var windowSizeVariable = 0
        var statusCode = 1
        var previousKey = mSyncAdapter.getSyncKey()
        var loopCount = 0
        while (statusCode == 1 || statusCode == 13) {
            val limitedSync = statusCode == 13
            val result = performOneSync(limitedSync, windowSizeVariable)
            // A 15 (adapter not syncable) in a round entered with status 1 becomes 2, and in a
            // round entered with 13 it stays 15; both end the loop, so the first round returning
            // 15 yields 2.
            statusCode = if (result == 15 && statusCode == 1) 2 else result
            val totalChangeCount = this.totalChangeCount
            val currentKey = mSyncAdapter.getSyncKey()
            if (statusCode == 1) {
                // The server claims more data but the key did not move, so the next round is asked
                // for window value 512.
                if (!isSyncKeyChanged(previousKey, currentKey)) {
                    windowSizeVariable = 512
                    timber.logger
                        .w(
                            "Server has more data but we have the same key: %s window size variable: %d",
                            previousKey,
                            windowSizeVariable
                        )
                } else if (isSyncKeyChanged(previousKey, currentKey)
                    && totalChangeCount == 0
                ) {
                    // The key moved but nothing changed; while the adapter still reports more, the
                    // window grows by one per round (1, 2, … capped at 15) and the sixteenth
                    // consecutive such round returns 19.
                    if (mSyncAdapter.getServerMoreAvailableState(statusCode)) {
                        windowSizeVariable++
                        windowSizeVariable = Math.min(15, windowSizeVariable)
                        timber.logger
                            .w(
                                "The server is not changed, key: %s window size variable: %d, loopCount %d",
                                EWSDebugUtils.toShortString(previousKey),
                                windowSizeVariable,
                                loopCount
                            )
                        loopCount++
                        if (loopCount > 15) {
                            timber.logger
                                .w(
                                    "The server is not changed, Force sync to stop",
                                    EWSDebugUtils.toShortString(previousKey),
                                    windowSizeVariable
                                )
                            return 19
                        }
                    } else {
                        // The adapter reports nothing more, so the window and the no-change round
                        // counter start over.
                        windowSizeVariable = 1
                        loopCount = 0
                    }
                } else {
                    // A round that changed data resets the window to 1 and clears the no-change
                    // counter.
                    windowSizeVariable = 1
                    loopCount = 0
                }
                // Checked only after rounds that returned 1, so a pending urgency stop aborts the
                // loop by throwing instead of starting another round.
                if (mEasCommandRepository.isUrgencyStop()) {
                    throw HighPriorityCommandException("Syncing : " + mailbox.displayName)
                }
            } else {
                // Any status other than 1 also resets; only 13 keeps looping, with limitedSync set
                // on the next round.
                windowSizeVariable = 1
                loopCount = 0
            }
            // Only mailboxes of the five listed kinds get sync status 64 after a round with
            // changes, and other kinds are left untouched.
            if (totalChangeCount > 0) {
                val mailboxKind = MailboxEntity.getKindMailbox(mailbox.type)
                when (mailboxKind) {
                    MailboxEntity.KIND_EMAIL, MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES -> mMailboxRepository.updateSyncStatus(
                        mailbox,
                        64
                    )
                    else -> {}
                }
            }
            // Moving the baseline forward each round makes every key comparison look at
            // consecutive rounds only.
            previousKey = currentKey
        }
        return statusCode
    }

    /**
     * null to null and equal keys count as unchanged; null to non-null, non-null to null and
     * differing keys count as changed.
     */
    private fun isSyncKeyChanged(previousKey: String?, currentKey: String?): Boolean {
        var changed = true
        if (previousKey == null) {
            changed = currentKey != null
        } else if (previousKey == currentKey) {
            changed = false
        }
        return changed
    }

    // Returns 1 when more data is available and 0 when the collection is fully synced
    private suspend fun performOneSync(limitedSync: Boolean, windowSizeVariable: Int): Int {
        timber.logger.v("performOneSync()")
        var moreAvailable = false
        // Both values are read only for the warning logged when the mailbox has no server id.
        val syncState = mSyncAdapter.getSyncKey()
        val className = mSyncAdapter.getCollectionName()
        // Without a server id no job is built and the round returns 5.
        return if (mailbox.serverId != null) {
            if (!mSyncAdapter.isSyncable()) {
                return 15
            }
            val job: JobImapSync
            // The loop's window value goes in as the second argument, and limitedSync, loadMore,
            // extraType and isUpSyncOnly pass through unchanged.
            val config = AbstractSyncJob.Config(
                10,
                windowSizeVariable, 1, limitedSync, loadMore, extraType, isUpSyncOnly
            )
            // Kept as general failure unless a JobCommonException replaces it, so other exceptions
            // are logged and mapped with this code.
            var statusCode = ImapRequest.STATUS_GENERAL_FAILURE
            try {
                // A failure while constructing the job returns 5 before anything runs.
                job = createSyncJob(mailbox, config)
            } catch (e: Exception) {
                e.printStackTrace()
                return 5
            }
            try {
                statusCode = job.run(mAccount)
                moreAvailable = job.isMoreAvailable()
                // After an urgency stop the round returns 0, which the loop treats as a finished
                // status and stops.
                if (isUrgencyStop) {
                    LogTimber.tag(TAG, mAccount.id)
                        .w("Sync has failed. ServerId[%s] (UrgencyStop)", mailbox.serverId)
                    return 0
                }
                // A non-zero job status copies the job's error details onto the adapter, then
                // returns 14 for a network failure and 3 for anything else.
                if (statusCode != 0) {
                    val errorDetails = job.errorDetails
                    mSyncAdapter.setErrorDetails(errorDetails)
                    timber.logger
                        .w(
                            "Sync has failed. ServerId[%s] , statusCode: %d, %s",
                            EWSDebugUtils.toShortString(mailbox.serverId), statusCode, errorDetails
                        )
                    return if (statusCode == ImapRequest.STATUS_NETWORK_FAILED) {
                        14
                    } else 3
                }
                // The job saw no more data but the adapter still has items, so the round keeps
                // going; when the adapter limits looping, this shares mLoopingCount and stops
                // after it passes 50.
                if (!moreAvailable) {
                    if (mSyncAdapter.hasMoreItemToSync()) {
                        moreAvailable = true
                        if (mSyncAdapter.isLimitedMaximumLooping()) {
                            mLoopingCount++
                            if (mLoopingCount > MAX_LOOPING_COUNT) {
                                moreAvailable = false
                            }
                        }
                    }
                }
                // A looping job increments the same counter, so one round can add two; more data
                // is dropped past 50, or past 3 when config.windowSize equals
                // JobSyncProxy.MAX_WINDOW_SIZE, and a non-looping job resets it.
                if (job.isLooping()) {
                    mLoopingCount++
                    timber.logger
                        .v("** Looping: $mLoopingCount")
                    if (moreAvailable && mLoopingCount > MAX_LOOPING_COUNT) {
                        timber.logger
                            .i("** Looping force stopped")
                        moreAvailable = false
                    }
                    if (moreAvailable && mLoopingCount > 3 && config.windowSize == JobSyncProxy.MAX_WINDOW_SIZE) {
                        timber.logger
                            .i("** Looping force stopped (loppingCount > 3)")
                        moreAvailable = false
                    }
                } else {
                    mLoopingCount = 0
                }
                timber.logger
                    .i(
                        "Sync has finished. ServerId[%s], moreAvailable: %b, statusCode: %d, items: %d [%d,%d,%d], syncKey: %s, Looping: %d",
                        EWSDebugUtils.toShortString(mailbox.serverId),
                        moreAvailable, statusCode, this.totalChangeCount, mSyncAdapter.getAddCount(), mSyncAdapter
                            .getUpdateCount(), mSyncAdapter.getDeleteCount(),
                        mSyncAdapter.getSyncKey(), mLoopingCount
                    )
            } catch (e: Exception) {
                // Only a JobCommonException supplies its own status code, and the adapter is
                // cleaned up before the code is mapped.
                if (e is JobCommonException) statusCode = e.statusCode
                return try {
                    e.printStackTrace()
                    timber.logger
                        .w(
                            "Sync has failed. ServerId[%s] , statusCode: %d",
                            EWSDebugUtils.toShortString(mailbox.serverId), statusCode
                        )
                    mSyncAdapter.cleanup(true, false, false)
                    var exitStatus = 3
                    // Mapping order: auth failure returns 4 and registers SyncErrorAuthentication;
                    // 413 and 500 give 3; 131090 gives 13, so the loop runs a limited round. Then
                    // come provisioning 6, denied 7, transient 3, fatal network 14 and 65684
                    // giving 19, with 3 otherwise.
                    when (statusCode) {
                        ImapRequest.STATUS_AUTH_FAILED -> {
                            exitStatus = 4
                            syncResult.register(
                                SyncErrorAuthentication(
                                    mNotificationManager, mAccount.id,
                                    mAccount.emailAddress
                                )
                            )
                        }
                        413 -> return 3
                        500 -> exitStatus = 3
                        131090 -> return 13
                        else -> if (EasGlobalError.isNeedsProvisioning(statusCode)) {
                            exitStatus = 6
                        } else if (EasGlobalError.isDeniedAccess(statusCode)) {
                            exitStatus = 7
                        } else if (EasGlobalError.isTransientError(statusCode)) {
                            exitStatus = 3
                        } else if (EmailServiceStatus.GeneralErrors.isFatalNetworkError(statusCode)) {
                            exitStatus = 14
                        } else if (statusCode == 65684) {
                            exitStatus = 19
                            timber.logger
                                .e("FATAL error. %s", e.message)
                        }
                    }
                    exitStatus
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    5
                }
            }
            // On success the round reports 1 when more data remains and 0 when done, which decides
            // whether the loop continues.
            if (moreAvailable) {
                1
            } else 0
        } else {
            timber.logger
                .w(
                    "sync error ServerId is null, className : %s,  syncKey: ",
                    className, EWSDebugUtils.toShortString(syncState)
                )
            5
        }
    }

    /**
     * The job receives both this handler and the adapter, so it reports through the same adapter
     * the loop reads counts from.
     */
    private fun createSyncJob(mailbox: MailboxEntity, config: AbstractSyncJob.Config): JobImapSync {
        return JobImapSync(mContext, this, mDomainFactory, mSyncAdapter, mailbox, config)
    }

    /**
     * Must be called before performSync or any count property, otherwise reading the lateinit
     * field throws UninitializedPropertyAccessException.
     */
    override fun setSyncAdapter(adapter: BaseJobSyncAdapter) {
        this.mSyncAdapter = adapter
    }

    override fun getSyncAdapter(): BaseJobSyncAdapter = mSyncAdapter

    private lateinit var mSyncAdapter: BaseJobSyncAdapter
    /**
     * Read live from the adapter, so performSyncLoop sees the counts from the job that just ran.
     */
    override val totalChangeCount: Int
        get() = mSyncAdapter.totalChangeCount
    override val addCount: Int
        get() = mSyncAdapter.addCount
    override val updateCount: Int
        get() = mSyncAdapter.updateCount
    override val deleteCount: Int
        get() = mSyncAdapter.deleteCount
    override val rubusCount: Int
        get() = mSyncAdapter.rubusCount
    override val attachmentCount: Int
        get() = mSyncAdapter.attachmentCount

    override val isNewMailNotify: Boolean get() {
        return mSyncAdapter.isNewMailNotify
    }

    override val errorDetails: String?
        get() = mSyncAdapter.errorDetails
    /**
     * Taken from the DomainFactory in the init block.
     */
    private val mNetworkManager: NetworkManager
    private val mNotificationManager: AppNotificationManager
    private val mEasCommandRepository: EasCommandRepository

    // Looping counter
    private var mLoopingCount = 0

    /**
     * MAX_LOOPING_COUNT, 50, caps mLoopingCount in performOneSync.
     */
    companion object {
        private const val TAG = "ImapSync"

        // Looping count
        private const val MAX_LOOPING_COUNT = 50
        /**
         * Returns null when the account or mailbox is missing, logging only when a mailbox exists,
         * or when no IMAP adapter can be created; otherwise returns a handler with its adapter
         * already attached.
         */
        fun getSyncHandler(
            context: Context, account: AccountEntity?, mailbox: MailboxEntity?,
            loadMore: Boolean, extraType: Int, syncAdapterFactory: SyncAdapterFactory, isUpSyncOnly: Boolean,
            syncResult: SyncResult, alarm: CommandAlarm, factory: DomainFactory
        ): ImapMailboxSyncHandler? {
            if (account == null || mailbox == null) {
                if (mailbox != null) {
                    LogTimber.tag(TAG, mailbox.accountKey).e("Invalid mailbox type %d", mailbox.type)
                }
                return null
            }
            val handler =
                ImapMailboxSyncHandler(context,
                    account,
                    mailbox,
                    loadMore,
                    extraType,
                    syncResult,
                    alarm,
                    isUpSyncOnly,
                    factory)
            // The handler is built before the adapter because createImapAdapter takes it as its
            // argument.
            val adapter = syncAdapterFactory.createImapAdapter(handler)
            if (adapter == null) {
                LogTimber.tag(TAG, account.id).w(
                    "failed to create sync adapter instance for type [%d, %d]",
                    mailbox.type, mailbox.flags
                )
                return null
            }
            handler.setSyncAdapter(adapter)
            return handler
        }
    }

    /**
     * Assigns the vals declared without initializers, with timber tagged by the account id.
     */
    init {
        timber = LogTimberTree(TAG, account.id)
        mNetworkManager = factory.getNetworkManager()
        mNotificationManager = factory.getNotificationManager()
        mEasCommandRepository = factory.easCommandRepository
    }
}

/*
 * Syncs one mailbox through a GmailSyncJob and turns the result into an integer status code.
 * performSync checks the network, then performSyncLoop calls performOneSync again and again. After
 * each round it reads the adapter's sync key and change count to choose the next window size and
 * whether the sync is limited. The loop stops on any status other than 1 or 13. getSyncHandler
 * must call setSyncAdapter before any sync or count call, because mSyncAdapter is lateinit.
 * mLoopingCount lives on the handler, so it keeps counting across rounds.
 */
package com.brivirix.hd3.engine.gmail

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.LogTimberTree
import com.brivirix.hd3.api.activesync.job.JobSyncProxy
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils
import com.brivirix.hd3.api.gsuite.GoogleApiRequest
import com.brivirix.hd3.api.gsuite.job.AbstractSyncJob
import com.brivirix.hd3.api.gsuite.job.GmailSyncJob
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
import com.brivirix.hd3.engine.RoundRobinSchedule
import com.brivirix.hd3.engine.SyncAdapterFactory
import com.brivirix.hd3.engine.syncerror.SyncErrorAuthentication
import com.brivirix.hd3.engine.syncerror.SyncResult

import kotlin.jvm.JvmStatic

/**
 * loadMore, extraType and isUpSyncOnly go unchanged into every job Config. syncResult only
 * receives authentication errors from handleJobException.
 */
class GmailMailboxSyncHandler(
    context: Context,
    account: AccountEntity,
    mailbox: MailboxEntity,
    private val loadMore: Boolean,
    private val extraType: Int,
    private val syncResult: SyncResult,
    commandAlarm: CommandAlarm,
    private val isUpSyncOnly: Boolean,
    factory: DomainFactory
) : GmailSyncHandler(context, account, mailbox, commandAlarm, factory), IMailboxSyncHandler {

    private val mNetworkManager: NetworkManager
    private val mEasCommandRepository: EasCommandRepository
    private val mNotificationManager: AppNotificationManager
    /**
     * Reading this before setSyncAdapter throws UninitializedPropertyAccessException, and so does
     * every count getter below.
     */
    private lateinit var mSyncAdapter: BaseJobSyncAdapter
    private var mLoopingCount = 0

    init {
        this.mNetworkManager = factory.networkManager
        this.mEasCommandRepository = factory.easCommandRepository
        this.mNotificationManager = factory.notificationManager
    }

    val timber = LogTimberTree(TAG, account.id)

    private val mRoundRobinSchedule = RoundRobinSchedule

    @Throws(HighPriorityCommandException::class)
    override suspend fun performSync(): Int {
        timber.logger.v("performSync()")

        // When offline it returns 3 without touching the adapter. Failed jobs also return 3.
        if (!mNetworkManager.networkConnected) {
            return 3
        }

        return performSyncLoop()
    }

    @Throws(HighPriorityCommandException::class)
    suspend fun performSyncLoop(): Int {
        timber.logger.v("performSyncLoop()")
        // result starts at 1 and localResult at null, so the first pass skips the evaluation block
        // and runs one sync with windowSizeVariable 0.
        var result = 1
        var windowSizeVariable = 0
        var key = mSyncAdapter.syncKey
        var emptyLoopCount = 0
        var localResult: Int? = null

        while (true) {
            if (localResult != null) {
                // A 15 (not syncable) that comes right after a round asking for more becomes 2.
                // For example, result 1 and localResult 15 give 2, while result 13 and localResult
                // 15 give 15. Both end the loop.
                result = if (localResult == 15 && result == 1) 2 else localResult

                val totalChangeCount = this.totalChangeCount
                val newKey = mSyncAdapter.syncKey

                if (result == 1) {
                    // The server wants more but the key did not move, so the window variable jumps
                    // to 512 for the next round.
                    if (!isSyncKeyChanged(key, newKey)) {
                        windowSizeVariable = 512
                        timber.logger.w("Server has more data but we have the same key: %s window size variable: %d", key, windowSizeVariable)
                    } else if (isSyncKeyChanged(key, newKey) && totalChangeCount == 0) {
                        val moreAvailable = mSyncAdapter.getServerMoreAvailableState(result)
                        if (moreAvailable) {
                            windowSizeVariable++
                            windowSizeVariable = Math.min(15, windowSizeVariable)
                            timber.logger.w("The server is not changed, key: %s window size variable: %d, loopCount %d", EWSDebugUtils.toShortString(key), windowSizeVariable, emptyLoopCount)
                            // Give up when the key keeps changing without any item changes
                            ++emptyLoopCount
                            if (emptyLoopCount > 15) {
                                timber.logger.w("The server is not changed, Force sync to stop", EWSDebugUtils.toShortString(key), windowSizeVariable)
                                return 19
                            }
                        } else {
                            windowSizeVariable = 1
                            emptyLoopCount = 0
                        }
                    } else {
                        windowSizeVariable = 1
                        emptyLoopCount = 0
                    }

                    // The urgency stop is checked only after a round that asked for more, so it
                    // can interrupt a long loop between rounds.
                    if (mEasCommandRepository.isUrgencyStop) {
                        throw HighPriorityCommandException("Syncing : " + mailbox.displayName)
                    }
                } else {
                    windowSizeVariable = 1
                    emptyLoopCount = 0
                }

                // Any round that changed items sets sync status 64 on the mailbox, but only for
                // the five listed kinds. Other kinds are left as they are.
                if (totalChangeCount > 0) {
                    val kind = MailboxEntity.getKindMailbox(mailbox.type)
                    when (kind) {
                        MailboxEntity.KIND_EMAIL, MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES -> {
                            mMailboxRepository.updateSyncStatus(mailbox, 64)
                        }
                    }
                }
                // The new key becomes the baseline that the next round's isSyncKeyChanged compares
                // against.
                key = newKey
                localResult = null
            }

            // Only 1 (more available) and 13 (retry limited) keep the loop going. Every other code
            // is returned to the caller.
            if (result != 1 && result != 13) {
                return result
            }

            val limitedSync = result == 13

            localResult = performOneSync(limitedSync, windowSizeVariable)
        }
    }

    private fun isSyncKeyChanged(oldKey: String?, newKey: String?): Boolean {
        // A null old key counts as changed only if the new key is non-null, so two null keys count
        // as unchanged.
        return if (oldKey == null) newKey != null else oldKey != newKey
    }

    internal suspend fun performOneSync(limitedSync: Boolean, windowSizeVariable: Int): Int {
        timber.logger.v("performOneSync()")
        val syncState = mSyncAdapter.syncKey
        val className = mSyncAdapter.collectionName
        var statusCode: Int
        var moreAvailable: Boolean

        // A mailbox with no serverId fails with 5 before any job is built.
        if (mailbox.serverId == null) {
            timber.logger.w("sync error ServerId is null, className : %s,  syncKey: ", className, EWSDebugUtils.toShortString(syncState))
            return 5
        }

        if (!mSyncAdapter.isSyncable) {
            return 15
        }

        // The window value comes from the loop's adjustment and limitedSync comes from a previous
        // 13. Both are passed in fresh each round.
        val config = AbstractSyncJob.Config(10, windowSizeVariable, 1, limitedSync, loadMore, extraType, isUpSyncOnly)

        try {
            val job = GmailSyncJob(mContext, this, mDomainFactory, mSyncAdapter, mailbox, config)
            statusCode = job.run(mAccount)
            moreAvailable = job.isMoreAvailable

            // If an urgency stop is raised during the job, the result is 0, which ends the loop as
            // if the sync had finished.
            if (isUrgencyStop) {
                LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] (UrgencyStop)", mailbox.serverId)
                return 0
            }

            if (statusCode != 0) {
                val errorDetails = job.errorDetails
                // Storing the details on the adapter makes the errorDetails getter report this
                // failure.
                mSyncAdapter.errorDetails = errorDetails
                timber.logger.w("Sync has failed. ServerId[%s] , statusCode: %d, %s",
                    EWSDebugUtils.toShortString(mailbox.serverId),
                    statusCode,
                    errorDetails
                )
                // A network failure maps to 14, and any other non-zero job status maps to 3.
                if (statusCode == GoogleApiRequest.NETWORK_FAILURE) {
                    return 14
                }
                return 3
            }

            // Items still pending on the adapter force another round even when the server reports
            // no more. With limited looping, these rounds also add to mLoopingCount and stop past
            // 50.
            if (!moreAvailable && mSyncAdapter.hasMoreItemToSync()) {
                moreAvailable = true
                if (mSyncAdapter.isLimitedMaximumLooping) {
                    mLoopingCount++
                    if (mLoopingCount > MAX_LOOPING_COUNT) {
                        moreAvailable = false
                    }
                }
            }

            if (job.isLooping) {
                mLoopingCount++

                timber.logger.v("** Looping: $mLoopingCount")
                // Past MAX_LOOPING_COUNT (50) looping rounds, the loop is ended even if more data
                // exists.
                if (moreAvailable && mLoopingCount > MAX_LOOPING_COUNT) {
                    timber.logger.i("** Looping force stopped")
                    moreAvailable = false
                }

                // At the largest window size the cap is much lower: more than 3 looping rounds end
                // the loop.
                if (moreAvailable && mLoopingCount > 3 && config.windowSize == JobSyncProxy.MAX_WINDOW_SIZE) {
                    timber.logger.i("** Looping force stopped (loppingCount > 3)")
                    moreAvailable = false
                }
            } else {
                mLoopingCount = 0
            }

            timber.logger.i("Sync has finished. ServerId[%s], moreAvailable: %b, statusCode: %d, items: %d [%d,%d,%d], syncKey: %s, Looping: %d",
                EWSDebugUtils.toShortString(mailbox.serverId),
                moreAvailable,
                statusCode,
                mSyncAdapter.totalChangeCount,
                mSyncAdapter.addCount,
                mSyncAdapter.updateCount,
                mSyncAdapter.deleteCount,
                EWSDebugUtils.toShortString(mSyncAdapter.syncKey),
                mLoopingCount
            )
            // 1 makes performSyncLoop run another round, and 0 ends it normally.
            return if (moreAvailable) 1 else 0
        } catch (e: JobCommonException) {
            return handleJobException(e)
        } catch (e: Exception) {
            e.printStackTrace()
            return 5
        }

    }

    private fun handleJobException(e: JobCommonException): Int {
        try {
            e.printStackTrace()
            val statusCode = e.statusCode
            timber.logger.w("Sync has failed. ServerId[%s] , statusCode: %d", EWSDebugUtils.toShortString(mailbox.serverId), statusCode)

            // The adapter is cleaned up before the status code is mapped, whatever the code is.
            mSyncAdapter.cleanup(true, false, false)
            var exitStatus = 3

            when (statusCode) {
                // Authentication failures return 4 and also register a SyncErrorAuthentication
                // with the account's id and address on syncResult.
                401, 65696 -> {
                    exitStatus = 4
                    val authError = SyncErrorAuthentication(mNotificationManager, mAccount.id, mAccount.emailAddress)
                    syncResult.register(authError)
                }

                413 -> {
                    return 3
                }

                500 -> {
                    exitStatus = 3
                }

                // 13 makes performSyncLoop retry with limitedSync set to true.
                131090 -> {
                    return 13
                }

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
                    timber.logger.e("FATAL error. %s", e.message)
                }
            }

            return exitStatus
        } catch (e2: Exception) {
            // If mapping the status itself throws, the result is 5, the same as an unknown
            // exception.
            e2.printStackTrace()
            return 5
        }

    }

    override fun setSyncAdapter(adapter: BaseJobSyncAdapter) {
        this.mSyncAdapter = adapter
    }

    override fun getSyncAdapter(): BaseJobSyncAdapter = mSyncAdapter

    /**
     * These getters read the adapter live, so they reflect the latest job that ran through it.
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

    override val isNewMailNotify: Boolean
        get() = mSyncAdapter.isNewMailNotify

    override val errorDetails: String?
        get() = mSyncAdapter.errorDetails

    companion object {
        private val TAG = "GoogleSync"

        private val MAX_LOOPING_COUNT = 50

        @JvmStatic
        fun getSyncHandler(
            context: Context,
            account: AccountEntity?,
            mailbox: MailboxEntity?,
            loadMore: Boolean,
            extraType: Int,
            syncAdapterFactory: SyncAdapterFactory,
            isUpSyncOnly: Boolean,
            syncResult: SyncResult,
            alarm: CommandAlarm,
            factory: DomainFactory
        ): GmailMailboxSyncHandler? {
            // Both account and mailbox must be non-null. A null mailbox is logged, while a null
            // account alone is returned silently as null.
            if (account != null && mailbox != null) {
                val handler = GmailMailboxSyncHandler(context, account, mailbox, loadMore, extraType, syncResult, alarm, isUpSyncOnly, factory)
                // If no Gmail adapter can be created, there is no handler, because a handler
                // without an adapter would fail on its first sync.
                val syncAdapter = syncAdapterFactory.createGmailAdapter(handler) ?: run {
                    LogTimber.tag(TAG, account.id).w("failed to create sync adapter instance for type [%d, %d]", mailbox.type, mailbox.flags)
                    return null
                }
                handler.setSyncAdapter(syncAdapter)
                return handler
            } else {
                if (mailbox != null) {
                    LogTimber.tag(TAG, mailbox.accountKey).e("Invalid mailbox type %d", mailbox.type)
                }
                return null
            }
        }
    }
}

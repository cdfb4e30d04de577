/*
 * Drives ActiveSync synchronization of one mailbox. performSync repeats single passes until a pass
 * returns something other than 1 (more data) or 13 (limited retry). performOneSync first runs
 * queued body and attachment fetches, then sends one sync job and turns its status code or
 * exception into an integer result. Between passes the window-size hint is tuned from whether the
 * sync key and change counts moved, and the email lookback can be narrowed by item estimates. Two
 * focused-inbox managers bracket the work with beginSync, progressSync and endSync, and
 * authentication, access, device-limit and key-store failures are registered on the shared
 * SyncResult.
 */
package com.brivirix.hd3.engine.eas.handler

import android.content.Context
import android.text.TextUtils

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.activesync.exception.EasCommonException
import com.brivirix.hd3.api.activesync.job.JobEstimate
import com.brivirix.hd3.api.activesync.job.JobSync
import com.brivirix.hd3.api.activesync.job.JobSyncProxy
import com.brivirix.hd3.api.base.http.NxCommonResponse
import com.brivirix.hd3.api.base.http.NxHttpResponseException
import com.brivirix.hd3.api.base.http.NxNoResponseTimeoutException
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter
import com.brivirix.hd3.api.ews.handler.EwsAttachmentFetchHandler
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.http.NxCommonRequest
import com.brivirix.hd3.domain.manager.AppNotificationManager
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.model.FetchHtmlRequest
import com.brivirix.hd3.domain.model.FetchRequest
import com.brivirix.hd3.domain.model.ServerId
import com.brivirix.hd3.domain.model.ServerType
import com.brivirix.hd3.domain.repository.EasCommandRepository
import com.brivirix.hd3.domain.repository.MessageRepository
import com.brivirix.hd3.domain.repository.PolicyRepository
import com.brivirix.hd3.domain.status.EasGlobalError
import com.brivirix.hd3.domain.status.EmailServiceStatus
import com.brivirix.hd3.domain.status.NxHTTP
import com.brivirix.hd3.domain.status.SyncWindow
import com.brivirix.hd3.engine.HighPriorityCommandException
import com.brivirix.hd3.engine.IMailboxSyncHandler
import com.brivirix.hd3.engine.RoundRobinSchedule
import com.brivirix.hd3.engine.SyncAdapterFactory
import com.brivirix.hd3.engine.syncerror.SyncErrorAccessDenied
import com.brivirix.hd3.engine.syncerror.SyncErrorAuthentication
import com.brivirix.hd3.engine.syncerror.SyncErrorKeyStore
import com.brivirix.hd3.engine.syncerror.SyncErrorMaxDeviceReached
import com.brivirix.hd3.engine.syncerror.SyncErrorServerMigration
import com.brivirix.hd3.engine.syncerror.SyncResult

import java.io.IOException

import kotlin.jvm.JvmStatic

import so.rework.app.desktop.BuildConfig

/**
 * The constructor is private; getSyncHandler builds the instance and installs its sync adapter
 * before handing it out, and every sync path reads mSyncAdapter.
 */
class EasMailboxSyncHandler private constructor(
    context: Context,
    account: AccountEntity,
    mailbox: MailboxEntity,
    private val focusedInboxSyncManager: FocusedInboxSyncManager,
    private val mSyncAdapterFactory: SyncAdapterFactory,
    private val mSyncResult: SyncResult,
    commandAlarm: CommandAlarm,
    domainFactory: DomainFactory
) : EasSyncHandler(context, account, mailbox, commandAlarm, domainFactory), IMailboxSyncHandler {

    private val mPolicyRepo: PolicyRepository = domainFactory.policyRepository
    private val mMessageRepo: MessageRepository = domainFactory.messageRepository
    private val mNetworkManager: NetworkManager = domainFactory.networkManager
    /**
     * A value of zero or more overrides both the lookback given to getEmailFilter and the policy's
     * own maximum; a negative value leaves those in force.
     */
    private val mPolicyMaxEmailLookback: Int = domainFactory.complianceManager.policyMaxEmailLookback
    private val mEasCommandRepo: EasCommandRepository = domainFactory.easCommandRepository
    private val mNotificationManager: AppNotificationManager = domainFactory.notificationManager
    private val mRoundRobinSchedule: RoundRobinSchedule = RoundRobinSchedule
    /**
     * This is distinct from focusedInboxSyncManager and comes from a second
     * createFocusedInboxManager call. Its endSync runs in performOneSync's finally after each
     * pass, and again in performSync's finally around the whole loop.
     */
    private val mPrioritySyncManager: FocusedInboxSyncManager = domainFactory.createFocusedInboxManager(account).createPrioritySyncManager(mailbox)

    /**
     * Reading this before setSyncAdapter throws UninitializedPropertyAccessException.
     * getSyncHandler sets it immediately after construction.
     */
    private lateinit var mSyncAdapter: BaseJobSyncAdapter
    /**
     * This persists across passes of one performSync run. It is cleared only by a non-looping pass
     * that did not set preventClearLoopingCount.
     */
    private var mLoopingCount: Int = 0
    /**
     * Counts consecutive 413 or out-of-memory failures and feeds JobSyncProxy.Configure on the
     * next pass. It is reset to 0 only after a pass whose status counts as success.
     */
    private var mFatalRetryCount: Int = 0


    /**
     * Runs one pass and returns a code for performSync. 0 means done and 1 means run again. 13
     * asks for a limited retry, 15 means not syncable, and the other values are failure codes
     * chosen below. Pending fetches in mRequestQueue are processed before the sync request, so
     * items queued by addFetch in one pass are downloaded at the start of the next.
     */
    suspend fun performOneSync(limitedSync: Boolean, windowSizeVariable: Int): Int {
        val syncKey = mSyncAdapter.getSyncKey()

        // A missing key returns 5 before the policy, the queue or the network is touched.
        if (syncKey == null) {
            LogTimber.tag(TAG).w("syncKey must be not null")
            return 5
        }

        val policy = mPolicyRepo.restorePolicyWithIdProxy(mAccount.policyKey)
        val className = mSyncAdapter.getCollectionName()

        if (mailbox.serverId == null) {
            LogTimber.tag(TAG).w("sync error ServerId is null, className : ${className} syncKey: $syncKey")
            return 5
        }

        // performSync turns this 15 into 2 when the previous pass had returned 1.
        if (!mSyncAdapter.isSyncable()) {
            return 15
        }

        val onlyUpSync = mSyncAdapter.isOnlyUpSync()
        // The round-robin schedule advances before any network work, so it moves even when the
        // pass later fails.
        mRoundRobinSchedule.nextSchedule(mailbox, onlyUpSync)

        // Refreshed before getAuth(true) below reads the credentials for the sync job.
        refreshOAuthIfNeed()

        if (BuildConfig.DEBUG) {
            LogTimber.tag(TAG).w("performOneSync ServerId:%s", mailbox.serverId)
        }

        // mFatalRetryCount is above 0 here only after an earlier 413 or out-of-memory failure that
        // returned 13.
        val configure = JobSyncProxy.Configure(
            this,
            policy,
            limitedSync,
            mFatalRetryCount,
            false,
            windowSizeVariable,
            focusedInboxSyncManager.isSupport()
        )

        configure.config(className, mAccount.serverType)

        // A key that is empty or exactly "0" marks an initial sync; this changes the empty-result
        // heuristics further down.
        val initSync = TextUtils.isEmpty(syncKey) || syncKey == "0"
        var moreAvailable: Boolean

        try {
            // Each request is peeked and removed only after it is handled. Requests whose message
            // can no longer be found are dropped, and HTML-body requests are set aside for one
            // batch call after the loop.
            if (!mRequestQueue.isEmpty()) {
                val htmlBatchRequests = mutableListOf<MessageEntity>()

                while (!mRequestQueue.isEmpty()) {
                    val req = mRequestQueue.peek()
                    val message = req.message
                            ?: mMessageRepository.getMessage(req.mMessageId)

                    if (message == null) {
                        mRequestQueue.remove(req)
                        continue
                    }

                    if (req is FetchHtmlRequest) {
                        htmlBatchRequests.add(message)
                        mRequestQueue.remove(req)
                        continue
                    }

                    // The finally marks the fetch completed and dequeues the request even when the
                    // handler throws. This keeps a failing request from being retried forever,
                    // while the exception still propagates.
                    try {
                        if (req.isEws) {
                            val handler = EwsAttachmentFetchHandler(
                                mContext,
                                mAccount,
                                mCommandAlarm,
                                mDomainFactory
                            )
                            handler.execute(message, mailbox)
                        } else {
                            val handler = EasFetchHandler(
                                mContext,
                                mAccount,
                                mailbox,
                                mSyncAdapterFactory,
                                mCommandAlarm,
                                req.messageFormat,
                                false,
                                mDomainFactory
                            )
                            handler.performSync(message, true)
                        }
                    } finally {
                        mMessageRepository.fetchCompleted(req.mMessageId)
                        mRequestQueue.remove(req)
                    }
                }

                // All collected HTML-body fetches go out in one EasHtmlBodyFetchHandler call. Any
                // exception is logged and swallowed, so the sync request still runs.
                if (htmlBatchRequests.isNotEmpty()) {
                    val eas12Handler = EasHtmlBodyFetchHandler(
                        mContext, mAccount,
                        mailbox, mCommandAlarm, 1,
                        mDomainFactory
                    )
                    try {
                        eas12Handler.performSync(htmlBatchRequests)
                    } catch (e: Exception) {
                        LogTimber.wtf(e)
                    }
                }
            }

            val authProp = getAuth(true)
            val syncJob = JobSync(
                mContext,
                this,
                mSyncAdapter,
                mailbox.serverId,
                mailbox.type,
                mailbox.flags,
                configure,
                protocolVersion,
                account,
                mailbox,
                mHostAuth,
                mPrioritySyncManager,
                mDomainFactory
            )

            try {
                // If checkProtocolErrorDuringSyncMIME accepts the first status, the job runs
                // exactly once more with the same credentials, and only the second status is used.
                var statusCode = syncJob.run(mAccount, authProp)
                if (syncJob.checkProtocolErrorDuringSyncMIME(statusCode, className)) {
                    statusCode = syncJob.run(mAccount, authProp)
                }

                // An urgency stop returns 0 before the more-available state is read or stored on
                // the adapter.
                if (isUrgencyStop) {
                    LogTimber.tag(TAG, mAccount.id).w(
                        "Sync has failed. ServerId[%s] (UrgencyStop)",
                        mailbox.serverId
                    )
                    return 0
                }

                moreAvailable = syncJob.isMoreAvailable()
                mSyncAdapter.setServerMoreAvailableState(moreAvailable)

                // Failing statuses end the pass here. Listed codes return 14, 4 returns 19, 16
                // returns 3, and 177 returns 8 with a device-limit error. Other codes are tested
                // for access denial (9), transient error (3) and provisioning (6). Anything still
                // unmatched, 7 included, reaches the return 3 below.
                if (!syncJob.isSuccess(statusCode)) {
                    when (statusCode) {
                        2, 5, 6, 13, 14, 15, 101, 102,
                        65666, EasCommonException.STATUS_NEEDS_PROVISIONING, EasCommonException.STATUS_PROVISIONING_FAILED,
                        131078, 131079, 131082, 131084
                        -> {
                            LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                            return 14
                        }

                        4 -> {
                            LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                            return 19
                        }

                        7 -> {
                        }

                        16 -> {
                            LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                            return 3
                        }

                        177 -> {
                            LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d (MAX DEVICE REACHED)", mailbox.serverId, statusCode)
                            // The registered error goes to the shared SyncResult, which outlives
                            // this pass.
                            mSyncResult.register(SyncErrorMaxDeviceReached(mNotificationManager, mAccount.id, mAccount.emailAddress))
                            return 8
                        }

                        else -> {
                            // The order matters: a code that is both denied and transient gets 9,
                            // because the access check runs first.
                            if (EasGlobalError.isDeniedAccess(statusCode)) {
                                LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                                mSyncResult.register(SyncErrorAccessDenied(mNotificationManager, mAccount.id, mAccount.emailAddress))
                                return 9
                            }

                            if (EasGlobalError.isTransientError(statusCode)) {
                                LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                                return 3
                            }
                            if (EasGlobalError.isNeedsProvisioning(statusCode)) {
                                LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                                return 6
                            }
                        }
                    }
                    return 3
                }

                if (syncJob.isSuccess(statusCode)) {
                    // Fetchable items plus HTML-body items are queued with addFetch and force
                    // moreAvailable. The next pass then drains them from mRequestQueue before its
                    // own sync request.
                    val items = syncJob.canFetchItems(account, className, mailbox.id)
                    items.addAll(createFetchHtmlItems(mSyncAdapter.needToFetchHtmlItems()))
                    if (items != null && !items.isEmpty()) {
                        moreAvailable = true
                        items.forEach { addFetch(it) }
                    }
                }

                if (syncJob.isSuccess(statusCode) && !moreAvailable) {
                    // The adapter can demand another pass even when the server reported none. For
                    // adapters with limited looping this shares mLoopingCount with the isLooping
                    // check below, so one pass can raise the count twice.
                    if (mSyncAdapter.hasMoreItemToSync()) {
                        moreAvailable = true

                        if (mSyncAdapter.isLimitedMaximumLooping) {
                            // Limit the number of loops to MAX_LOOPING_COUNT.
                            mLoopingCount++
                            if (mLoopingCount > MAX_LOOPING_COUNT) {
                                moreAvailable = false
                            }
                        }
                    }
                }

                var preventClearLoopingCount = false
                if (syncJob.isSuccess(statusCode)) {
                    // A successful pass with zero changes and nothing more to fetch triggers the
                    // host-specific extra passes below.
                    if (mSyncAdapter.totalChangeCount == 0 && !moreAvailable) {
                        val host = hostAddress
                        // On an initial sync against a Google or Hotmail host, one more pass is
                        // requested instead of finishing empty.
                        if (initSync) {
                            if (ServerType.isGoogleHost(host) or ServerType.isHotmailHost(host)) {
                                val collectionName = mSyncAdapter.getCollectionName()
                                LogTimber.tag(TAG).i("retry...$collectionName")
                                moreAvailable = true
                            }
                        } else {
                            // On a Google host, a stored sync key ending in ':' with loop count 0
                            // gets one extra pass. The count is bumped to 1, and
                            // preventClearLoopingCount keeps the non-looping branch from setting
                            // it back to 0.
                            if (ServerType.isGoogleHost(host) && mLoopingCount == 0
                                && !TextUtils.isEmpty(mailbox.syncKey)
                                && mailbox.syncKey!!.endsWith(":")
                            ) {
                                LogTimber.tag(TAG).i("prevent sync key error. : " + mailbox.displayName)
                                mLoopingCount++
                                moreAvailable = true
                                preventClearLoopingCount = true
                            }
                        }
                    }
                }

                // Example: on the 51st consecutive looping pass mLoopingCount becomes 51 and
                // exceeds MAX_LOOPING_COUNT, so the pass ends as done. When the window is already
                // JobSyncProxy.MAX_WINDOW_SIZE, the 4th looping pass stops instead.
                if (syncJob.isLooping) {
                    mLoopingCount++
                    LogTimber.tag(TAG).v("** Looping: $mLoopingCount")

                    // Stop looping once the looping count exceeds its limit.
                    if (moreAvailable && mLoopingCount > MAX_LOOPING_COUNT) {
                        LogTimber.tag(TAG).i("** Looping force stopped")
                        moreAvailable = false
                    }

                    if (moreAvailable && mLoopingCount > 3 && configure.windowSize == JobSyncProxy.MAX_WINDOW_SIZE) {
                        LogTimber.tag(TAG).i("** Looping force stopped (loppingCount > 3)")
                        moreAvailable = false
                    }
                } else {
                    // Any non-looping pass restarts the loop count, except in the sync-key case
                    // above.
                    if (!preventClearLoopingCount) {
                        mLoopingCount = 0
                    }
                }

                LogTimber.tag(TAG, mAccount.id).i(
                    "Sync has finished. ServerId[%s], moreAvailable: %b, statusCode: %d, " +
                            "items: %d [%d,%d,%d], syncKey: %s, Looping: %d, upItems: %s",
                    mailbox.serverId,
                    moreAvailable,
                    statusCode,
                    mSyncAdapter.totalChangeCount,
                    mSyncAdapter.addCount,
                    mSyncAdapter.updateCount,
                    mSyncAdapter.deleteCount,
                    mSyncAdapter.getSyncKey(),
                    mLoopingCount,
                    mSyncAdapter.getUpLogs()
                )

                // Only reached on success, so a later 413 or out-of-memory failure starts counting
                // again from 1.
                mFatalRetryCount = 0

            } catch (e: EasCommonException) {
                e.printStackTrace()

                val statusCode = e.getStatusCode()
                LogTimber.tag(TAG, mAccount.id).w("Sync has failed. ServerId[%s] , statusCode: %d", mailbox.serverId, statusCode)
                // The adapter is cleaned up before the status is mapped, whatever the exit code
                // turns out to be.
                mSyncAdapter.cleanup(true, false, false)

                var exitStatus = 3

                // The conditions are checked in this order and only the first match applies. A
                // no-response timeout gives 14 whatever the status code says.
                if (e.cause is NxNoResponseTimeoutException) {
                    val timeoutCause = e.cause as NxNoResponseTimeoutException
                    LogTimber.tag(TAG).w("Server not respond too long time. %d sec", timeoutCause.getElapsed() / 1000L)
                    exitStatus = 14
                } else if (statusCode == EasCommonException.STATUS_NEEDS_PROVISIONING ||
                    statusCode == EasCommonException.STATUS_PROVISIONING_FAILED) {
                    exitStatus = 6
                } else if (statusCode == EasCommonException.STATUS_UNAUTHORIZED) {
                    exitStatus = 4

                    // An unauthorized status gives 4, or 23 when the account is under server
                    // migration and has no OAuth info stored. The migration variant of the error
                    // is registered in that case.
                    val isServerMigration = mAccount.isServerMigration()

                    if (isServerMigration) {
                        if (mHostAuthRepository.isEmptyOAuthInfo(mAccount)) {
                            exitStatus = 23
                        }
                    }

                    var authError: SyncErrorAuthentication? = null
                    if (exitStatus == 23) {
                        authError = SyncErrorServerMigration(
                            mNotificationManager,
                            mAccount
                        )
                    } else {
                        authError = SyncErrorAuthentication(
                            mNotificationManager,
                            mAccount.id,
                            mAccount.emailAddress
                        )
                    }
                    // The error is registered only if the value from getHostAuthExtra3 does not
                    // mark it as ignorable. The exit code is the same either way.
                    val moderAuthErrorPhrase = mAccountRepository.getHostAuthExtra3(mAccount.id)
                    if (!authError.isIgnorableByModerAuthErrorPhrase(moderAuthErrorPhrase)) {
                        mSyncResult.register(authError)
                    }
                } else if (statusCode == 500) {
                    exitStatus = 3
                } else if (statusCode == 413) {
                    // Trace: the first 413 sets the count to 1 and returns 13, so performSync
                    // retries with limitedSync true. A second 413 sets it to 2 and returns 13
                    // again, and a third sets 3 and returns 3. These early returns skip the
                    // password-expired header check below.
                    mFatalRetryCount++
                    if (mFatalRetryCount > 2) {
                        LogTimber.tag(TAG).w("** sync error (entity too large) and then retry only once. (count : maximum)")
                        return 3
                    }
                    LogTimber.tag(TAG).w("** sync error (entity too large) and then retry only once. (count :%d)", mFatalRetryCount)
                    return 13
                } else if (statusCode == EasCommonException.STATUS_OUT_OF_MEMORY) {
                    mFatalRetryCount++
                    if (mFatalRetryCount > 2) {
                        LogTimber.tag(TAG).w("** sync error (out_of_memory) and then retry only once. (count : maximum)")
                        return 3
                    }
                    LogTimber.tag(TAG).w("** sync error (out_of_memory) and then retry only once. (count :%d)", mFatalRetryCount)
                    return 13
                } else if (JobCommonException.isCriticalIOException(statusCode)) {
                    exitStatus = 10
                    if (statusCode == 65689) {
                        mSyncResult.register(
                            SyncErrorKeyStore(
                                mNotificationManager,
                                mAccount.id,
                                mAccount.emailAddress
                            )
                        )
                    }
                } else if (EasGlobalError.isNeedsProvisioning(statusCode)) {
                    exitStatus = 6
                } else if (EasGlobalError.isDeniedAccess(statusCode)) {
                    // Here access denial yields 7, while the same test on a returned status yields
                    // 9.
                    exitStatus = 7
                } else if (EasGlobalError.isTransientError(statusCode)) {
                    exitStatus = 3
                } else if (EmailServiceStatus.GeneralErrors.isFatalNetworkError(statusCode)) {
                    exitStatus = 14
                } else if (statusCode == 65684) {
                    exitStatus = 19
                    LogTimber.tag(TAG).e("FATAL error. %s", e.message)
                }

                val cause = e.cause
                // An HTTP cause whose headers report an expired password overrides the exit code
                // chosen above with 20, and registers an authentication error with the extra flag
                // set.
                if (cause is NxHttpResponseException) {
                    val headers = cause.getHeaders()
                    if (NxHTTP.isPasswordExpired(headers)) {
                        LogTimber.tag(TAG, mAccount.id).i("Password expired")
                        mSyncResult.register(
                            SyncErrorAuthentication(
                                mNotificationManager,
                                mAccount.id,
                                mAccount.emailAddress, true
                            )
                        )
                        exitStatus = 20
                    }
                }

                return exitStatus

            } finally {
                // Ends the priority manager's sync after every pass that reaches the sync job,
                // including on returns and exceptions.
                mPrioritySyncManager.endSync()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return 5
        }

        // Reached only on a successful status. 1 makes performSync loop again.
        return if (moreAvailable) {
            1 // once more sync will run.
        } else {
            0
        }

    }

    /**
     * Turns the server ids reported by the adapter into HTML-body fetch requests with format 1.
     * Ids whose message is not in this mailbox are skipped, and nothing is produced when the
     * account policy sets dontAllowHtml.
     */
    private fun createFetchHtmlItems(
        needToFetchItems: List<ServerId>
    ): Collection<FetchRequest> {
        if (needToFetchItems.isEmpty()) {
            return emptyList()
        }

        val policy = account?.policy
        if (policy?.dontAllowHtml == true) {
            return emptyList()
        }

        val items = mutableListOf<FetchRequest>()
        for (serverId in needToFetchItems) {
            val message = mMessageRepo.getMessageByMailboxAndServerId(mailbox, serverId.serverId)
                ?: continue
            items += FetchHtmlRequest(
                message,
                1
            )
        }

        return items
    }

    /**
     * Loops performOneSync while the result is 1 (more data) or 13 (limited retry), and returns
     * the last result or an earlier failure code. HighPriorityCommandException is thrown when an
     * urgency stop is seen after a pass that returned 1.
     */
    @Throws(HighPriorityCommandException::class)
    suspend override fun performSync(): Int {
        // Without a network connection, 3 is returned before any manager sync is begun.
        if (!mNetworkManager.networkConnected) {
            return 3
        }

        val folderKind = MailboxEntity.getKindMailbox(mailbox.type)
        when (folderKind) {
            MailboxEntity.KIND_CALENDAR -> {
                // An unmigrated calendar or contacts account returns 14. A null mAccount makes the
                // comparison false, so the sync proceeds.
                if (mAccount?.isCalendarMigrated == false) {
                    return 14
                }
            }
            MailboxEntity.KIND_CONTACTS -> {
                if (mAccount?.isContactMigrated == false) {
                    return 14
                }
            }
        }

        var result = 1
        var windowSizeVariable = 0
        var key = mSyncAdapter.getSyncKey()
        var oldKey = key
        val accountId = mAccount?.id ?: -1L
        var emptyLoopCount = 0

        // FocusedInbox
        val focusedInboxResult = focusedInboxSyncManager.beginSync()

        // A non-zero beginSync result is returned as is, before mPrioritySyncManager.beginSync is
        // called.
        if (focusedInboxResult != 0) {
            LogTimber.tag(TAG, accountId).w("Sync has failed. ServerId[%s] statusCode: %d [FocusedInbox]", mailbox.serverId, focusedInboxResult)
            return focusedInboxResult
        }

        mPrioritySyncManager.beginSync()
        try {
            while (true) {
                // Any result other than 1 or 13 ends the loop. Before leaving, the priority
                // manager is given one progressSync if it still needs to sync.
                if (result != 1) {
                    if (result != 13) {
                        if (mPrioritySyncManager.isNeedToSync()) {
                            mPrioritySyncManager.progressSync()
                        }
                        break
                    }
                }

                // Only a 13 from the previous pass makes this pass limited; the first pass starts
                // from result 1 and is never limited.
                val limitedSync = result == 13

                // oldKey is never reassigned, so the estimate can run on any pass whose key is set
                // after starting from an empty or "0" key. When a narrower filter results, the
                // lookback is stored on the mailbox and in the repository.
                if (isNeedToItemEstimate(mailbox, folderKind, oldKey, key)) {
                    val curFilter =
                        getEmailFilter(mPolicyRepo, mAccount, mailbox, mPolicyMaxEmailLookback)
                    val newFilter = getProperEmailFilter(
                        mailbox,
                        protocolVersion,
                        curFilter
                    )

                    if (curFilter != newFilter) {
                        LogTimber.tag(TAG, accountId).v("Sync ranged changed by ItemEstimate. %d -> %d", curFilter, newFilter)
                        val newSyncLookBack = SyncWindow.toSyncWindowValue(newFilter)
                        mailbox.syncLookback = newSyncLookBack
                        mMailboxRepository.updateSyncLookback(mailbox, newSyncLookBack)
                    }
                }

                val localResult = performOneSync(limitedSync, windowSizeVariable)
                // Trace: the loop only continues with result 1 or 13. A 15 after a 1 becomes 2,
                // and a 15 after a 13 stays 15; either way the next loop check exits.
                result = if (localResult == 15 && result == 1) 2 else localResult

                if (BuildConfig.DEBUG) {
                    LogTimber.tag(TAG, accountId).w("performOneSync[end] ServerId:%s", mailbox.serverId)
                }

                val totalChangeCount = totalChangeCount
                val newKey = mSyncAdapter.getSyncKey()

                // Window tuning, with example values. An unchanged key sets the hint to 512. A
                // changed key with zero changes while the server still reports more steps the hint
                // 1, 2, … up to 15. Any other outcome resets the hint to 1 and the empty counter
                // to 0.
                if (result == 1) {
                    if (key == newKey) {
                        windowSizeVariable = 512
                        LogTimber.tag(TAG, accountId).w(
                            "Server has more data but we have the same key: %s window size variable: %d",
                            key,
                            windowSizeVariable
                        )
                    } else if (key != newKey && totalChangeCount == 0) {
                        if (mSyncAdapter.getServerMoreAvailableState(result)) {
                            windowSizeVariable++
                            windowSizeVariable = Math.min(15, windowSizeVariable)
                            LogTimber.tag(TAG, accountId).w(
                                "The server is not changed, key: %s window size variable: %d, loopCount %d",
                                key,
                                windowSizeVariable,
                                emptyLoopCount
                            )
                            // After the 16th consecutive empty pass with a changed key, 19 is
                            // returned. The finally still ends the priority manager, but
                            // focusedInboxSyncManager.endSync below is not reached.
                            emptyLoopCount++
                            if (emptyLoopCount > 15) {
                                LogTimber.tag(TAG).w(
                                    "The server is not changed, Force sync to stop",
                                    key,
                                    windowSizeVariable
                                )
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
                    // Checked only after a pass that wants to continue. A result of 13 or a
                    // failure does not raise the exception here.
                    if (mEasCommandRepo.isUrgencyStop) {
                        // 타 명령에 의해서 stop가 되는 경우 명령을 멈추도록 설정합니다.
                        throw HighPriorityCommandException("Syncing : " + mailbox.displayName)
                    }
                } else {
                    windowSizeVariable = 1
                    emptyLoopCount = 0
                }

                // Progress is reported on every pass, including the last, and a non-zero value is
                // returned immediately. That return also skips focusedInboxSyncManager.endSync.
                val focusedInboxRet = focusedInboxSyncManager.progressSync()
                if (focusedInboxRet != 0) {
                    LogTimber.tag(TAG, accountId).w(">>> FocusedInbox[progress] failed [%s], statusCode:%d", mailbox.serverId, focusedInboxRet)
                    return focusedInboxRet
                }

                // Status 64 is written only when the pass changed something and the mailbox kind
                // is one of the five listed.
                if (totalChangeCount > 0) {
                    when (MailboxEntity.getKindMailbox(mailbox.type)) {
                        MailboxEntity.KIND_EMAIL, MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES -> {
                            mMailboxRepository.updateSyncStatus(mailbox, 64)
                        }
                    }
                }
                // key tracks the previous pass's sync key, so the next comparison at the top of
                // the window tuning is pass to pass.
                key = newKey
            }

        } finally {
            mPrioritySyncManager.endSync()
        }

        // FocusedInbox
        val focusedInboxEnd = focusedInboxSyncManager.endSync()
        // A non-zero endSync result replaces the loop's result, even when the loop itself
        // succeeded.
        if (focusedInboxEnd != 0) {
            LogTimber.tag(TAG, accountId).w(">>> FocusedInbox[end] failed [%s], statusCode:%d", mailbox.serverId, focusedInboxEnd)
            return focusedInboxEnd
        }

        return result
    }

    /**
     * True only for email folders other than inbox and sent that have no periodic interval and a
     * lookback other than 1. The sync must have started from an empty or "0" key and now hold a
     * real one, which is the case right after an initial sync.
     */
    private fun isNeedToItemEstimate(
        mailbox: MailboxEntity,
        folderKind: Int,
        oldSyncKey: String?,
        newSyncKey: String?
    ): Boolean {
        if (folderKind != MailboxEntity.KIND_EMAIL) {
            return false
        }

        if (mailbox.syncInterval > 0) {
            return false
        }

        if (mailbox.syncLookback == 1) {
            return false
        }

        if (mailbox.type == MailboxEntity.TYPE_INBOX ||
            mailbox.type == MailboxEntity.TYPE_SENT) {
            return false
        }

        if (!TextUtils.isEmpty(oldSyncKey) && oldSyncKey != "0") {
            return false
        }

        if (TextUtils.isEmpty(newSyncKey) || newSyncKey == "0") {
            return false
        }

        LogTimber.tag(TAG).v("should be item estimate.")

        return true
    }

    /**
     * The policy value replaces the caller's lookback whenever it is zero or more, before the base
     * class computes the filter.
     */
    override fun getEmailFilter(maxEmailLookBack: Int): Int {
        var maxEmailLookBack = maxEmailLookBack
        if (mPolicyMaxEmailLookback >= 0) {
            maxEmailLookBack = mPolicyMaxEmailLookback
        }
        return super.getEmailFilter(maxEmailLookBack)
    }

    /**
     * Asks the server for item estimates from the current filter downward and returns the first
     * filter whose estimate is at most ESTIMATE_ITEM_CHECK_COUNT. If none qualifies, or an
     * EasCommonException occurs, the result is 1.
     */
    private fun getProperEmailFilter(
        mailbox: MailboxEntity,
        easVersion: Double,
        currentFilter: Int
    ): Int {
        // Filter 1 is the lowest in the table, so there is nothing narrower to test.
        if (currentFilter == 1) {
            return currentFilter
        }

        // An unlimited filter starts from the widest window, otherwise from the next narrower one.
        val startIndex =
            if (currentFilter == 0) sEasEmailFilters.size - 1 else currentFilter - 1

        // Trace: with currentFilter 3, startIndex is 2, so filters 3, 2 and 1 are tried in turn.
        // With currentFilter 0, startIndex is 5, and 0, 5, 4, 3, 2, 1 are tried. Each attempt is a
        // separate JobEstimate request.
        try {
            for (i in startIndex downTo 0) {
                val estimate = JobEstimate(
                    mContext, this, easVersion, mailbox, sEasEmailFilters[i],
                    mDomainFactory
                )
                estimate.run(mAccount, getAuth(true))
                val size = estimate.getEstimate()
                // Example: an estimate of 100 is accepted and an estimate of 101 moves on to the
                // next index down.
                if (size <= ESTIMATE_ITEM_CHECK_COUNT) {
                    return sEasEmailFilters[i]
                }
            }
        } catch (e: EasCommonException) {
            e.printStackTrace()
            return 1
        }

        return 1
    }

    override fun onResponsePrepared(request: NxCommonRequest, response: NxCommonResponse) {
    }

    /**
     * These counters read the adapter's state from the most recent pass; performSync reads
     * totalChangeCount after each performOneSync.
     */
    override val addCount: Int get() = mSyncAdapter.addCount
    override val updateCount: Int get() = mSyncAdapter.updateCount
    override val deleteCount: Int get() = mSyncAdapter.deleteCount
    override val rubusCount: Int get() = mSyncAdapter.rubusCount
    override val attachmentCount: Int get() = mSyncAdapter.attachmentCount
    override val totalChangeCount: Int get() = mSyncAdapter.totalChangeCount
    override val isNewMailNotify: Boolean get() = mSyncAdapter.isNewMailNotify
    override val errorDetails: String? get() = mSyncAdapter.getErrorDetails()
    /**
     * Format 2 is used whenever the adapter allows it; otherwise the base class decides.
     */
    override fun getMessageFormat(): Int {
        if (mSyncAdapter.isAllowRubus()) {
            return 2
        } else {
            return super.getMessageFormat()
        }
    }

    override fun setSyncAdapter(adapter: BaseJobSyncAdapter) {
        this.mSyncAdapter = adapter
    }

    override fun getSyncAdapter(): BaseJobSyncAdapter {
        return mSyncAdapter
    }

    companion object {
        private const val TAG = "EasMailboxSync"
        private const val WATCHDOG_TIMEOUT_ALLOWANCE = 30000

        private const val PING_TIMEOUT_ADDITIONAL_ALLOWANCE = 30000L
        /**
         * Shared by the adapter's limited-looping check and the isLooping check in performOneSync.
         */
        private const val MAX_LOOPING_COUNT = 50
        /**
         * Upper bound on the estimated item count for a filter to be chosen in
         * getProperEmailFilter.
         */
        private const val ESTIMATE_ITEM_CHECK_COUNT = 100

        /**
         * Order matters: getProperEmailFilter scans this table from an index down to 0. For the
         * values 1 to 5, a filter's index is its value minus one.
         */
        private val sEasEmailFilters = intArrayOf(
            1,
            2,
            3,
            4,
            5,
            0
        )

        /**
         * Returns null when the account or mailbox is null, or when the factory cannot create an
         * adapter for the mailbox. The focused-inbox sync manager is shared by the handler and the
         * adapter, and the up-sync-only flag is set on the adapter before it is installed.
         */
        fun getSyncHandler(
            context: Context, account: AccountEntity?,
            mailbox: MailboxEntity?, isUpSyncOnly: Boolean,
            syncAdapterFactory: SyncAdapterFactory, syncResult: SyncResult,
            alarm: CommandAlarm, domainFactory: DomainFactory
        ): EasMailboxSyncHandler? {
            if (account != null && mailbox != null) {
                val focusedInboxManager = domainFactory.createFocusedInboxManager(account)
                val syncManager = focusedInboxManager.createSyncManager(mailbox)

                val syncHandler = EasMailboxSyncHandler(
                    context,
                    account,
                    mailbox,
                    syncManager,
                    syncAdapterFactory,
                    syncResult,
                    alarm,
                    domainFactory
                )

                val syncAdapter = syncAdapterFactory.createEasAdapter(
                    syncHandler,
                    syncManager
                )

                if (syncAdapter == null) {
                    LogTimber.tag(TAG).w(
                        "failed to create sync adapter instance for type [%d, %d]",
                        mailbox.type,
                        mailbox.flags
                    )
                    return null
                }

                syncAdapter.setOnlyUpSync(isUpSyncOnly)
                syncHandler.setSyncAdapter(syncAdapter)
                return syncHandler
            }
            // This logs only when the mailbox is present, which here means the account was null.
            if (mailbox != null) {
                LogTimber.tag(TAG).e("Invalid mailbox type %d", mailbox.type)
            }
            return null
        }

        /**
         * Picks the mailbox lookback, or the account's when the mailbox value is 0. A
         * policyMaxEmailLookback of zero or more replaces the restored policy's maximum before
         * SyncWindow combines the two values.
         */
        @JvmStatic
        fun getEmailFilter(
            policyRepository: PolicyRepository,
            account: AccountEntity,
            mailbox: MailboxEntity,
            policyMaxEmailLookback: Int
        ): Int {
            var filterType = mailbox.syncLookback
            if (filterType == 0) {
                filterType = account.syncLookback
            }
            val acctPolicy = policyRepository.restorePolicyWithIdProxy(account.policyKey)
            var maxEmailLookback = acctPolicy.maxEmailLookback
            if (policyMaxEmailLookback >= 0) {
                maxEmailLookback = policyMaxEmailLookback
            }
            return SyncWindow.getEmailFilter(filterType, maxEmailLookback)
        }
    }
}

/*
 * Runs a sync of one EWS mailbox folder and reports the outcome as an int code. performSync first
 * screens out offline, local and not-yet-migrated folders. It then runs an up-sync loop and, only
 * if that returns 0, a down-sync loop; each loop calls performOneSync repeatedly, which runs one
 * EWSJobSyncFolderItems job and maps its status and more-available flag to a code. The sync
 * adapter must be installed through setSyncAdapter (getSyncHandler does this) before any sync,
 * because nearly every method reads it. getAuth packs account and host credentials into the
 * Properties passed to every job, and mLoopingCount carries across passes and both loops.
 */
package com.brivirix.hd3.engine.ews.handler

import android.content.Context
import android.text.TextUtils
import com.google.common.collect.Lists
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.activesync.job.JobSyncProxy
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter
import com.brivirix.hd3.api.ews.EWSSCFolderHierarchyUtil
import com.brivirix.hd3.api.ews.EWSTimeZoneUtils
import com.brivirix.hd3.api.ews.job.EWSJobFolderChecker
import com.brivirix.hd3.api.ews.job.EWSJobGetServerTimeZones
import com.brivirix.hd3.api.ews.job.EWSJobSyncFolderItems
import com.brivirix.hd3.api.ews.job.EWSJobSyncProxy
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo
import com.brivirix.hd3.api.ews.ops.EWSPermissions
import com.brivirix.hd3.api.ews.protocol.EwsRequest
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.exception.JobCommonException
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager
import com.brivirix.hd3.domain.manager.NetworkManager
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo
import com.brivirix.hd3.domain.model.NxFolderPermission
import com.brivirix.hd3.domain.model.ProxyInfo
import com.brivirix.hd3.domain.model.ews.EWSClassType
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo
import com.brivirix.hd3.domain.model.ews.EWSSync
import com.brivirix.hd3.domain.model.ews.IEWSSyncState
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.hd3.domain.repository.EasCommandRepository
import com.brivirix.hd3.domain.status.SyncFrom
import com.brivirix.hd3.domain.status.calendar.CalendarAccessLevel
import com.brivirix.hd3.engine.HighPriorityCommandException
import com.brivirix.hd3.engine.IMailboxSyncHandler
import com.brivirix.hd3.engine.RoundRobinSchedule
import com.brivirix.hd3.engine.SyncAdapterFactory
import com.brivirix.hd3.engine.syncerror.SyncErrorAuthentication
import com.brivirix.hd3.engine.syncerror.SyncResult
import java.util.Properties

/**
 * Handles sync for a single mailbox using the adapter set by setSyncAdapter; auth failures are
 * reported into syncResult so they can raise an authentication notification.
 */
class EWSMailboxSyncHandler(context: Context,
                            account: AccountEntity,
                            mailbox: MailboxEntity,
                            val syncResult: SyncResult,
                            alarm: CommandAlarm,
                            factory: DomainFactory
) : EWSSyncHandler(context, account, mailbox, alarm, factory), IMailboxSyncHandler {
    private val mNetworkManager: NetworkManager = factory.networkManager

    private val mCalendarRepository: CalendarRepository = factory.calendarRepository
    private val mEasCommandRepository: EasCommandRepository = factory.easCommandRepository
    /**
     * Set only through setSyncAdapter; any sync or count read before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSyncAdapter: BaseJobSyncAdapter
    /**
     * Counts consecutive passes whose job reported looping; it is not reset between the up and
     * down loops, and a non-looping pass resets it to 0.
     */
    private var mLoopingCount = 0
    private var mFatalRetryCount = 0
    private val mRoundRobinSchedule = RoundRobinSchedule
    /**
     * Bracketed by beginSync/endSync in performSyncLoop and by endSync after every job in
     * performOneSync.
     */
    private val mPrioritySyncManager: FocusedInboxSyncManager = factory.createFocusedInboxManager(account).createPrioritySyncManager(mailbox)

    /**
     * Returns the code of the last loop that ran, or an early code: 3 when offline, 0 for local
     * folders, 14 when a calendar or contacts folder is not migrated.
     */
    @Throws(HighPriorityCommandException::class)
    override suspend fun performSync(): Int {
        LogTimber.Forest.tag(TAG).v("performSync()")

        if (!mNetworkManager.networkConnected) {
            return 3
        }

        if (mailbox.hasOwnerSharedTrashFlag()) {
            LogTimber.Forest.tag(TAG).w("Done. Local folder (Trash)")
            return 0
        }

        if (mailbox.isLocalFolder(mAccount.protocolType)) {
            LogTimber.Forest.tag(TAG).w("Done. Local folder")
            return 0
        }

        val mailboxKind: Int = MailboxEntity.getKindMailbox(mailbox.type)

        // calendar (2) and contacts (3) need a finished migration first
        when (mailboxKind) {
            // Other mailbox kinds skip this gate and go straight to the sync loops.
            MailboxEntity.KIND_CALENDAR -> if (mAccount != null && !mAccount.isCalendarMigrated) {
                return 14
            }
            MailboxEntity.KIND_CONTACTS -> if (mAccount != null && !mAccount.isContactMigrated) {
                return 14
            }
        }

        // Up-sync runs first; any non-zero up-sync code, such as 3 or 14, is returned without
        // attempting the down-sync.
        var ret: Int = performSyncLoop(true)

        if (ret == 0) {
            ret = performSyncLoop(false)
        }

        LogTimber.Forest.tag(TAG).v("performSync() result: %d", ret)

        // Any non-zero shareFlags marks a shared folder; with forceUpdate true the permission
        // refresh runs whatever ret is, and its failures never change ret.
        val isPublicFolder: Boolean = mailbox.shareFlags == 2
        val checkShared: Boolean = mailbox.shareFlags != 0
        if (checkShared) {
            doPermissionCheckIfNeed(mailbox.syncResult, ret, isPublicFolder, true)
        }

        return ret
    }

    /**
     * Repeats performOneSync while the last result is 1 or 13, tuning the window size between
     * passes, and returns the first other code.
     */
    @Throws(HighPriorityCommandException::class)
    suspend fun performSyncLoop(isUpSync: Boolean): Int {
        LogTimber.Forest.tag(TAG).v("performSyncLoop(%s)", if (isUpSync) "Up" else "Down")
        // Starting at 1 makes the first iteration skip straight to a sync pass, with localResult
        // still null so no bookkeeping runs.
        var result = 1
        // Passed to the job config; the first pass uses 0, and later passes use 1, 15, or a value
        // grown by 5 up to 15.
        var windowSizeVariable = 0
        // Key before the pass, compared with the adapter's key after it to detect whether the
        // server advanced.
        var key = mSyncAdapter.getSyncKey()
        var emptyLoopCount = 0
        val kind: Int = MailboxEntity.getKindMailbox(mailbox.type)

        mPrioritySyncManager.beginSync()
        try {
            var localResult: Int? = null
            do {
                if (localResult != null) {
                    // a not-syncable answer on a pass that expected more data is reported as 2
                    result = if ((localResult == 15) && (result == 1)) {
                        2
                    } else {
                        localResult
                    }
                    val totalChangeCount: Int = totalChangeCount
                    val newKey: String? = mSyncAdapter.getSyncKey()

                    // Down-sync with more data: an unchanged key jumps the window to 15. A changed
                    // key with zero changes grows it while the server still reports more, e.g. 0
                    // -> 5 -> 10 -> 15 (capped). Every other case resets it to 1.
                    if (!isUpSync && result == 1) {
                        if (!isSyncKeyChanged(key, newKey)) {
                            windowSizeVariable = 15
                            LogTimber.Forest.tag(TAG).w("Server has more data but we have the same key: %s window size variable(increase): %d", EWSDebugUtils.toShortString(key), windowSizeVariable)
                        } else if (isSyncKeyChanged(key, newKey) && totalChangeCount == 0) {
                            val serverMoreAvailable: Boolean = mSyncAdapter.getServerMoreAvailableState(result)
                            if (serverMoreAvailable) {
                                windowSizeVariable += 5
                                windowSizeVariable = Math.min(15, windowSizeVariable)
                                LogTimber.Forest.tag(TAG).w("The server is not changed, key: %s window size variable(increase): %d, loopCount %d", EWSDebugUtils.toShortString(key), windowSizeVariable, emptyLoopCount)
                                emptyLoopCount++
                            } else {
                                windowSizeVariable = 1
                                emptyLoopCount = 0
                            }
                        } else {
                            windowSizeVariable = 1
                            emptyLoopCount = 0
                        }

                        // Checked only on down-sync passes that expect more data, so a pending
                        // urgent command aborts the loop; the finally below still ends the
                        // priority sync.
                        if (mEasCommandRepository.isUrgencyStop()) {
                            throw HighPriorityCommandException("Syncing : " + mailbox.displayName)
                        }
                    } else {
                        windowSizeVariable = 1
                        emptyLoopCount = 0
                    }

                    // Only mailboxes of the listed kinds get sync status 64 when the pass changed
                    // something; other kinds are left untouched.
                    if (totalChangeCount > 0) {
                        when (kind) {
                            MailboxEntity.KIND_EMAIL, MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES -> mMailboxRepository.updateSyncStatus(mailbox, 64)
                        }
                    }
                    // The next pass compares against this pass's key, not the key from before the
                    // loop.
                    key = newKey
                }

                // 1: more data available, 13: limited sync requested
                if (result == 1 || result == 13) {
                    var limitedSync: Boolean = result == 13

                    // Server time zones are fetched once per process for calendar syncs; a failed
                    // fetch is only printed, and initServerTimeZone still gets whatever the job
                    // collected.
                    if (kind == MailboxEntity.KIND_CALENDAR) {
                        if (EWSTimeZoneUtils.isServerTimeZoneEmpty()) {
                            val getServerTimeZones: EWSJobGetServerTimeZones = EWSJobGetServerTimeZones(mContext, this, mDomainFactory)
                            try {
                                getServerTimeZones.run(mAccount, getAuth(true))
                            } catch (e: JobCommonException) {
                                e.printStackTrace()
                            }
                            EWSTimeZoneUtils.initServerTimeZone(getServerTimeZones.timezones)
                        }
                    }
                    localResult = performOneSync(isUpSync, limitedSync, windowSizeVariable)
                } else {
                    // Runs on every exit path that returns a code, before the finally ends the
                    // priority sync.
                    if (mPrioritySyncManager.isNeedToSync()) {
                        mPrioritySyncManager.progressSync()
                    }

                    return result
                }
            } while (true)

        } finally {
            mPrioritySyncManager.endSync()
        }
    }

    /**
     * Null-aware key comparison: null to null is unchanged, null to "a" and "a" to null are
     * changed, "a" to "a" is unchanged.
     */
    private fun isSyncKeyChanged(oldKey: String?, newKey: String?): Boolean {
        return if (oldKey == null) {
            newKey != null
        } else {
            oldKey != newKey
        }
    }

    /**
     * Codes: 5 when the folder or its serverId is missing or an exception escapes setup, 15 when
     * not syncable, 0 for skipped calendar cases or an urgent stop, 3 or 14 on job failure,
     * otherwise 1 if more data remains and 0 if not.
     */
    suspend fun performOneSync(isUpSync: Boolean, limitedSync: Boolean, windowSizeVariable: Int): Int {
        LogTimber.Forest.tag(TAG).v("performOneSync()")
        // Advances the shared round-robin schedule before any early return below.
        mRoundRobinSchedule.nextSchedule(mailbox, isUpSync)
        val syncState: String? = mSyncAdapter.getSyncKey()

        if (!mMailboxRepository.hasExistFolder(mailbox)) {
            return 5
        }

        val className: String? = mSyncAdapter.getCollectionName()

        if (mailbox.serverId == null) {
            LogTimber.Forest.tag(TAG).w("sync error ServerId is null, className : %s,  syncKey: %s", className, EWSDebugUtils.toShortString(syncState))
            return 5
        }

        if (!mSyncAdapter.isSyncable()) {
            return 15
        }

        var limitedAccessLevel = false
        if (MailboxEntity.getKindMailbox(mailbox.type) == MailboxEntity.KIND_CALENDAR) {
            val accessLevel: Int = mCalendarRepository.getCalendarAccessLevel(mailbox)
            // An access level from 1 to 150 counts as limited; 0 is not limited.
            if (accessLevel > 0 && accessLevel <= 150) {
                limitedAccessLevel = true
            }

            // Limited calendars are never up-synced; their down-sync runs in Availability mode
            // instead.
            if (isUpSync && limitedAccessLevel) {
                return 0
            }

            val ewsInfo: EWSMailboxInfo? = mailbox.ewsInfo

            // A non-limited calendar whose EWS info points at a FreeBusy association is not synced
            // at all.
            if (!limitedAccessLevel && ewsInfo != null &&
                    ewsInfo.associateType === EWSSharedFolderInfo.FolderId.AssociateType.FreeBusy) {
                return 0
            }
        }

        // Runs outside the try, so an exception here propagates to the caller instead of becoming
        // code 5.
        refreshOAuthIfNeed()
        // Only the window size and limitedSync vary per call; the other two arguments are fixed.
        val config = EWSJobSyncProxy.Config(10, windowSizeVariable, 1, limitedSync)
        var moreAvailable = false
        try {
            var statusCode = EwsRequest.STATUS_GENERAL_FAILURE
            val authProp = getAuth(true)
            val syncMode = if (isUpSync)
                EWSSync.SyncMode.UpSync
            else
                if (limitedAccessLevel)
                    EWSSync.SyncMode.Availability
                else
                    EWSSync.SyncMode.DownSync

            // Adapters that do not implement IEWSSyncState never receive the mode.
            if (mSyncAdapter is IEWSSyncState) {
                (mSyncAdapter as IEWSSyncState).setSyncMode(syncMode)
            }

            // A stored permission with read access level 0 triggers a folder check before
            // down-syncing; a null permission skips it.
            if (syncMode === EWSSync.SyncMode.DownSync) {
                val permission = mailbox.permission
                if (permission != null && permission.readAccessLevel == 0) {
                    checkFolderPermission(authProp)
                }
            }
            val job = EWSJobSyncFolderItems(mContext, this, mDomainFactory, mPrioritySyncManager, mSyncAdapter, mailbox, config)

            try {
                statusCode = job.run(mAccount, authProp)
                moreAvailable = job.isMoreAvailable()
                // Stored so performSyncLoop can read it back through getServerMoreAvailableState
                // on the next iteration.
                mSyncAdapter.setServerMoreAvailableState(moreAvailable)

                if (isUrgencyStop) {
                    LogTimber.Forest.tag(TAG, mAccount.getId()).w("Sync has failed. ServerId[%s] (UrgencyStop)", mailbox.serverId)
                    return 0
                }

                // This status triggers a permission re-check, then still falls through to the
                // failure handling below, because it is non-zero.
                if (statusCode == 65561) {
                    checkFolderPermission(authProp)
                }

                if (statusCode != 0) {
                    val errorDetails: String? = job.getErrorDetails()
                    mSyncAdapter.setErrorDetails(errorDetails)
                    LogTimber.Forest.tag(TAG, mAccount.getId()).w("Sync has failed. ServerId[%s] , statusCode: %d, %s", EWSDebugUtils.toShortString(mailbox.serverId), statusCode, errorDetails)

                    // 401 registers an authentication error and returns 3, STATUS_NETWORK returns
                    // 14, and every other non-zero status returns 3.
                    var retCode = 3

                    if (statusCode == 401) {
                        syncResult.register(SyncErrorAuthentication(mDomainFactory.notificationManager, mAccount.id, mAccount.emailAddress))
                    }
                    if (statusCode == EwsRequest.STATUS_NETWORK) {
                        retCode = 14
                    }
                    return retCode

                } else if (!moreAvailable && isUpSync) {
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

                var preventClearLoopingCount = false

                // A looping job extends the count. With more data pending, the loop stops after 50
                // looping passes, or already on the 4th when the config window equals
                // MAX_WINDOW_SIZE.
                if (job.isLooping()) {
                    mLoopingCount++
                    LogTimber.Forest.tag(TAG).v("** Looping: " + mLoopingCount)

                    if (moreAvailable) {
                        if (mLoopingCount > MAX_LOOPING_COUNT) {
                            LogTimber.Forest.tag(TAG).i("** Looping force stopped")
                            moreAvailable = false
                        }
                    }

                    if (moreAvailable) {
                        if (mLoopingCount > 3) {
                            if (config.windowSize == JobSyncProxy.MAX_WINDOW_SIZE) {
                                LogTimber.Forest.tag(TAG).i("** Looping force stopped (loppingCount > 3)")
                                moreAvailable = false
                            }
                        }
                    }
                } else {
                    mLoopingCount = 0
                }

                LogTimber.Forest.tag(TAG, mAccount.getId()).i(
                        "Sync has finished. ServerId[%s], moreAvailable: %b, statusCode: %d, items: %d [%d,%d,%d], syncKey: %s, Looping: %d, upItems: %s",
                        EWSDebugUtils.toShortString(mailbox.serverId), moreAvailable, statusCode,
                        mSyncAdapter.getTotalChangeCount(), mSyncAdapter.getAddCount(),
                        mSyncAdapter.getUpdateCount(), mSyncAdapter.getDeleteCount(),
                        EWSDebugUtils.toShortString(mSyncAdapter.getSyncKey()), mLoopingCount,
                        mSyncAdapter.getUpLogs())
            } catch (ex: Exception) {
                // A job exception cleans up the adapter and reports 3, the same as a failed
                // status.
                ex.printStackTrace()
                LogTimber.Forest.tag(TAG, mAccount.getId()).w("Sync has failed. ServerId[%s] , statusCode: %d", EWSDebugUtils.toShortString(mailbox.serverId), statusCode)
                mSyncAdapter.cleanup(true, false, false)
                return 3
            } finally {
                // Runs after every job, including the early returns above.
                mPrioritySyncManager.endSync()
            }

        } catch (e: Exception) {
            // Reached when setup inside the outer try throws, e.g. getAuth failing on a missing
            // host auth record.
            e.printStackTrace()
            return 5
        }

        // 1 keeps performSyncLoop iterating; 0 ends it.
        return if (moreAvailable) {
            1
        } else {
            0
        }
    }

    /**
     * Failures are logged and swallowed, so a failed permission check never aborts the sync pass.
     */
    private fun checkFolderPermission(auth: Properties) {
        try {
            val checker = EWSJobFolderChecker(mContext, this, mDomainFactory, mAccount, mailbox)
            checker.run(mAccount, auth)
        } catch (ignore: Exception) {
            LogTimber.Forest.wtf(ignore)
        }
    }

    /**
     * The argument is not read. Null account or host values become empty strings, while a missing
     * host auth record throws at the !! dereference.
     */
    override fun getAuth(ignorableArgument: Boolean): Properties {
        val hostAuth = mHostAuthRepository.getHostAuthWithId(ownerAccount.hostAuthKeyRecv)

        val auth = Properties()
        auth.setProperty("NxEWSUrl", ownerAccount.ewsUrl ?: "")
        auth.setProperty("NxTrustAll", if (ownerAccount.ewsUseTrustAll) "true" else "false")
        auth.setProperty("NxEWSServerBuildNumber", ownerAccount.exchangeBuildNumber ?: "")
        auth.setProperty("NxEWSAccountId", ownerAccount.id.toString())
        // A null mailbox is encoded as id -1.
        val mailboxId = if (mailbox == null) -1L else mailbox.id
        auth.setProperty("NxEWSMailboxId", mailboxId.toString())
        auth.setProperty("NxEWSLoginId", hostAuth!!.loginId)
        auth.setProperty("NxEWSHostAuthId", hostAuth.id.toString())
        auth.setProperty("NxEWSPassword", hostAuth.password?.toInsecureString() ?: "")
        auth.setProperty("NxEWSAuthScheme", if (TextUtils.isEmpty(hostAuth.type)) "" else hostAuth.type)
        auth.setProperty("NxEWSAuthExtra1", if (TextUtils.isEmpty(hostAuth.extra1)) "" else hostAuth.extra1!!.toInsecureString())
        auth.setProperty("NxEWSAuthExtra2", if (TextUtils.isEmpty(hostAuth.extra2)) "" else hostAuth.extra2!!.toInsecureString())
        auth.setProperty("NxEWSClientCertAlias", if (TextUtils.isEmpty(hostAuth.clientCertAlias)) "" else hostAuth.clientCertAlias)

        // An empty per-host user agent falls back to the manager's default.
        if (TextUtils.isEmpty(hostAuth.userAgent)) {
            auth.setProperty("NxUserAgent", userAgentManager.defaultUserAgent)
        } else {
            auth.setProperty("NxUserAgent", hostAuth.userAgent)
        }

        val proxyInfo = ProxyInfo.createProxy(hostAuth.proxyInfo)
        // Proxy host and port are added only when a proxy is configured; otherwise the keys stay
        // absent.
        if (proxyInfo !== ProxyInfo.NONE) {
            auth.setProperty("NxEWSProxyHostPort", proxyInfo.port.toString())
            auth.setProperty("NxEWSProxyHostUrl", proxyInfo.host)
        }
        return auth
    }

    /**
     * These counters read through to the adapter, so they reflect its state after the most recent
     * pass.
     */
    override val totalChangeCount: Int get() {
        return mSyncAdapter.getTotalChangeCount()
    }

    override val addCount: Int get() {
        return mSyncAdapter.getAddCount()
    }

    override val updateCount: Int get() {
        return mSyncAdapter.getUpdateCount()
    }

    override val deleteCount: Int get() {
        return mSyncAdapter.getDeleteCount()
    }

    override val rubusCount: Int get() {
        return mSyncAdapter.getRubusCount()
    }

    override val attachmentCount: Int get() {
        return mSyncAdapter.getAttachmentCount()
    }

    override val isNewMailNotify: Boolean get() {
        return mSyncAdapter.isNewMailNotify()
    }

    override val errorDetails: String? get() {
        return mSyncAdapter.getErrorDetails()
    }

    override fun setSyncAdapter(adapter: BaseJobSyncAdapter) {
        this.mSyncAdapter = adapter
    }

    override fun getSyncAdapter(): BaseJobSyncAdapter {
        return mSyncAdapter
    }

    /**
     * Fetches EWS permissions for one folder and narrows them through checkLimitedPermission. A
     * calendar writes the derived access level through EWSSCFolderHierarchyUtil; any other kind
     * stores the permission only when it differs from the mailbox's current one. Exceptions
     * propagate to the caller.
     */
    @Throws(Exception::class)
    private fun updateFolderPermission(mailbox: MailboxEntity,
                                       folderUniqueId: String,
                                       ewsClassType: EWSClassType,
                                       mailboxKind: Int,
                                       isPublicFolder: Boolean) {
        var permission: NxFolderPermission? = null
        var accessLevel = 0
        try {
            val folderId = EWSSharedFolderInfo.FolderId(folderUniqueId, EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder)
            // The request always holds exactly one folder, tagged with the public-folder flag.
            var folders: List<PermissionFolderInfo> = Lists.newArrayList(
                    PermissionFolderInfo(folderId, isPublicFolder))

            val ops = EWSPermissions(mContext, mAccount, ewsClassType, mCommandAlarm, mDomainFactory)
            val permissions = ops.get(folders)

            if (permissions != null) {
                permission = permissions[folderId]
            }

            permission = mDomainFactory.ewsRepository.checkLimitedPermission(MailboxEntity.getKindMailbox(mailbox.type), permission, isPublicFolder)

            if (mailboxKind == MailboxEntity.KIND_CALENDAR) {
                // A null narrowed permission maps to level 0; otherwise the level comes from the
                // raw fetched entry, not the narrowed one.
                accessLevel = if (permission == null) 0 else CalendarAccessLevel.convertToCalendarAccessLevel(permissions!![folderId])

                if (accessLevel == 0) {
                    LogTimber.Forest.tag(TAG).i("folder access level %d[%d, %s]", accessLevel, mailbox.id, EWSDebugUtils.toShortString(folderUniqueId))
                }

                val syncFolderUtil = EWSSCFolderHierarchyUtil(mContext, mAccount, mDomainFactory)
                syncFolderUtil.updatePermission(accessLevel, folderUniqueId)
            }

            if (mailboxKind != MailboxEntity.KIND_CALENDAR) {
                val oldPermission = mailbox.permission
                if (oldPermission != permission) {
                    mDomainFactory.mailboxRepository.updatePermission(mailbox, permission)
                }
            }
        } catch (e: Exception) {
            throw e
        }

    }

    /**
     * Refreshes permissions when forced, when the current code is non-zero, or when it is 0 but
     * the previous result recorded an error. Only folders without EWS info or with an
     * AssociateFolder association qualify; all errors are printed and swallowed.
     */
    private fun doPermissionCheckIfNeed(previousSyncResult: String?,
                                        currentSyncErrorCode: Int,
                                        isPublicFolder: Boolean,
                                        forceUpdate: Boolean) {
        LogTimber.Forest.tag(TAG).v("doPermissionCheckIfNeed([%s], %d, %b, %b)", previousSyncResult,
                currentSyncErrorCode, isPublicFolder, forceUpdate)

        if (forceUpdate
                || currentSyncErrorCode != 0
                || currentSyncErrorCode == 0
                    && SyncFrom.isError(previousSyncResult)) {
            try {
                val info = mailbox.ewsInfo
                if (info != null && info.associateType !== EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder) {
                    return
                }

                val folderId = mailbox.serverId
                // A kind with no class type makes the !! below throw, which the catch swallows.
                val classType = EWSClassType.ofMailboxKind(MailboxEntity.getKindMailbox(mailbox.type))

                // A folder without a server id cannot be queried, so the check ends here.
                if (TextUtils.isEmpty(folderId)) {
                    return
                }

                updateFolderPermission(mailbox, folderId, classType!!, MailboxEntity.getKindMailbox(mailbox.type), isPublicFolder)
            } catch (ignorable: Exception) {
                ignorable.printStackTrace()
            }

        }
    }

    companion object {

        private const val TAG = "EWSMailboxSyncHandler"
        /**
         * Upper bound on consecutive looping passes before more-available is forced off.
         */
        private const val MAX_LOOPING_COUNT = 50

        /**
         * Returns null when the account or mailbox is null, or when no EWS adapter can be created.
         * The adapter is built from the handler itself, so the handler exists first and is
         * completed by setSyncAdapter before it is returned.
         */
        @JvmStatic
        fun getSyncHandler(context: Context,
                           account: AccountEntity?,
                           mailbox: MailboxEntity?,
                           syncAdapterFactory: SyncAdapterFactory,
                           syncResult: SyncResult,
                           alarm: CommandAlarm,
                           factory: DomainFactory): EWSMailboxSyncHandler? {
            if (account == null || mailbox == null) {
                if (mailbox != null) {
                    LogTimber.Forest.tag(TAG).e("Invalid mailbox type %d", mailbox.type)
                }
                return null
            }

            val syncHandler = EWSMailboxSyncHandler(context, account, mailbox, syncResult, alarm, factory)

            val syncAdapter = syncAdapterFactory.createEWSAdapter(syncHandler)
            if (syncAdapter == null) {
                LogTimber.Forest.tag(TAG).w("failed to create sync adapter instance for type [%d, %d]", mailbox.type, mailbox.flags)
                return null
            }

            syncHandler.setSyncAdapter(syncAdapter)
            return syncHandler
        }
    }
}

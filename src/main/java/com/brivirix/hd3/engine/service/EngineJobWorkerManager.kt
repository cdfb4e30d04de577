package com.brivirix.hd3.engine.service

import android.accounts.Account
import android.os.Bundle
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.manager.JobWorkerManager
import com.brivirix.hd3.domain.model.RequestUpdateAccountDevice
import com.brivirix.hd3.domain.model.SyncKey
import com.brivirix.hd3.domain.repository.EasCommandRepository
import com.brivirix.hd3.engine.HighPriorityCommandException
import com.brivirix.hd3.engine.NxMailboxSyncHandler
import com.brivirix.hd3.engine.eas.handler.FolderSyncHandler
import com.brivirix.hd3.engine.syncerror.SyncResult
import kotlinx.coroutines.runBlocking
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * The sync job of the sync service. On a background thread it runs the folder sync when the extras
 * ask for it or the account has never synced, then each queued mailbox through NxMailboxSyncHandler,
 * and raises the SyncResult's notifications.
 */
class EngineJobWorkerManager(private val factory: DomainFactory) : JobWorkerManager {

    private val executor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()) {
        Thread(it, "sync-job").apply { isDaemon = true }
    }
    private val adapterFactory = EngineSyncAdapterFactory(factory)
    private val syncJobCreator = JobWorkerManager.SyncJobCreator { account, _, extras ->
        executor.execute { syncPending(account, extras) }
    }

    override fun getSyncJobCreator(): JobWorkerManager.SyncJobCreator = syncJobCreator

    override fun requestUpdateAccountDevice(account: AccountEntity, request: RequestUpdateAccountDevice) {
        // Device registration is an outside service that this engine does not hold.
        LogTimber.tag(TAG, account.id).i("device update requested: %s", request)
    }

    /** Waits until no sync job is queued or running, follow-up jobs included. */
    fun awaitIdle() {
        do {
            executor.submit {}.get()
        } while (executor.queue.isNotEmpty())
    }

    private fun syncPending(amAccount: Account, extras: Bundle) {
        val account = factory.accountRepository.getAccount(amAccount.name) ?: return
        val context = factory.context
        val alarm = CommandAlarmWatchdog(context, factory.easCommandRepository)
        val syncResult = SyncResult()
        try {
            if (extras.containsKey("extra_folder_sync") || SyncKey.isInitialSyncKey(account.syncKey)) {
                val status = FolderSyncHandler(context, account, alarm, factory).doFolderSync()
                LogTimber.tag(TAG, account.id).i("folder sync: %d", status)
            }
            val commands = factory.easCommandRepository
            var pending = commands.takePending(account.id)
            while (pending.isNotEmpty()) {
                for ((index, command) in pending.withIndex()) {
                    if (command.type != EasCommandRepository.TYPE_SYNC_ITEMS) continue
                    val mailbox = factory.mailboxRepository.getMailbox(command.mailboxId) ?: continue
                    val handler = NxMailboxSyncHandler.getSyncHandler(
                        context, account, mailbox, false, command.loadMore, command.extraType,
                        adapterFactory, syncResult, alarm, factory
                    ) ?: continue
                    val status = try {
                        runBlocking { handler.performSync() }
                    } catch (e: HighPriorityCommandException) {
                        // an urgent command waits: this mailbox and the rest go back behind it
                        LogTimber.tag(TAG, account.id).i("sync of %s stopped for a command", mailbox.serverId)
                        pending.drop(index).filter { it.type == EasCommandRepository.TYPE_SYNC_ITEMS }.forEach {
                            commands.enqueue(it.mailboxId, it.accountId, it.mailboxType, it.syncFrom, it.extraType, it.loadMore.toString())
                        }
                        break
                    }
                    LogTimber.tag(TAG, account.id).i("mailbox %s (kind %d) synced: %s", mailbox.serverId, MailboxEntity.getKindMailbox(mailbox.type), status)
                }
                pending = commands.takePending(account.id)
            }
        } catch (e: Exception) {
            LogTimber.tag(TAG, account.id).e(e, "sync job failed")
        } finally {
            syncResult.raiseNotifications()
        }
    }

    companion object {
        private const val TAG = "SyncJob"
    }
}

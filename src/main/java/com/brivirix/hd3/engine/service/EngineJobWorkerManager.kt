package com.brivirix.hd3.engine.service

import android.accounts.Account
import android.os.Bundle
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.activesync.exception.EasCommonException
import com.brivirix.hd3.api.activesync.job.JobSendMail
import com.brivirix.hd3.api.ews.job.EWSJobSendItem
import com.brivirix.hd3.api.gsuite.job.GmailJobSendMessage
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.domain.manager.JobWorkerManager
import com.brivirix.hd3.domain.model.RequestUpdateAccountDevice
import com.brivirix.hd3.domain.model.SyncKey
import com.brivirix.hd3.domain.repository.EasCommandRepository
import com.brivirix.hd3.engine.HighPriorityCommandException
import com.brivirix.hd3.engine.InterruptSyncCancellationException
import com.brivirix.hd3.engine.NxMailboxSyncHandler
import com.brivirix.hd3.engine.RoundRobinScheduleMonitor
import com.brivirix.hd3.engine.eas.handler.EasMeetingResponseHandler
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler
import com.brivirix.hd3.engine.eas.handler.FolderSyncHandler
import com.brivirix.hd3.engine.syncerror.SyncErrorAuthentication
import com.brivirix.hd3.engine.syncerror.SyncResult
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * The sync job of the sync service. On a background thread it runs the folder sync when the extras
 * ask for it or the account has never synced, then each queued mailbox through NxMailboxSyncHandler
 * (an outbox first hands its messages to their protocol's sender), and raises the SyncResult's notifications.
 * While it runs, a manual request for other mailbox kinds interrupts the running mailbox sync, whose
 * mailbox goes back into the queue behind the mailboxes of those kinds.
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
            // on the one worker thread, so that no job runs while the queue is looked at
            val idle = executor.submit<Boolean> { executor.queue.isEmpty() }.get()
        } while (!idle)
    }

    @OptIn(ObsoleteCoroutinesApi::class)
    private fun syncPending(amAccount: Account, extras: Bundle) {
        val account = factory.accountRepository.getAccount(amAccount.name) ?: return
        val context = factory.context
        val alarm = CommandAlarmWatchdog(context, factory.easCommandRepository)
        val syncResult = SyncResult()
        // the running mailbox sync and its mailbox kind
        val running = AtomicReference<Pair<Deferred<*>, Int>?>()
        val monitor = RoundRobinScheduleMonitor(account, factory.syncStateRepository) { kinds ->
            running.get()?.takeIf { it.second !in kinds }?.first?.cancel(InterruptSyncCancellationException(kinds))
        }
        try {
            runBlocking { monitor.monitor() }
            if (extras.containsKey("extra_folder_sync") || SyncKey.isInitialSyncKey(account.syncKey)) {
                val status = FolderSyncHandler(context, account, alarm, factory).doFolderSync()
                LogTimber.tag(TAG, account.id).i("folder sync: %d", status)
            }
            val commands = factory.easCommandRepository
            var pending = commands.takePending(account.id)
            var firstKinds = emptyList<Int>()
            while (pending.isNotEmpty()) {
                // meeting responses go first (an interrupted sync gives back only mailboxes), then after an
                // interrupt the mailboxes of the requested kinds
                pending = pending.sortedBy {
                    when {
                        it.type == EasCommandRepository.TYPE_MEETING_RESPONSE -> 0
                        MailboxEntity.getKindMailbox(it.mailboxType) in firstKinds -> 1
                        else -> 2
                    }
                }
                for ((index, command) in pending.withIndex()) {
                    if (command.type == EasCommandRepository.TYPE_MEETING_RESPONSE && account.protocolType == AccountEntity.PROTOCOL_EAS) {
                        val calendar = factory.mailboxRepository.getMailbox(command.mailboxId) ?: continue
                        EasMeetingResponseHandler(context, account, calendar, alarm, factory).respond(command)
                    }
                    if (command.type != EasCommandRepository.TYPE_SYNC_ITEMS) continue
                    val mailbox = factory.mailboxRepository.getMailbox(command.mailboxId) ?: continue
                    if (mailbox.type == MailboxEntity.TYPE_OUTBOX) {
                        sendOutbox(account, mailbox, alarm, syncResult)
                        if (mailbox.isLocalFolder(account.protocolType)) continue
                    }
                    val handler = NxMailboxSyncHandler.getSyncHandler(
                        context, account, mailbox, false, command.loadMore, command.extraType,
                        adapterFactory, syncResult, alarm, factory
                    ) ?: continue
                    val status = try {
                        runBlocking {
                            val sync = async { handler.performSync() }
                            running.set(sync to MailboxEntity.getKindMailbox(mailbox.type))
                            try {
                                sync.await()
                            } finally {
                                running.set(null)
                            }
                        }.also {
                            // a handler stopped by an urgent command returns 0 without storing its last window
                            if (it == 0 && alarm.isUrgencyStop) throw HighPriorityCommandException("stopped: " + mailbox.serverId)
                        }
                    } catch (e: Exception) {
                        if (e !is HighPriorityCommandException && e !is InterruptSyncCancellationException) throw e
                        // an urgent command or a request for other kinds waits: this mailbox and the rest go back behind it
                        LogTimber.tag(TAG, account.id).i("sync of %s stopped for %s", mailbox.serverId, e)
                        firstKinds = (e as? InterruptSyncCancellationException)?.requestSyncMailboxKinds ?: emptyList()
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
            monitor.close()
            syncResult.raiseNotifications()
        }
    }

    /**
     * Hands each message queued in the outbox, as MIME from the domain's Rfc822Output, to the sender of the
     * account's protocol. A sent message leaves the outbox (the server keeps it in Sent Items); a failed one
     * stays, its status recorded as the message's error, and a refused login raises the account's auth error.
     */
    private fun sendOutbox(account: AccountEntity, outbox: MailboxEntity, alarm: CommandAlarm, syncResult: SyncResult) {
        val context = factory.context
        val messages = factory.messageRepository
        // tells the watchdog about each request, as the handlers do for their jobs
        val notifier = EasSyncHandler(context, account, outbox, alarm, factory)
        for (message in messages.getMessages(outbox.id).filter { it.serverId.isNullOrEmpty() }) {
            // EAS SmartReply/SmartForward add the original message themselves
            val smart = account.protocolType == AccountEntity.PROTOCOL_EAS && JobSendMail.smartSource(factory, message) != null
            val mime = ByteArrayOutputStream()
            try {
                BufferedOutputStream(mime).use {
                    factory.createRfc822Output(true, account.protocolVersion?.toDoubleOrNull() ?: 0.0, null, true)
                        .intWriteTo(account, message.id, it, smart, true, null, true, null)
                }
                when (account.protocolType) {
                    AccountEntity.PROTOCOL_EAS -> JobSendMail(context, notifier, factory).send(account, message, mime.toByteArray())
                    AccountEntity.PROTOCOL_EWS -> EWSJobSendItem(context, notifier, factory).send(account, message, mime.toByteArray())
                    AccountEntity.PROTOCOL_GMAIL -> GmailJobSendMessage(context, notifier, factory).send(account, message, mime.toByteArray())
                    else -> {
                        LogTimber.tag(TAG, account.id).w("no sender for protocol %d", account.protocolType)
                        return
                    }
                }
                messages.delete(message.id)
            } catch (e: Exception) {
                val status = EasCommonException.handleException(context, TAG, e)
                messages.updateFetchError(message, status)
                if (status == EasCommonException.STATUS_UNAUTHORIZED) {
                    syncResult.register(SyncErrorAuthentication(factory.notificationManager, account.id, account.emailAddress))
                }
            }
        }
    }

    companion object {
        private const val TAG = "SyncJob"
    }
}

/*
 * Watches a per-account flow of sync-folder requests and turns each emitted value into a list of
 * mailbox kinds for the interruptSync callback. Collection runs in its own scope on a dedicated
 * single thread, so callbacks run one after another. monitor() must be called before close() has
 * anything to stop.
 */
package com.brivirix.hd3.engine

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.repository.SyncStateRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class RoundRobinScheduleMonitor(
    val account: AccountEntity,
    val syncStateRepository: SyncStateRepository,
    val interruptSync: suspend (List<Int>) -> Unit
) {

    /**
     * The flow is obtained at construction but is collected only once monitor() launches its job.
     */
    private val monitorSyncFolder = syncStateRepository.monitorIntentSyncFolder(account)

    @ObsoleteCoroutinesApi
    private val monitorThread by lazy {
        newSingleThreadContext("monitorThread-${account.emailAddress}")
    }

    @ObsoleteCoroutinesApi
    private val monitorScope by lazy {
        CoroutineScope(Job() + monitorThread)
    }

    private var monitorJob: Job? = null

    @ObsoleteCoroutinesApi
    fun close() {
        // If monitor() was never called, monitorJob is null and nothing runs, so the lazy thread
        // is never created just to be closed.
        monitorJob?.let { job ->
            job.cancel()
            try {
                monitorThread.close()
            } catch (e: Throwable) {
                LogTimber.wtf(e)
            }
        }
    }

    @ObsoleteCoroutinesApi
    suspend fun monitor() {
        // launch returns at once, so monitor() does not wait for collection. The job keeps running
        // until close() cancels it.
        monitorJob = monitorScope.launch {
            monitorSyncFolder.collect {
                // -1 requests a fixed set of mailbox kinds at once
                val requestSyncMailboxKinds = if (it == -1) {
                    listOf(MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES, MailboxEntity.KIND_EMAIL)
                } else {
                    // Any value other than -1 passes through alone, e.g. an emitted 3 becomes
                    // listOf(3).
                    listOf(it)
                }
                interruptSync(requestSyncMailboxKinds)
            }
        }
    }
}

package com.brivirix.hd3.engine

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
@OptIn(ObsoleteCoroutinesApi::class)
class RoundRobinScheduleMonitorTest {
    @Test
    fun requestedKindAndMinusOneReachTheInterruptCallback() = runBlocking {
        val factory = DomainFactory(RuntimeEnvironment.getApplication())
        val (account, other) = listOf("a@example.com", "b@example.com").map { address ->
            AccountEntity().also { it.emailAddress = address; factory.accountRepository.save(it) }
        }
        val repo = factory.syncStateRepository
        val interrupts = LinkedBlockingQueue<List<Int>>()
        val monitor = RoundRobinScheduleMonitor(account, repo) { interrupts.put(it) }
        monitor.monitor()
        try {
            // requests made before the monitor listens are not replayed: wait until it subscribes
            @Suppress("UNCHECKED_CAST")
            val requests = repo.monitorIntentSyncFolder(account) as MutableSharedFlow<Int>
            withTimeout(10_000) { requests.subscriptionCount.first { it > 0 } }

            repo.notifySyncFolder(other, MailboxEntity.KIND_TASKS) // another account's request
            repo.notifySyncFolder(account, MailboxEntity.KIND_CONTACTS)
            assertEquals(listOf(MailboxEntity.KIND_CONTACTS), interrupts.poll(10, TimeUnit.SECONDS))
            repo.notifySyncFolder(account, -1)
            assertEquals(
                listOf(MailboxEntity.KIND_CALENDAR, MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS,
                    MailboxEntity.KIND_NOTES, MailboxEntity.KIND_EMAIL),
                interrupts.poll(10, TimeUnit.SECONDS)
            )
        } finally {
            monitor.close()
        }
    }
}

package com.brivirix.hd3.engine

import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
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

            repo.notifySyncFolder(other, 4) // another account's request
            repo.notifySyncFolder(account, 3)
            assertEquals(listOf(3), interrupts.poll(10, TimeUnit.SECONDS))
            repo.notifySyncFolder(account, -1)
            assertEquals(listOf(2, 3, 4, 5, 1), interrupts.poll(10, TimeUnit.SECONDS))
        } finally {
            monitor.close()
        }
    }
}

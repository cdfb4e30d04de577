/*
 * Gives way to other coroutines before each download sync of a mailbox and logs that mailbox;
 * upload syncs return at once.
 */
package com.brivirix.hd3.engine

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.entity.MailboxEntity
import kotlinx.coroutines.yield

object RoundRobinSchedule {

    suspend fun nextSchedule(mailbox: MailboxEntity, isUpSync: Boolean) {
        // up sync is not scheduled
        if (isUpSync) {
            return
        }

        // yield suspends so other coroutines on the same dispatcher can run, and throws
        // CancellationException if this coroutine was cancelled.
        yield()

        LogTimber.v("[rr-schedule] accountId[${mailbox.accountKey}], " +
                "CollectionId[${mailbox.serverId}], name[${mailbox.displayName}]")
    }
}

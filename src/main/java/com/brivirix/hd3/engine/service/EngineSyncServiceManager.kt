package com.brivirix.hd3.engine.service

import android.accounts.Account
import android.os.Bundle
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.manager.SyncServiceManager
import com.brivirix.hd3.domain.repository.EasCommandRepository

/** Feeds follow-up syncs (first sync after a folder sync, a mailbox to send from) to the sync job. */
class EngineSyncServiceManager(private val factory: DomainFactory) : SyncServiceManager {

    /** Queues the account's inbox and every calendar, contacts, tasks and notes folder. */
    override fun requestFirstSyncItems(account: AccountEntity, force: Boolean) {
        for (mailbox in factory.mailboxRepository.getMailboxes(account.id)) {
            val kind = MailboxEntity.getKindMailbox(mailbox.type)
            if (mailbox.type == MailboxEntity.TYPE_INBOX || kind > MailboxEntity.KIND_EMAIL) {
                enqueue(mailbox, SYNC_FROM_SYSTEM)
            }
        }
        syncPending(account, MailboxEntity.KIND_EMAIL)
    }

    override fun requestSyncForMailbox(emailAddress: String, protocolType: Int, mailboxId: Long) {
        val mailbox = factory.mailboxRepository.getMailbox(mailboxId) ?: return
        val account = factory.accountRepository.getAccount(emailAddress) ?: return
        enqueue(mailbox, EasCommandRepository.SYNC_FROM_USER)
        syncPending(account, MailboxEntity.getKindMailbox(mailbox.type))
    }

    private fun enqueue(mailbox: MailboxEntity, syncFrom: String) {
        factory.easCommandRepository.enqueue(mailbox.id, mailbox.accountKey, mailbox.type, syncFrom, 0, false.toString())
    }

    private fun syncPending(account: AccountEntity, kind: Int) {
        factory.jobWorkerManager.syncJobCreator.syncPending(
            Account(account.emailAddress, account.accountManagerType), kind, Bundle())
    }

    companion object {
        private const val SYNC_FROM_SYSTEM = "SYNC_FROM_SYSTEM"
    }
}

/*
 * Declares the state and operations a sync handler exposes: the account, mailbox, context and
 * protocol details it works on, plus calls to send mail, send a meeting response and reload
 * folders.
 */
package com.brivirix.hd3.engine

import android.content.Context
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity

interface SyncHandler {
    /**
     * Nullable, so callers must handle a handler that has no host address.
     */
    val hostAddress: String?
    val domainFactory: DomainFactory
    val context: Context
    val account: AccountEntity
    val mailbox: MailboxEntity
    val protocolType: ProtocolType
    val isUrgencyStop: Boolean
    val protocolVersion: Double

    fun sendMessage(account: AccountEntity, message: MessageEntity)

    fun sendV16CalendarMeetingResponse(account: AccountEntity)

    fun reloadFolderList(context: Context, account: AccountEntity): Int
}

/*
 * Chooses and builds the protocol-specific IMailboxSyncHandler for one account and mailbox, or
 * returns null when no handler applies. Checks run in a fixed order: an EWS shared folder or EWS
 * account first, then Gmail, then IMAP, and only after these the local calendar and contact
 * folders, with every remaining case going to EAS. Each branch passes a different subset of the
 * flags to its protocol's own getSyncHandler factory, and each branch logs the choice it made.
 */
package com.brivirix.hd3.engine

import android.content.Context
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import com.brivirix.hd3.engine.eas.handler.EasMailboxSyncHandler
import com.brivirix.hd3.engine.ews.handler.EWSMailboxSyncHandler
import com.brivirix.hd3.engine.gmail.GmailMailboxSyncHandler
import com.brivirix.hd3.engine.imap.ImapMailboxSyncHandler
import com.brivirix.hd3.engine.syncerror.SyncResult
import kotlin.jvm.JvmStatic

object NxMailboxSyncHandler {

    private const val TAG = "NxMailboxSyncHandler"

    @JvmStatic
    fun getSyncHandler(
        context: Context,
        account: AccountEntity?,
        mailbox: MailboxEntity?,
        isUpSyncOnly: Boolean,
        loadMore: Boolean,
        extraType: Int,
        adapterFactory: SyncAdapterFactory,
        syncResult: SyncResult,
        alarm: CommandAlarm,
        domainFactory: DomainFactory
    ): IMailboxSyncHandler? {
        // A null account or mailbox gives a null handler and a warning instead of an exception, so
        // callers must treat null as "nothing to sync".
        if (account == null || mailbox == null) {
            LogTimber.tag(TAG).w("failed to create sync handler ! invalid account or mailbox.")
            return null
        }

        // The shared-folder test sits before the protocol test, so an EWS shared folder is sent to
        // the EWS handler whatever its account's protocolType is. The EWS factory gets no
        // loadMore, extraType or isUpSyncOnly.
        return if (mailbox.isEWSSharedFolder || account.protocolType == AccountEntity.PROTOCOL_EWS) {
            // EWS and EWSShared
            LogTimber.tag(TAG).v("! EWS - MailboxSyncHandler")
            EWSMailboxSyncHandler.getSyncHandler(
                context,
                account,
                mailbox,
                adapterFactory,
                syncResult,
                alarm,
                domainFactory
            )
        } else if (account.protocolType == AccountEntity.PROTOCOL_GMAIL) {
            LogTimber.tag(TAG).v("! Gmail - MailboxSyncHandler")
            GmailMailboxSyncHandler.getSyncHandler(
                context,
                account,
                mailbox,
                loadMore,
                extraType,
                adapterFactory,
                isUpSyncOnly,
                syncResult,
                alarm,
                domainFactory
            )
        } else if (account.protocolType == AccountEntity.PROTOCOL_IMAP) {
            LogTimber.tag(TAG).v("! IMAP - MailboxSyncHandler")
            ImapMailboxSyncHandler.getSyncHandler(
                context,
                account,
                mailbox,
                loadMore,
                extraType,
                adapterFactory,
                isUpSyncOnly,
                syncResult,
                alarm,
                domainFactory
            )
        } else {
            // Reached for any protocolType other than EWS, Gmail or IMAP. Local calendar and
            // contact folders get no handler, and the caller sees the same null as for invalid
            // input.
            if (mailbox.isLocalCalendarFolder) {
                LogTimber.tag(TAG).v("! Local - Calendar MailboxSyncHandler")
                null
            } else if (mailbox.isLocalLDAPContactsFolder || mailbox.isLocalContactFolder) {
                LogTimber.tag(TAG).v("! Local - Contacts MailboxSyncHandler")
                null
            } else {
                LogTimber.tag(TAG).v("! EAS - MailboxSyncHandler")
                // Every other mailbox in this branch goes to EAS, which gets isUpSyncOnly but not
                // loadMore or extraType.
                EasMailboxSyncHandler.getSyncHandler(
                    context,
                    account,
                    mailbox,
                    isUpSyncOnly,
                    adapterFactory,
                    syncResult,
                    alarm,
                    domainFactory
                )
            }
        }
    }
}

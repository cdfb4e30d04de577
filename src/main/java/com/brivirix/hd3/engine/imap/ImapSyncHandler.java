/*
 * Abstract base for IMAP sync handlers that reports the IMAP protocol, rebuilds the folder list
 * through the eas FolderSyncHandler, and fixes the protocol version at 16.1.
 */
package com.brivirix.hd3.engine.imap;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.ProtocolType;
import com.brivirix.hd3.engine.eas.handler.FolderSyncHandler;

public abstract class ImapSyncHandler extends AbstractSyncHandlerBase {
    private static final String TAG = "GmailSyncHandler";

    public ImapSyncHandler(Context context, AccountEntity account, MailboxEntity mailbox,
                            CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, mailbox, commandAlarm, domainFactory);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.Imap;
    }

    @Override
    public int reloadFolderList(Context context, AccountEntity account) {
        // A new folder handler is built on each call and uses this handler's alarm and domain
        // factory.
        FolderSyncHandler handler = new FolderSyncHandler(context, account, mCommandAlarm, mDomainFactory);
        int result = handler.doFolderSync();
        LogTimber.tag(TAG, account.getId()).i("doFolderSync. status: " + result);
        // Any negative status becomes 11; for example -1 returns 11, while 0 or 5 pass through
        // unchanged.
        if (result < 0) {
            return 11;
        }
        return result;
    }

    @Override
    public boolean setProtocolVersion(String protocolVersionString) {
        // The argument is ignored, so the parent always receives "16.1", the same value
        // getProtocolVersion returns.
        return super.setProtocolVersion("16.1");
    }

    @Override
    public double getProtocolVersion() {
        return 16.1;
    }
}

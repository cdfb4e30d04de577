/*
 * Registers a sync handler for the EWS protocol on the shared handler base: it reports the EWS
 * type and pins the protocol version to 16.1. The job sync adapter and folder reload are no-ops
 * here, so callers get null and 0 from them.
 */
package com.brivirix.hd3.engine.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.ProtocolType;

public class EWSSyncHandler extends AbstractSyncHandlerBase {

    public EWSSyncHandler(Context context, AccountEntity account, MailboxEntity mailbox,
                          CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, mailbox, commandAlarm, domainFactory);
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.EWS;
    }

    /**
     * Ignores the adapter it is given, so a later getSyncAdapter still returns null.
     */
    @Override
    public void setSyncAdapter(BaseJobSyncAdapter adapter) {
    }

    @Override
    public BaseJobSyncAdapter getSyncAdapter() {
        return null;
    }

    @Override
    public int reloadFolderList(Context context, AccountEntity account) {
        return 0;
    }

    @Override
    public boolean setProtocolVersion(String protocolVersionString) {
        return super.setProtocolVersion("16.1");
    }

    @Override
    public double getProtocolVersion() {
        return 16.1;
    }
}

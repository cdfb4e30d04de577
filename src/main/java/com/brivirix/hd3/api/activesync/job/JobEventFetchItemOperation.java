package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.adapter.AbstractCalendarJobSyncAdapter;

import java.io.IOException;
import java.util.Properties;

/**
 * ItemOperations Fetch (EAS 16.0+) of one calendar event; stores it with the event.
 */
public class JobEventFetchItemOperation extends Job {
    final AccountEntity mAccount;
    final JobSyncProxy.Configure mConfigure;
    final MailboxEntity mMailbox;
    final String mServerId;

    public JobEventFetchItemOperation(Context context, CommandNotifier notifier, AccountEntity account,
                                      JobSyncProxy.Configure configure, MailboxEntity mailbox, HostAuthEntity hostAuth,
                                      long eventId, String serverId, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "ItemOperations");
        mAccount = account;
        mConfigure = configure;
        mMailbox = mailbox;
        mServerId = serverId;
    }

    /**
     * Fetches the event (its folder and server id) with the whole body of the configured type and hands it
     * to a calendar adapter of the handler that created this job (its notifier) as a server change of that
     * event, so it is stored as a synced change would be.
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        mConfigure.config("Calendar", mAccount.getServerType());
        final ItemOperationsFetch fetch = ItemOperationsFetch.item(mMailbox.getServerId(), mServerId)
                .body(mConfigure.mBodyType, 0);
        final int status = fetch.run(this, auth);
        if (status != 1 || fetch.mProperties == null) {
            return status;
        }
        final String ns = AirSync.NAMESPACE;
        final AirSync.ApplicationDataElement data = new AirSync.ApplicationDataElement();
        for (Element property : fetch.mProperties.children()) {
            data.addChild(property);
        }
        final AirSync.ChangeElement change = new AirSync.ChangeElement();
        change.addString(ns, "ServerId", mServerId);
        change.addChild(data);
        final AirSync.CollectionElement collection = new AirSync.CollectionElement();
        collection.addString(ns, "CollectionId", mMailbox.getServerId());
        collection.addString(ns, "Status", "1");
        collection.addChild(new AirSync.CommandsElement()).addChild(change);
        final AirSync.SyncElement sync = new AirSync.SyncElement();
        sync.addChild(new AirSync.CollectionsElement()).addChild(collection);
        sync.setAttribute("NxRequestedBodyType", String.valueOf(mConfigure.mBodyType));
        sync.setAttribute("NxRequestedBodySize", "0");
        AbstractCalendarJobSyncAdapter.createAdapter(mDomainFactory, (AbstractSyncHandlerBase) mNotifier,
                mDomainFactory.getCalendarRepository()).parse(mMailbox.getServerId(), sync);
        return status;
    }
}

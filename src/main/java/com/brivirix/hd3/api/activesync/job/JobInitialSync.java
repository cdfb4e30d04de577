package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import java.io.IOException;
import java.util.Properties;

/**
 * Sync with sync key "0": gets a collection's first sync key, which the adapter stores.
 */
public class JobInitialSync extends Job {
    final BaseJobSyncAdapter mAdapter;
    final String mMailboxServerId;

    public JobInitialSync(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter, String mailboxServerId,
                          AccountEntity account, MailboxEntity mailbox, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mAdapter = adapter;
        mMailboxServerId = mailboxServerId;
    }

    /**
     * Sends Sync with SyncKey "0" for the collection (its Class too below EAS 12.0) and hands the answer to
     * the adapter, which stores the collection's first sync key.
     *
     * @return the Sync status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final String ns = AirSync.NAMESPACE;
        final AirSync.CollectionElement collection = new AirSync.CollectionElement();
        if (EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) < 12.0) {
            collection.addString(ns, "Class", mAdapter.getCollectionName());
        }
        collection.addString(ns, "SyncKey", "0");
        collection.addString(ns, "CollectionId", mMailboxServerId);
        final AirSync.CollectionsElement collections = new AirSync.CollectionsElement();
        collections.addChild(collection);
        final AirSync.SyncElement request = new AirSync.SyncElement();
        request.addChild(collections);

        final TopLevelElement response = send(auth, request);
        if (!(response instanceof AirSync.SyncElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Sync: no Sync response to key 0");
        }
        final AirSync.StatusElement status = AirSync.SyncElement.getStatus((AirSync.SyncElement) response,
                AirSync.CollectionIdElement.createInstance(mMailboxServerId));
        final int statusCode = status == null ? 1 : status.enumValue();
        if (statusCode == 1) {
            ((AbstractJobSyncAdapter) mAdapter).parse(mMailboxServerId, response);
        }
        return statusCode;
    }
}

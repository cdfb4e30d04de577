package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.Properties;

/**
 * A Sync (EAS 2.5) of an email collection that only fetches one item (GetChanges 0, Commands/Fetch),
 * optionally as whole MIME (MIMESupport 2, MIMETruncation 8). The response's new sync key is stored in
 * the mailbox, so that its next sync sends a key the server still knows.
 */
final class SyncFetch {
    /** Set by {@link #run}: the response and its Fetch of the item (null when none came). */
    SyncElement mResponse;
    FetchElement mFetch;

    /**
     * @return the collection status when it is not 1, else the status of the fetched item (8: not found)
     */
    int run(Job job, Properties auth, MailboxEntity mailbox, String syncKey, String serverId, boolean mime)
            throws EasCommonException {
        final String ns = AirSync.NAMESPACE;
        final AirSync.CollectionElement collection = new AirSync.CollectionElement();
        collection.addString(ns, "Class", "Email");
        collection.addString(ns, "SyncKey", syncKey);
        collection.addString(ns, "CollectionId", mailbox.getServerId());
        collection.addString(ns, "GetChanges", "0");
        if (mime) {
            final ContainerElement options = collection.addChild(new ContainerElement(ns, "Options"));
            options.addString(ns, "MIMESupport", "2");
            options.addString(ns, "MIMETruncation", "8");
        }
        final ContainerElement fetch = collection.addChild(new AirSync.CommandsElement())
                .addChild(new ContainerElement(ns, "Fetch"));
        fetch.addString(ns, "ServerId", serverId);
        final AirSync.CollectionsElement collections = new AirSync.CollectionsElement();
        collections.addChild(collection);
        final SyncElement request = new SyncElement();
        request.addChild(collections);

        final TopLevelElement response = job.send(auth, request);
        if (!(response instanceof SyncElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Sync: no Sync response to a fetch");
        }
        mResponse = (SyncElement) response;
        final CollectionIdElement collectionId = CollectionIdElement.createInstance(mailbox.getServerId());
        final StatusElement status = SyncElement.getStatus(mResponse, collectionId);
        final int statusCode = status == null ? 1 : status.enumValue();
        if (statusCode != 1) {
            return statusCode;
        }
        final SyncKeyElement newKey = SyncElement.getSyncKey(mResponse, collectionId);
        if (newKey != null && newKey.value() != null) {
            job.mDomainFactory.getMailboxRepository().updateSyncKey(mailbox, newKey.value(), true);
        }
        final FetchElement[] fetches = SyncElement.getFetch(mResponse, collectionId);
        mFetch = fetches == null || fetches.length == 0 ? null : fetches[0];
        return mFetch == null || mFetch.mStatus == null ? 1 : mFetch.mStatus.enumValue();
    }

    /** The fetched item's Email:MIMEData, or null. */
    String mimeData() {
        return mFetch == null || mFetch.mApplicationData == null || mFetch.mApplicationData.mEmail == null
                || mFetch.mApplicationData.mEmail.mMIMEData == null ? null : mFetch.mApplicationData.mEmail.mMIMEData.value();
    }
}

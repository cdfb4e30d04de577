package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import java.util.Properties;

/**
 * One ItemOperations Fetch from the store "Mailbox" (an item by CollectionId + ServerId, or an
 * attachment by FileReference) and the one item its answer holds.
 */
final class ItemOperationsFetch {
    private static final String NS = ItemOperations.NAMESPACE;

    private final TopLevelElement mRequest = new TopLevelElement(NS, "ItemOperations");
    private final ContainerElement mFetch;
    private ContainerElement mOptions;

    /** Set by {@link #run}: the fetched item's properties, null when the answer held none. */
    ItemOperations.PropertiesElement mProperties;

    private ItemOperationsFetch() {
        mFetch = mRequest.addChild(new ContainerElement(NS, "Fetch"));
        mFetch.addString(NS, "Store", "Mailbox");
    }

    static ItemOperationsFetch item(String collectionId, String serverId) {
        final ItemOperationsFetch fetch = new ItemOperationsFetch();
        fetch.mFetch.addString(AirSync.NAMESPACE, "CollectionId", collectionId);
        fetch.mFetch.addString(AirSync.NAMESPACE, "ServerId", serverId);
        return fetch;
    }

    static ItemOperationsFetch attachment(String fileReference) {
        final ItemOperationsFetch fetch = new ItemOperationsFetch();
        fetch.mFetch.addString(AirSyncBase.NAMESPACE, "FileReference", fileReference);
        return fetch;
    }

    private ContainerElement options() {
        if (mOptions == null) {
            mOptions = mFetch.addChild(new ContainerElement(NS, "Options"));
        }
        return mOptions;
    }

    /** Asks for the body of this AirSyncBase type, cut at {@code truncationSize} when above 0. */
    ItemOperationsFetch body(int type, int truncationSize) {
        final ContainerElement preference = options().addChild(new ContainerElement(AirSyncBase.NAMESPACE, "BodyPreference"));
        preference.addString(AirSyncBase.NAMESPACE, "Type", String.valueOf(type));
        if (truncationSize > 0) {
            preference.addString(AirSyncBase.NAMESPACE, "TruncationSize", String.valueOf(truncationSize));
        }
        return this;
    }

    /** Asks for the whole message as MIME (MIMESupport 2, body type 4). */
    ItemOperationsFetch mime() {
        options().addString(AirSync.NAMESPACE, "MIMESupport", "2");
        return body(JobSyncProxy.BODY_TYPE_MIME, 0);
    }

    /**
     * Sends the fetch for {@code job}.
     *
     * @return the ItemOperations status when it is not 1, else the status of the fetched item
     */
    int run(Job job, Properties auth) throws EasCommonException {
        final TopLevelElement response = job.send(auth, mRequest);
        if (response == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "ItemOperations: empty response");
        }
        final int status = Job.intValue(response.childValue(NS, "Status"));
        if (status != 1) {
            return status;
        }
        final Element answer = response.child(NS, "Response");
        final Element fetch = answer instanceof ContainerElement ? ((ContainerElement) answer).child(NS, "Fetch") : null;
        if (!(fetch instanceof ContainerElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "ItemOperations: no Fetch in the response");
        }
        final Element properties = ((ContainerElement) fetch).child(NS, "Properties");
        mProperties = properties instanceof ItemOperations.PropertiesElement ? (ItemOperations.PropertiesElement) properties : null;
        return Job.intValue(((ContainerElement) fetch).childValue(NS, "Status"));
    }

    /** The text of the fetched AirSyncBase:Body, or null. */
    String bodyData() {
        return mProperties == null || mProperties.mBody == null || mProperties.mBody.mData == null
                ? null : mProperties.mBody.mData.value();
    }
}

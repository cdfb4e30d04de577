package com.brivirix.hd3.api.activesync.model;

import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;

/**
 * One fetched item of an ItemOperations response.
 */
public class FetchResult {
    private final String mCollectionId;
    private final String mServerId;
    private final BodyElement mBody;

    public FetchResult(String collectionId, String serverId, BodyElement body) {
        mCollectionId = collectionId;
        mServerId = serverId;
        mBody = body;
    }

    /** Server id of the item's mailbox. */
    public String getCollectionId() {
        return mCollectionId;
    }

    /** Server id of the item. */
    public String getServerId() {
        return mServerId;
    }

    /** The fetched body; null when the server sent none. */
    public BodyElement getBody() {
        return mBody;
    }
}

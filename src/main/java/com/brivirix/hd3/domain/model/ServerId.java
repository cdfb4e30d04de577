package com.brivirix.hd3.domain.model;

/** A server item id, with the EWS change key and the local message id when known. */
public final class ServerId {
    private final String mServerId;
    private final String mChangeKey;
    private final long mMessageId;

    public ServerId(String serverId) {
        this(serverId, null, -1);
    }

    public ServerId(String serverId, String changeKey, long messageId) {
        mServerId = serverId;
        mChangeKey = changeKey;
        mMessageId = messageId;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getChangeKey() {
        return mChangeKey;
    }

    @Override
    public String toString() {
        return mServerId;
    }
}

package com.brivirix.hd3.domain.entity;

/**
 * A local move of a message between folders, still to be sent to the server.
 */
public class MessageMoveEntity {
    private long mMessageId;
    private long mSourceFolderKey;

    public long getMessageId() {
        return mMessageId;
    }

    public long getSourceFolderKey() {
        return mSourceFolderKey;
    }
}

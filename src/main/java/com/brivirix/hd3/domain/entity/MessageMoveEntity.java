package com.brivirix.hd3.domain.entity;

/**
 * A local move of a message between folders, still to be sent to the server.
 */
public class MessageMoveEntity {
    private long mId = -1;
    private long mMessageId;
    private long mSourceFolderKey;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getMessageId() {
        return mMessageId;
    }

    public void setMessageId(long messageId) {
        mMessageId = messageId;
    }

    public long getSourceFolderKey() {
        return mSourceFolderKey;
    }

    public void setSourceFolderKey(long sourceFolderKey) {
        mSourceFolderKey = sourceFolderKey;
    }
}

package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** Values a draft takes from the server's answer to its upload; a null conversation id leaves it as it is. */
public final class UpdateDraftInfo {
    private final int mFlags2;
    private final String mServerId;
    private String mConversationId;
    private String mConversationIndex;

    public UpdateDraftInfo(int flags2, String serverId, String conversationId) {
        mFlags2 = flags2;
        mServerId = serverId;
        mConversationId = conversationId;
    }

    public int getFlags2() {
        return mFlags2;
    }

    public String getServerId() {
        return mServerId;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public void setConversationId(String conversationId) {
        mConversationId = conversationId;
    }

    public String getConversationIndex() {
        return mConversationIndex;
    }

    public void setConversationIndex(String conversationIndex) {
        mConversationIndex = conversationIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UpdateDraftInfo)) return false;
        UpdateDraftInfo that = (UpdateDraftInfo) o;
        return mFlags2 == that.mFlags2
                && Objects.equals(mServerId, that.mServerId)
                && Objects.equals(mConversationId, that.mConversationId)
                && Objects.equals(mConversationIndex, that.mConversationIndex);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mFlags2, mServerId, mConversationId, mConversationIndex);
    }

    @Override
    public String toString() {
        return "UpdateDraftInfo(" + "flags2=" + mFlags2 + ", serverId=" + mServerId + ", conversationId=" + mConversationId + ", conversationIndex=" + mConversationIndex + ")";
    }
}

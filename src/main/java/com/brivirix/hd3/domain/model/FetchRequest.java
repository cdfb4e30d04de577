package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * A message whose remaining content a mailbox sync fetches after its Sync round:
 * by EAS ItemOperations in messageFormat, or its attachments by EWS (isEws).
 */
public class FetchRequest {
    public final long mMessageId;
    private final MessageEntity mMessage;
    private final int mMessageFormat;
    private final boolean mEws;

    public FetchRequest(long messageId, int messageFormat, boolean ews) {
        mMessageId = messageId;
        mMessage = null;
        mMessageFormat = messageFormat;
        mEws = ews;
    }

    public FetchRequest(MessageEntity message, int messageFormat) {
        mMessageId = message.getId();
        mMessage = message;
        mMessageFormat = messageFormat;
        mEws = false;
    }

    /** The message when the request holds it; otherwise it is loaded by mMessageId. */
    public MessageEntity getMessage() {
        return mMessage;
    }

    public int getMessageFormat() {
        return mMessageFormat;
    }

    public boolean isEws() {
        return mEws;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mMessageId + ", format=" + mMessageFormat + (mEws ? ", ews" : "") + ")";
    }
}

package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** Fetches one message item (body and attachments' metadata) from the server. */
public interface MessageFetchItemOperation {
    int getMessageFormat();

    int performSync(MessageEntity message);

    int performSync(MessageEntity message, boolean internalRequest);
}

package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** Fetches the (full or truncated) body of one message. */
public interface MessageBodyFetchOperation {
    int getMessageFormat();

    int performSync(MessageEntity message, boolean fullFetch);
}

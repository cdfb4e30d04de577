package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** Fetches the headers of one message. */
public interface MessageHeaderFetchOperation {
    int performSync(MessageEntity message);
}

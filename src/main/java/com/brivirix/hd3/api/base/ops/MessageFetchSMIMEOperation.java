package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** Fetches the S/MIME content of one message. */
public interface MessageFetchSMIMEOperation {
    int performSync(MessageEntity message);
}

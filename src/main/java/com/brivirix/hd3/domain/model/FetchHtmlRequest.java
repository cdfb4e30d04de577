package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** A message whose full HTML body is fetched; these are fetched in one batch. */
public class FetchHtmlRequest extends FetchRequest {
    public FetchHtmlRequest(MessageEntity message, int messageFormat) {
        super(message, messageFormat);
    }
}

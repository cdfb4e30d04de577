package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.BodyEntity;

/** Supplies the body an RFC 822 writer puts into a message, instead of the stored one. */
public interface LoadHtmlBodyContent {
    BodyEntity getFullBodyOnly(DomainFactory factory, long messageId);

    BodyEntity getBodyContent(DomainFactory factory, long messageId);

    boolean isSupportRFCAttachmentList();
}

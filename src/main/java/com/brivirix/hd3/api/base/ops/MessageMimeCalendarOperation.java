package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/** Fetches the iCalendar part of a meeting message. */
public interface MessageMimeCalendarOperation {
    int performSync(MessageEntity message);
}

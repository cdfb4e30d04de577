package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.List;

/**
 * Syncs a mailbox's focused/other classification alongside its mail sync. The int results are sync statuses:
 * 0 = ok, anything else is returned by the mailbox sync as its status.
 */
public interface FocusedInboxSyncManager {
    int beginSync();

    int progressSync();

    int endSync();

    boolean isNeedToSync();

    boolean isSupport();

    void fillFocusedInfo(List<MessageEntity> messages);
}

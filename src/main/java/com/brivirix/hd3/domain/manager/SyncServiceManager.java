package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;

/** Entry to the sync service for follow-up syncs; implemented in com.brivirix.hd3.engine.service. */
public interface SyncServiceManager {
    void requestFirstSyncItems(AccountEntity account, boolean force);

    void requestSyncForMailbox(String emailAddress, int protocolType, long mailboxId);
}

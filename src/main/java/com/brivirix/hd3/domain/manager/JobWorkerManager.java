package com.brivirix.hd3.domain.manager;

import android.accounts.Account;
import android.os.Bundle;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.RequestUpdateAccountDevice;

/** Background jobs of the sync service; implemented in com.brivirix.hd3.engine.service. */
public interface JobWorkerManager {
    SyncJobCreator getSyncJobCreator();

    void requestUpdateAccountDevice(AccountEntity account, RequestUpdateAccountDevice request);

    interface SyncJobCreator {
        void syncPending(Account account, int mailboxKind, Bundle extras);
    }
}

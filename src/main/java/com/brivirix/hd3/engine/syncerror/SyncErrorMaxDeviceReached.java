/*
 * Reports that an account has reached the server's device limit. Its notification is raised with
 * only the account id and name, and no tag string is built here. Instances are equal by class and
 * account id, and no error phrase makes one ignorable.
 */
package com.brivirix.hd3.engine.syncerror;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.AppNotificationManager;
import com.brivirix.hd3.engine.AbstractSyncResultError;

public class SyncErrorMaxDeviceReached extends AbstractSyncResultError {
    public static final String TAG = "MaxDeviceError";

    public SyncErrorMaxDeviceReached(AppNotificationManager manager, long accountId, String accountName) {
        super(manager,  accountId, accountName);
    }

    @Override
    public void raiseNotification() {
        manager.notifySyncErrorMaxDeviceReached(accountId, accountName);
        LogTimber.tag(TAG, accountId).i("SyncErrorMaxDeviceReached notification fired");
    }

    @Override
    public boolean isIgnorableByModerAuthErrorPhrase(String errorPhrase) {
        // Always false, whatever the phrase.
        return false;
    }

    @Override
    public boolean equals(Object that) {
        // The account name is ignored, so two errors for the same id are duplicates even if their
        // names differ.
        if (that instanceof SyncErrorMaxDeviceReached) {
            SyncErrorMaxDeviceReached syncErrorMaxDeviceReached = (SyncErrorMaxDeviceReached) that;
            if (syncErrorMaxDeviceReached.accountId == accountId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }
}

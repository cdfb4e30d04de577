/*
 * Models a sync failure where access was denied for one account. Raising it posts an access-error
 * notification through the shared manager and logs under its tag.
 */
package com.brivirix.hd3.engine.syncerror;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.AppNotificationManager;
import com.brivirix.hd3.engine.AbstractSyncResultError;

public class SyncErrorAccessDenied extends AbstractSyncResultError {
    public static final String TAG = "AccessError";

    public SyncErrorAccessDenied(AppNotificationManager manager, long accountId, String accountName) {
        super(manager,  accountId, accountName);
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public void raiseNotification() {
        manager.notifySyncErrorAccess(accountId, accountName);
        LogTimber.tag(TAG, accountId).i("SyncErrorAccessDenied notification fired");
    }

    @Override
    public boolean isIgnorableByModerAuthErrorPhrase(String errorPhrase) {
        // Returns false for every phrase, so an auth error phrase never lets this error be
        // ignored.
        return false;
    }

    /**
     * Equality compares only the account id, not the name. Two denials for account 7 are equal
     * even when their names differ.
     */
    @Override
    public boolean equals(Object that) {
        if (that instanceof SyncErrorAccessDenied) {
            SyncErrorAccessDenied syncErrorDenied = (SyncErrorAccessDenied) that;
            if (syncErrorDenied.accountId == accountId) {
                return true;
            }
        }

        return false;
    }
}

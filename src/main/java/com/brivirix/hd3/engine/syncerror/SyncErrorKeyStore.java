/*
 * Reports a key store failure for one account through a notification tagged
 * "KeyStoreError_<accountId>". No error phrase makes it ignorable. Two instances are equal when
 * both are SyncErrorKeyStore for the same account id, so SyncResult keeps only one per account.
 */
package com.brivirix.hd3.engine.syncerror;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.AppNotificationManager;
import com.brivirix.hd3.engine.AbstractSyncResultError;

import java.util.Locale;

public class SyncErrorKeyStore extends AbstractSyncResultError {
    public static final String TAG = "KeyStoreError";

    public SyncErrorKeyStore(AppNotificationManager manager, long accountId, String accountName) {
        super(manager, accountId, accountName);
    }

    @Override
    public void raiseNotification() {
        manager.notifySyncErrorKeyStore(createNotifyTag(TAG, accountId), accountId, accountName);
        LogTimber.tag(TAG, accountId).i("SyncErrorKeyStore notification fired");
    }

    /**
     * Uses the same format as the authentication tag, so account 12 gives "KeyStoreError_12".
     */
    private String createNotifyTag(String type, long accountId) {
        return String.format(Locale.US, "%s_%d", type, accountId);
    }

    @Override
    public boolean isIgnorableByModerAuthErrorPhrase(String errorPhrase) {
        // Always false: a key store error is never skipped because of its phrase.
        return false;
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof SyncErrorKeyStore) {
            SyncErrorKeyStore syncErrorKeyStore = (SyncErrorKeyStore) that;
            if (syncErrorKeyStore.accountId == accountId) {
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

/*
 * An authentication error subtype that raises a server-migration notification from the whole
 * account entity instead of the tagged auth notice. It inherits the parent's rules for ignorable
 * phrases. Its tag "MigrationError" differs from "AuthError", so SyncResult.hasAuthError does not
 * count it. The static cancelNotify removes a notice tagged "MigrationError_<accountId>".
 */
package com.brivirix.hd3.engine.syncerror;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.manager.AppNotificationManager;

import java.util.Locale;

public class SyncErrorServerMigration extends SyncErrorAuthentication {
    public static final String TAG = "MigrationError";

    private final AccountEntity mAccount;

    public SyncErrorServerMigration(AppNotificationManager manager, AccountEntity account) {
        // The entity's id and email address become the inherited accountId and accountName, and
        // expired stays false. A null account throws here.
        super(manager, account.getId(), account.getEmailAddress());
        mAccount = account;
    }

    @Override
    public void raiseNotification() {
        manager.notificationServerMigration(mAccount);
        LogTimber.tag(TAG, accountId).i("SyncErrorServerMigration notification fired");
    }

    /**
     * A separate copy is needed because the parent's helper is private. It produces
     * "MigrationError_<accountId>".
     */
    private static String createNotifyTag(String type, long accountId) {
        return String.format(Locale.US, "%s_%d", type, accountId);
    }

    @Override
    public boolean equals(Object that) {
        // From this side only another SyncErrorServerMigration with the same id is equal, while
        // the parent's equals also accepts this subtype.
        if (that instanceof SyncErrorServerMigration) {
            SyncErrorServerMigration syncErrorServerMigration = (SyncErrorServerMigration) that;
            if (syncErrorServerMigration.accountId == accountId) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public static void cancelNotify(AppNotificationManager manager, long accountId) {
        manager.cancelNotify(createNotifyTag(TAG, accountId), 0);
    }
}

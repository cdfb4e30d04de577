/*
 * Represents one account's authentication failure during sync. raiseNotification posts a notice
 * under the tag "AuthError_<accountId>", which the static cancelNotify rebuilds so it can remove
 * that notice. Equality uses an instanceof check and the account id, so a SyncErrorServerMigration
 * for the same account also compares equal from this side. isIgnorableByModerAuthErrorPhrase
 * returns true only for phrases that point to timeouts, DNS failures, missing connections, doze or
 * standby, or no result.
 */
package com.brivirix.hd3.engine.syncerror;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.manager.AppNotificationManager;
import com.brivirix.hd3.engine.AbstractSyncResultError;

import java.util.Locale;

public class SyncErrorAuthentication extends AbstractSyncResultError {
    public static final String TAG = "AuthError";
    /**
     * Passed through to the notification. The three-argument constructor sets it to false.
     */
    final boolean expired;

    public SyncErrorAuthentication(AppNotificationManager manager, long accountId, String accountName) {
        this(manager, accountId, accountName, false);
    }

    public SyncErrorAuthentication(AppNotificationManager manager, long accountId, String accountName, boolean expired) {
        super(manager, accountId, accountName);
        this.expired = expired;
    }

    @Override
    public void raiseNotification() {
        // The tag for account 7 is "AuthError_7". Locale.US keeps the digits in ASCII whatever the
        // device locale.
        manager.notifySyncErrorAuthentication(createNotifyTag(TAG, accountId), accountId, accountName, expired, 65633);
        LogTimber.tag(TAG, accountId).i("SyncErrorAuthentication notification fired");
    }

    private static String createNotifyTag(String type, long accountId) {
        return String.format(Locale.US, "%s_%d", type, accountId);
    }

    @Override
    public boolean isIgnorableByModerAuthErrorPhrase(String errorPhrase) {
        // A null or empty phrase is never ignorable.
        if (TextUtils.isEmpty(errorPhrase)) {
            return false;
        }

        // Lowercasing with Locale.US makes the checks below case-insensitive, so "Unable to
        // Resolve Host" matches the DNS case.
        String error = errorPhrase.toLowerCase(Locale.US);

        if (error.contains("no result returned")) {
            LogTimber.tag(TAG, accountId).i("ignorable auth error: no result returned");
            return true;
        }

        if (error.contains("unknown error in token acquiring")) {
            LogTimber.tag(TAG, accountId).i("ignorable auth error: failed by timeout");
            return true;
        }

        if (error.contains("err_name_not_resolved") ||
            error.contains("unable to resolve host")) {
            LogTimber.tag(TAG, accountId).i("ignorable auth error: failed by dns issue");
            return true;
        }

        if (error.contains("connection is not available to refresh token")) {
            LogTimber.tag(TAG, accountId).i("ignorable auth error: failed by general network issue");
            return true;
        }

        if (error.contains("because the device is in doze mode or the app is standby")) {
            LogTimber.tag(TAG, accountId).i("ignorable auth error: failed by doze mode issue");
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object that) {
        if (that instanceof SyncErrorAuthentication) {
            SyncErrorAuthentication syncErrorAuthentication = (SyncErrorAuthentication) that;
            if (syncErrorAuthentication.accountId == accountId) {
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

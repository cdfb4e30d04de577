package com.brivirix.hd3.domain.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.Locale;

/** Posts and cancels the account's sync error notifications through Android's NotificationManager. */
public class AppNotificationManager {
    public static final String CHANNEL_ID = "sync_error";
    public static final String EXTRA_ACCOUNT_ID = "account_id";
    public static final String EXTRA_ERROR_CODE = "error_code";
    // Notifications are told apart by tag ("<kind>_<accountId>", as the engine's SyncError* classes build it); id is 0.
    private static final int NOTIFY_ID = 0;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public AppNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifySyncErrorAuthentication(String notifyTag, long accountId, String accountName,
                                              boolean expired, int code) {
        post(notifyTag, accountId, expired ? "Password expired" : "Sign-in failed",
                "Update the password of " + accountName + " to keep syncing.", code);
    }

    public void notifySyncErrorKeyStore(String notifyTag, long accountId, String accountName) {
        post(notifyTag, accountId, "Security key unavailable",
                "The stored key of " + accountName + " can't be read. Sign in again.", 0);
    }

    public void notifySyncErrorAccess(long accountId, String accountName) {
        post(tag("AccessError", accountId), accountId, "Access denied",
                "The server refused to sync " + accountName + ".", 0);
    }

    public void notifySyncErrorMaxDeviceReached(long accountId, String accountName) {
        post(tag("MaxDeviceError", accountId), accountId, "Too many devices",
                accountName + " has reached the server's device limit.", 0);
    }

    public void notificationServerMigration(AccountEntity account) {
        post(tag("MigrationError", account.getId()), account.getId(), "Mailbox moved",
                "The mailbox of " + account.getEmailAddress() + " moved to another server. Sign in again.", 0);
    }

    public void cancelNotify(String notifyTag, int id) {
        mNotificationManager.cancel(notifyTag, id);
    }

    private static String tag(String kind, long accountId) {
        return String.format(Locale.US, "%s_%d", kind, accountId);
    }

    private void post(String notifyTag, long accountId, String title, String text, int code) {
        mNotificationManager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Sync errors", NotificationManager.IMPORTANCE_DEFAULT));
        Bundle extras = new Bundle();
        extras.putLong(EXTRA_ACCOUNT_ID, accountId);
        extras.putInt(EXTRA_ERROR_CODE, code);
        Notification notification = new Notification.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .addExtras(extras)
                .build();
        mNotificationManager.notify(notifyTag, NOTIFY_ID, notification);
    }
}

/*
 * Collects a sync's errors, keeping at most one per equals match. It then fires all their
 * notifications in one pass and empties the list. hasAuthError checks tags, so only errors whose
 * tag is exactly "AuthError" count.
 */
package com.brivirix.hd3.engine.syncerror;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.engine.AbstractSyncResultError;

import java.util.ArrayList;

public class SyncResult {
    private ArrayList<AbstractSyncResultError> syncResultErrors = Lists.newArrayList();

    public void register(AbstractSyncResultError syncResultError) {
        // An equal entry registered earlier is removed first, so the newest instance replaces it
        // and moves to the end of the notification order.
        if (syncResultErrors.contains(syncResultError)) {
            syncResultErrors.remove(syncResultError);
        }
        syncResultErrors.add(syncResultError);
    }

    public void raiseNotifications() {
        for (AbstractSyncResultError syncResultError : syncResultErrors) {
            syncResultError.raiseNotification();
        }

        // Clearing after raising means a second call fires nothing until new errors are
        // registered.
        syncResultErrors.clear();
    }

    public boolean hasAuthError() {
        for (AbstractSyncResultError error : syncResultErrors) {
            final String tag = error.getTag();
            if (TextUtils.equals(tag, SyncErrorAuthentication.TAG)) {
                return true;
            }
        }

        return false;
    }
}

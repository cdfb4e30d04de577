/*
 * Base for account sync errors: subclasses get the notification manager and account identity from
 * the constructor and supply their own tag, notification, error-phrase filtering and equality.
 */
package com.brivirix.hd3.engine;

import com.brivirix.hd3.domain.manager.AppNotificationManager;

public abstract class AbstractSyncResultError {

    protected final AppNotificationManager manager;
    protected final long accountId;
    protected final String accountName;

    abstract public boolean isIgnorableByModerAuthErrorPhrase(String error);

    /**
     * Set the account notification.
     */
    abstract public void raiseNotification();

    abstract public String getTag();

    /**
     * Declaring equals abstract forces each concrete subclass to define its own equality instead
     * of inheriting Object identity.
     */
    @Override
    public abstract boolean equals(Object obj);

    protected AbstractSyncResultError(final AppNotificationManager manager, long accountId, String accountName) {
        this.manager = manager;
        this.accountId = accountId;
        this.accountName = accountName;
    }
}

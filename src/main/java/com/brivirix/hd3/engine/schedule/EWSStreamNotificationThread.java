/*
 * Starts and stops an EWS streaming-notification session for one account, each on its own
 * short-lived daemon thread. The calling thread waits at most 3 seconds for each call and then
 * returns whether or not it finished. The EWSStreamNotification built in the constructor is shared
 * by both calls, so stop acts on the session that start opened.
 */
package com.brivirix.hd3.engine.schedule;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.ops.EWSStreamNotification;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

public class EWSStreamNotificationThread {
    private static final String TAG = EWSStreamNotificationThread.class.getSimpleName();

    /**
     * Upper bound on how long start and stop block the caller. The work itself keeps running past
     * it.
     */
    private static final long WAIT_TIMEOUT_MILLIS = 3000L;

    private final EWSStreamNotification notification;
    private final long accountId;

    public EWSStreamNotificationThread(Context context, AccountEntity account, MailboxEntity mailbox,
                                       CommandAlarm commandAlarm, DomainFactory domainFactory, IEWSStreamingNotificationCb callback) throws EWSCommonException {
        this.notification = new EWSStreamNotification(context, account, mailbox, commandAlarm, domainFactory, callback);
        // A null account gives an id of -1.
        this.accountId = account == null ? -1L : account.getId();
    }

    /**
     * The thread is a daemon, so a notification call still blocked in the network does not keep
     * the process alive. An interrupt during the wait ends the wait early and is swallowed, which
     * clears the thread's interrupt flag.
     */
    public void startNotification() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LogTimber.tag(TAG).v("ews stream notifications start !");
                notification.startNotification();
            }
        });
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();

        try {
            t.join(WAIT_TIMEOUT_MILLIS);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Waits up to the timeout, like startNotification.
     */
    public void stopNotification() {
        stopNotification(true);
    }

    /**
     * With doWaitRun false, the call returns as soon as the stop thread is started, and it does
     * not wait for the session to close.
     */
    public void stopNotification(boolean doWaitRun) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                LogTimber.tag(TAG).v("ews stream notifications stop !");
                notification.stopNotification();
            }
        });
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY);
        t.start();

        if (doWaitRun) {
            try {
                t.join(WAIT_TIMEOUT_MILLIS);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    public long getAccountId() {
        return accountId;
    }
}

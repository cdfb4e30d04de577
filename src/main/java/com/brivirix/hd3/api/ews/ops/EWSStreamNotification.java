package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

/**
 * EWS streaming notifications (Subscribe + GetStreamingEvents) on a folder; events go to the callback.
 */
public class EWSStreamNotification {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final MailboxEntity mMailbox;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    private final IEWSStreamingNotificationCb mCallback;

    private volatile boolean mStopped;

    public EWSStreamNotification(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm,
                                 DomainFactory domainFactory, IEWSStreamingNotificationCb callback) {
        mContext = context;
        mAccount = account;
        mMailbox = mailbox;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mCallback = callback;
    }

    /** Subscribes and reads the event stream until stopped. */
    public void startNotification() {
        mStopped = false;
        throw new UnsupportedOperationException("EWS client not written yet");
    }

    /** Asks the stream to end; a running stream stops at its next event or timeout. */
    public void stopNotification() {
        mStopped = true;
    }
}

package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * EWS streaming notifications (Subscribe + GetStreamingEvents) on a folder; events go to the callback.
 */
public class EWSStreamNotification {
    private static final String TAG = "EWSStreamNotification";
    /** Minutes the server may hold one GetStreamingEvents answer open. */
    private static final int CONNECTION_TIMEOUT = 1;

    private final AccountEntity mAccount;
    private final MailboxEntity mMailbox;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    private final IEWSStreamingNotificationCb mCallback;

    private volatile boolean mStopped;
    private volatile EwsRequest mRequest;

    public EWSStreamNotification(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm,
                                 DomainFactory domainFactory, IEWSStreamingNotificationCb callback) {
        mAccount = account;
        mMailbox = mailbox;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mCallback = callback;
    }

    /**
     * Subscribes (streaming) to the mailbox's folder, or to all the account's folders when there is no mailbox,
     * and reads the event stream until stopped, opening it again each time the server closes it. Each
     * notification's folders go to {@code onNotification}; the end (0 when stopped) to {@code onDisconnected}.
     */
    public void startNotification() {
        mStopped = false;
        int status = 0;
        try {
            final Properties auth = EwsRequest.auth(mAccount, mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(mAccount));
            final CommandNotifier notifier = EwsRequest.notifier(mCommandAlarm);
            final StringBuilder folders = new StringBuilder();
            for (MailboxEntity mailbox : mMailbox != null ? List.of(mMailbox)
                    : mDomainFactory.getMailboxRepository().getMailboxes(mAccount.getId())) {
                if (!TextUtils.isEmpty(mailbox.getServerId())) {
                    folders.append(EwsRequest.folderId(mailbox.getServerId()));
                }
            }
            final List<Element> subscribed = new EwsRequest("Subscribe", auth, "<m:Subscribe><m:StreamingSubscriptionRequest>"
                    + "<t:FolderIds>" + folders + "</t:FolderIds><t:EventTypes><t:EventType>NewMailEvent</t:EventType>"
                    + "<t:EventType>CreatedEvent</t:EventType><t:EventType>DeletedEvent</t:EventType><t:EventType>ModifiedEvent"
                    + "</t:EventType><t:EventType>MovedEvent</t:EventType></t:EventTypes></m:StreamingSubscriptionRequest>"
                    + "</m:Subscribe>").execute(notifier);
            final String subscription = subscribed.isEmpty() ? null : EwsRequest.text(subscribed.get(0), "SubscriptionId");
            if (subscription == null) {
                throw new JobCommonException(EwsRequest.STATUS_GENERAL_FAILURE, "Subscribe refused");
            }
            while (!mStopped) {
                mRequest = new EwsRequest("GetStreamingEvents", auth, "<m:GetStreamingEvents><m:SubscriptionIds><t:SubscriptionId>"
                        + EwsRequest.escape(subscription) + "</t:SubscriptionId></m:SubscriptionIds><m:ConnectionTimeout>"
                        + CONNECTION_TIMEOUT + "</m:ConnectionTimeout></m:GetStreamingEvents>");
                if (mStopped) {
                    break;
                }
                final int[] failure = {0};
                mRequest.executeStreaming(notifier, messages -> {
                    for (Element message : messages) {
                        if (!"NoError".equals(EwsRequest.responseCode(message))) {
                            failure[0] = EwsRequest.STATUS_GENERAL_FAILURE;
                        }
                        final Set<String> folderIds = new LinkedHashSet<>();
                        final NodeList parents = message.getElementsByTagNameNS(EwsRequest.TYPES, "ParentFolderId");
                        for (int i = 0; i < parents.getLength(); i++) {
                            folderIds.add(((Element) parents.item(i)).getAttribute("Id"));
                        }
                        if (!folderIds.isEmpty() && !mStopped) {
                            mCallback.onNotification(new ArrayList<>(folderIds));
                        }
                    }
                });
                if (failure[0] != 0) {
                    throw new JobCommonException(failure[0], "GetStreamingEvents refused");
                }
            }
        } catch (JobCommonException e) {
            if (!mStopped) {
                LogTimber.tag(TAG, mAccount.getId()).w("stream ended: %s", e.getMessage());
                status = e.getStatusCode();
            }
        }
        mCallback.onDisconnected(status);
    }

    /** Asks the stream to end; a running stream stops within seconds (its connection is closed), delivering nothing more. */
    public void stopNotification() {
        mStopped = true;
        final EwsRequest request = mRequest;
        if (request != null) {
            request.abort();
        }
    }
}

package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.FetchRequest;
import com.brivirix.hd3.domain.status.SyncWindow;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.ProtocolType;

import java.util.Stack;

/**
 * ActiveSync handler for one account and mailbox. Fetch requests collect on a stack, so the most
 * recently added request is on top.
 */
public class EasSyncHandler extends AbstractSyncHandlerBase
        implements JobSyncProxy.ConfigureCallBack {

    private static final String TAG = EasSyncHandler.class.getSimpleName();
    protected final Stack<FetchRequest> mRequestQueue = new Stack<>();

    public EasSyncHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm, final DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);
    }

    @Override
    public int reloadFolderList(Context context, AccountEntity account) {
        final FolderSyncHandler handler = new FolderSyncHandler(context, account, mCommandAlarm, mDomainFactory);
        int status = handler.doFolderSync();

        LogTimber.tag(TAG, account.getId()).i("doFolderSync. status: " + status);
        // A negative folder-sync status is reported as 11. Zero and positive statuses are returned
        // unchanged.
        if (status < 0) {
            return 11;
        }
        return status;
    }

    public static boolean getAllowHtmlEmail(final AccountEntity account,
                                            boolean dontAllowHtmlMsg,
                                            boolean forceHtml) {
        // With no account, only dontAllowHtmlMsg decides. Otherwise HTML needs all three: the user
        // allows it, it is forced or the message format is at least 1, and it is not disallowed.
        if (account == null) return !dontAllowHtmlMsg;

        final boolean allowHtmlEmail = account.getUserAllowHtmlEmail();

        return allowHtmlEmail && (forceHtml || account.getMessageFormat() >= 1)
                && !dontAllowHtmlMsg;
    }

    public boolean getAllowHtmlEmail(boolean dontAllowHtmlMsg,
                                     boolean forceHtml) {
        return getAllowHtmlEmail(mAccount, dontAllowHtmlMsg, forceHtml);
    }

    /**
     * Return the filter code for the email sync window; this is used to set the value of the
     * "filter type" element in EAS requests.
     * The mailbox lookback is used; when it is not set, the account lookback is used instead.
     *
     * @param maxLookback the maximum allowed lookback value
     * @return a filter code corresponding to the sync window
     */
    public int getEmailFilter(final int maxLookback) {
        LogTimber.tag(TAG, mAccount.getId()).v("getEmailFilter(%d) - %d", maxLookback, getMailbox().getSyncLookback());
        // A mailbox lookback of 0 means unset, so the account lookback is used. If that is also 0,
        // the 0 is passed on.
        int filter = getMailbox().getSyncLookback();
        if (filter == 0) filter = mAccount.getSyncLookback();

        LogTimber.tag(TAG, mAccount.getId()).v("getEmailFilter(%d, %d)", filter, maxLookback);

        return SyncWindow.getEmailFilter(filter, maxLookback);
    }

    public int getBodyType(final int bodyPreference) {
        // Remote drafts mailbox
        if (getMailbox().getType() == MailboxEntity.TYPE_DRAFTS) {
            // Only remote drafts mailboxes get 9. Other drafts mailboxes keep the given
            // preference.
            if (getMailbox().isRemoteDrafts()) return 9;
        }
        return bodyPreference;
    }

    public int getBodyTruncateSize() {
        // Remote drafts mailbox
        if (getMailbox().getType() == MailboxEntity.TYPE_DRAFTS) {
            // The same remote-drafts rule as getBodyType. It returns 9 instead of the account's
            // truncation size.
            if (getMailbox().isRemoteDrafts()) return 9;
        }
        return mAccount.getBodyTruncationSize();
    }

    /**
     * Return the filter code for the account's calendar sync window; this is used to generate the proper
     * request string to the Exchange server.
     *
     * @param maxLookback the maximum allowed filter code
     * @return a filter code corresponding to the calendar sync window; default (incomplete or
     * invalid window) is 4
     */
    public int getCalendarFilter(final int maxLookback) {
        return getCalendarFilter(mAccount.getCalendarInterval(), maxLookback);
    }

    /**
     * Return the filter code for a given calendar sync window; this is used to generate the proper
     * request string to the Exchange server.
     *
     * @param filter the calendar sync window
     * @param maxCalendarFilter the maximum allowed filter code; 0 means no limit
     * @return a filter code corresponding to the calendar sync window;
     * default (incomplete or invalid sync window) is 4
     */
    public static int getCalendarFilter(final int filter,
                                        final int maxCalendarFilter) {
        int localFilter;

        // Convert the value to an EAS filter code
        switch (filter) {
            case 0:
                localFilter = 0;
                break;
            case 5:
                localFilter = 5;
                break;
            case 6:
                localFilter = 6;
                break;
            case 7:
                localFilter = 7;
                break;
            default:
                localFilter = 4;
                break;
        }

        // A maximum of 0 or a negative maximum leaves the code as mapped. For example, filter 7
        // with max 5 gives 5, filter 0 with max 5 gives 5, and filter 3 with max 0 gives 4.
        if (maxCalendarFilter != 0) {
            // If the sync window isn't "unlimited", then we've got to limit it to maxInterval
            if ((localFilter > maxCalendarFilter) && (maxCalendarFilter >= 0)) {
                localFilter = maxCalendarFilter;
            }
            // If sync window is zero, then default to the max sync window
            if ((localFilter == 0) && (maxCalendarFilter >= 0)) {
                localFilter = maxCalendarFilter;
            }
        }
        return localFilter;
    }

    public int getMessageFormat() {
        return mAccount.getMessageFormat();
    }

    public void addFetch(final FetchRequest request) {
        mRequestQueue.push(request);
    }

    @Override
    public void setSyncAdapter(BaseJobSyncAdapter adapter) {
    }

    @Override
    public BaseJobSyncAdapter getSyncAdapter() {
        return null;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.ActiveSync;
    }
}

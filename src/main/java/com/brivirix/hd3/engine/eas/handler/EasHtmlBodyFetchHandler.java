/*
 * Fetches HTML bodies for a list of messages from the server and writes each non-empty body back
 * through the message repository. The constructor resolves the account's policy and decides once
 * whether HTML mail is allowed. performSync checks the mailbox type, the truncation size and that
 * flag, builds an HTML fetch configuration, then sends the messages to fetchItem in batches of
 * five. fetchItem turns any failed or throwing job into an empty result list, so a failed batch
 * simply leaves its messages unchanged.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.job.JobFetchMessageItem;
import com.brivirix.hd3.api.activesync.job.JobSyncProxy;
import com.brivirix.hd3.api.activesync.model.FetchResult;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.List;

public class EasHtmlBodyFetchHandler extends EasSyncHandler {
    private static final String TAG = "EasHtmlBodyFetchHandler";

    private final MessageRepository mMessageRepository;
    private final PolicyEntity mPolicy;
    private final boolean mHtmlEmail;
    private final int mMessageFormat;

    public EasHtmlBodyFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
            int messageFormat, DomainFactory domainFactory) {
        super(context, account, mailbox, alarm, domainFactory);
        // The policy is looked up by the account's policy key and kept for two uses: the HTML
        // decision below and the fetch configuration in performSync.
        mPolicy = domainFactory.getPolicyRepository().restorePolicyWithIdProxy(account.getPolicyKey());
        mMessageRepository = domainFactory.getMessageRepository();
        mHtmlEmail = getAllowHtmlEmail(mPolicy.getDontAllowHtml(), false);
        mMessageFormat = messageFormat;
    }

    @Override
    public int getMessageFormat() {
        return mMessageFormat;
    }

    /**
     * Returns 5 for non-email mailboxes or a truncation size of 0 or 9, and 0 when HTML mail is
     * disallowed. Otherwise it returns 0 after the batch loop, however many fetches succeeded.
     */
    public int performSync(List<MessageEntity> messageList) {
        if (getMailbox().getType() >= MailboxEntity.TYPE_NOT_EMAIL) {
            return 5;
        }

        if (mAccount.getBodyTruncationSize() == 9
                || mAccount.getBodyTruncationSize() == 0) {
            return 5;
        }

        if (!mHtmlEmail) {
            return 0;
        }

        final JobSyncProxy.Configure configure = new JobSyncProxy.Configure(this, mPolicy, true, 1);
        configure.config("Email", mAccount.getServerType());
        configure.htmlFetchConfig();

        // Each message's source mailbox key is set to its current mailbox key before the fetch
        // jobs receive the list.
        for (MessageEntity message : messageList) {
            message.setSourceMailboxKey(message.getMailboxKey());
        }

        LogTimber.tag(TAG, mAccount.getId()).d(">>> batch fetch html body (size:%d, folder:%d (type:%d)) %s", messageList.size(), mailbox.getId(),
                mailbox.getType(), configure.fetchLogString());

        // Lists.partition yields consecutive views of at most five messages, so 12 messages become
        // batches of 5, 5 and 2. The views are backed by messageList, so that list must not be
        // resized while looping.
        final List<List<MessageEntity>> batchList = Lists.partition(messageList, 5);

        for (final List<MessageEntity> messages : batchList) {
            final List<FetchResult> fetchResultList = fetchItem(configure, messages);

            for (FetchResult result : fetchResultList) {
                MessageEntity item = null;

                // The whole input list is scanned, not just the current batch. A result matches
                // only if its server id equals the message's and its collection id equals this
                // handler's mailbox server id; otherwise it is skipped.
                for (MessageEntity message : messageList) {
                    if (TextUtils.equals(message.getServerId(), result.getServerId())
                            && TextUtils.equals(mailbox.getServerId(), result.getCollectionId())) {
                        item = message;
                        break;
                    }
                }

                if (item != null) {
                    final BodyElement bodyElement = result.getBody();
                    if (bodyElement != null && bodyElement.mData != null) {
                        final String body = bodyElement.mData.value();

                        if (body != null && !body.isEmpty()) {
                            // Null or empty bodies are never written, so an empty response does
                            // not clear an existing body.
                            mMessageRepository.updateMessageBody(item.getId(), body, MessageEntity.isRemoteDraft(item.getFlags2()), false);
                        }
                    }
                }
            }
        }

        return 0;
    }

    private List<FetchResult> fetchItem(JobSyncProxy.Configure configure, List<MessageEntity> messageList) {
        // An empty batch returns a new empty list without creating a job.
        if (messageList.isEmpty()) {
            return Lists.newArrayList();
        }

        try {
            final JobFetchMessageItem job = new JobFetchMessageItem(
                    mContext, mDomainFactory, this, mAccount, configure, messageList);
            final int status = job.run(mAccount, getAuth(true));

            // Only status 1 yields the job's results. Any other status or exception is logged and
            // an empty list is returned, which performSync treats as nothing to store.
            if (status == 1) {
                return job.getFetchResult();
            } else {
                LogTimber.tag(TAG).i("Fetch failed... " + status);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Lists.newArrayList();
    }
}

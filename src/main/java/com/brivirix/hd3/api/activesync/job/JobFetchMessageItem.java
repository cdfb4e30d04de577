package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.model.FetchResult;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * ItemOperations Fetch of the bodies of several messages; the bodies are given as results.
 */
public class JobFetchMessageItem extends Job {
    private static final String NS = "ItemOperations";

    final JobSyncProxy.Configure mConfigure;
    final List<MessageEntity> mMessages;

    /** Filled by the exchange. */
    final List<FetchResult> mFetchResult = new ArrayList<>();

    public JobFetchMessageItem(Context context, DomainFactory domainFactory, CommandNotifier notifier, AccountEntity account,
                               JobSyncProxy.Configure configure, List<MessageEntity> messages) {
        super(context, notifier, domainFactory, "ItemOperations");
        mConfigure = configure;
        mMessages = messages;
    }

    /**
     * One Fetch per message (store "Mailbox", its folder and server id) with the body type and size of
     * {@link #mConfigure}; each fetched body becomes a {@link FetchResult}.
     *
     * @return the ItemOperations status (1 = success)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final String as = AirSync.NAMESPACE;
        final String asb = AirSyncBase.NAMESPACE;
        final TopLevelElement request = new TopLevelElement(NS, "ItemOperations");
        for (MessageEntity message : mMessages) {
            final MailboxEntity mailbox = mDomainFactory.getMailboxRepository().getMailbox(message.getMailboxKey());
            final ContainerElement fetch = request.addChild(new ContainerElement(NS, "Fetch"));
            fetch.addString(NS, "Store", "Mailbox");
            fetch.addString(as, "CollectionId", mailbox.getServerId());
            fetch.addString(as, "ServerId", message.getServerId());
            final ContainerElement preference = fetch.addChild(new ContainerElement(NS, "Options"))
                    .addChild(new ContainerElement(asb, "BodyPreference"));
            preference.addString(asb, "Type", String.valueOf(mConfigure.mBodyType));
            if (mConfigure.mTruncationSize > 0) {
                preference.addString(asb, "TruncationSize", String.valueOf(mConfigure.mTruncationSize));
            }
        }
        mFetchResult.clear();
        final TopLevelElement response = send(auth, request);
        if (response == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "ItemOperations: empty response");
        }
        final int status = intValue(response.childValue(NS, "Status"));
        final Element fetched = response.child(NS, "Response");
        if (status != 1 || fetched == null) {
            return status;
        }
        for (Element child : fetched.children()) {
            if (!(child instanceof ContainerElement) || !"Fetch".equals(child.tag())) {
                continue;
            }
            final ContainerElement fetch = (ContainerElement) child;
            if (intValue(fetch.childValue(NS, "Status")) != 1) {
                continue;
            }
            final Element properties = fetch.child(NS, "Properties");
            final Element body = properties instanceof ContainerElement
                    ? ((ContainerElement) properties).child(asb, "Body") : null;
            mFetchResult.add(new FetchResult(fetch.childValue(as, "CollectionId"), fetch.childValue(as, "ServerId"),
                    body instanceof AirSyncBase.BodyElement ? (AirSyncBase.BodyElement) body : null));
        }
        return status;
    }

    public List<FetchResult> getFetchResult() {
        return mFetchResult;
    }
}

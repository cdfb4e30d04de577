package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.Properties;

/**
 * GetItemEstimate: how many items a mailbox holds within a sync window (FilterType).
 */
public class JobEstimate extends Job {
    private static final String NS = "GetItemEstimate";

    final double mProtocolVersion;
    final MailboxEntity mMailbox;
    final int mEmailFilter;

    /** Set by the exchange. */
    int mEstimate;

    public JobEstimate(Context context, CommandNotifier notifier, double protocolVersion, MailboxEntity mailbox,
                       int emailFilter, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "GetItemEstimate");
        mProtocolVersion = protocolVersion;
        mMailbox = mailbox;
        mEmailFilter = emailFilter;
    }

    /**
     * Asks for the number of the mailbox's items within {@link #mEmailFilter}; 14.0+ servers take the
     * sync key and options inside the collection, 12.x servers the class, filter and key.
     *
     * @return the GetItemEstimate status (1 = success; 2 invalid collection, 3 sync state not primed, 4 invalid sync key)
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final String as = AirSync.NAMESPACE;
        final ContainerElement collection = new ContainerElement(NS, "Collection");
        if (mProtocolVersion >= 14.0) {
            collection.addString(as, "SyncKey", mMailbox.getSyncKey());
            collection.addString(NS, "CollectionId", mMailbox.getServerId());
            final ContainerElement options = collection.addChild(new ContainerElement(as, "Options"));
            options.addString(as, "FilterType", String.valueOf(mEmailFilter));
        } else {
            collection.addString(NS, "Class", MailboxEntity.getFolderClass(mMailbox.getType()));
            collection.addString(NS, "CollectionId", mMailbox.getServerId());
            collection.addString(as, "FilterType", String.valueOf(mEmailFilter));
            collection.addString(as, "SyncKey", mMailbox.getSyncKey());
        }
        final ContainerElement collections = new ContainerElement(NS, "Collections");
        collections.addChild(collection);
        final TopLevelElement request = new TopLevelElement(NS, "GetItemEstimate");
        request.addChild(collections);

        mEstimate = 0;
        final TopLevelElement response = send(auth, request);
        final Element result = response == null ? null : response.child(NS, "Response");
        if (!(result instanceof ContainerElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "GetItemEstimate: no response");
        }
        final ContainerElement answer = (ContainerElement) result;
        final int status = intValue(answer.childValue(NS, "Status"));
        final Element estimate = answer.child(NS, "Collection");
        if (status == 1 && estimate instanceof ContainerElement) {
            mEstimate = intValue(((ContainerElement) estimate).childValue(NS, "Estimate"));
        }
        return status;
    }

    public int getEstimate() {
        return mEstimate;
    }
}

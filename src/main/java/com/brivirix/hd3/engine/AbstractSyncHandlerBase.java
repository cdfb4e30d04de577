/*
 * Extends the shared sync handler with a mailbox and an owner account, and adds a second set of
 * credentials, taken from the owner's receiving host auth, to the connection properties. The
 * constructor resolves the owner account and the user-agent manager once. getAuth() builds the
 * base properties through the parent and then appends the Nx-prefixed keys, while protocol type,
 * sync adapter and folder-list reload are left to subclasses.
 */
package com.brivirix.hd3.engine;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.UserAgentManager;

import java.util.Properties;

public abstract class AbstractSyncHandlerBase extends AbstractSyncHandler implements SyncHandler {

    protected final MailboxEntity mailbox;
    protected final UserAgentManager userAgentManager;
    protected final AccountEntity ownerAccount;

    /**
     * The owner account is resolved here once; getAuth later reads the EWS settings from this
     * owner account rather than from account.
     */
    public AbstractSyncHandlerBase(final Context context, final AccountEntity account, final MailboxEntity mailbox, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
        this.mailbox = mailbox;

        userAgentManager = domainFactory.getUserAgentManager();

        ownerAccount = domainFactory.getAccountRepository().findOwnerAccount(account);
    }

    @Override
    public MailboxEntity getMailbox() {
        return mailbox;
    }


    @Override
    protected Properties getAuth(boolean withPolicyKey) {
        Properties auth = super.getAuth(withPolicyKey);
        // The owner's receiving host auth is read from the repository on every call, so credential
        // changes made since construction are picked up.
        HostAuthEntity hostAuthReceiving = mHostAuthRepository.getHostAuthWithId(ownerAccount.getHostAuthKeyRecv());

        auth.setProperty("NxEWSUrl", ownerAccount.getEwsUrl() == null ? "" : ownerAccount.getEwsUrl());
        auth.setProperty("NxTrustAll", ownerAccount.getEwsUseTrustAll() ? "true" : "false");
        auth.setProperty("NxEWSServerBuildNumber", ownerAccount.getExchangeBuildNumber() == null ? "" : ownerAccount.getExchangeBuildNumber());

        auth.setProperty("NxEWSAccountId", String.valueOf(ownerAccount.getId()));
        // A null mailbox is sent as a mailbox id of -1.
        long id = (getMailbox() == null) ? -1L : getMailbox().getId();
        auth.setProperty("NxEWSMailboxId", String.valueOf(id));

        auth.setProperty("NxEWSLoginId", hostAuthReceiving.getLoginId());
        auth.setProperty("NxEWSHostAuthId", String.valueOf(hostAuthReceiving.getId()));
        auth.setProperty("NxEWSPassword", (hostAuthReceiving.getPassword() == null) ? "" : hostAuthReceiving.getPassword().toInsecureString());
        auth.setProperty("NxEWSAuthScheme", TextUtils.isEmpty(hostAuthReceiving.getType()) ? "" : hostAuthReceiving.getType());
        auth.setProperty("NxEWSAuthExtra1", TextUtils.isEmpty(hostAuthReceiving.getExtra1()) ? "" : hostAuthReceiving.getExtra1().toInsecureString());
        auth.setProperty("NxEWSAuthExtra2", TextUtils.isEmpty(hostAuthReceiving.getExtra2()) ? "" : hostAuthReceiving.getExtra2().toInsecureString());
        auth.setProperty("NxEWSClientCertAlias", TextUtils.isEmpty(hostAuthReceiving.getClientCertAlias()) ? "" : hostAuthReceiving.getClientCertAlias());

        // An empty user agent on the host auth is replaced by the manager's default, so
        // NxUserAgent is set in both branches.
        if (TextUtils.isEmpty(hostAuthReceiving.getUserAgent())) {
            auth.setProperty("NxUserAgent", userAgentManager.getDefaultUserAgent());
        } else {
            auth.setProperty("NxUserAgent", hostAuthReceiving.getUserAgent());
        }

        return auth;
    }

    @Override
    public abstract ProtocolType getProtocolType();

    public abstract void setSyncAdapter(BaseJobSyncAdapter adapter);

    public abstract BaseJobSyncAdapter getSyncAdapter();

    @Override
    public abstract int reloadFolderList(Context context, AccountEntity account);
}

package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobProvision;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Provision;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.repository.AccountRepository;

import java.io.IOException;
import java.util.Properties;

/**
 * EAS Provision: gets the server's policy, acknowledges it and stores the policy key.
 */
public class EasProvision {
    private static final String TAG = "EasProvision";
    /** Policy status: the server has no policy for this device. */
    private static final int POLICY_NONE = 2;

    private final Context mContext;
    private final AccountEntity mAccount;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EasProvision(Context context, AccountEntity account, HostAuthEntity hostAuth, CommandAlarm commandAlarm,
                        OptionResult optionResult, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /**
     * The two phases of Provision: the policy document and a temporary key, applied to the account's policy,
     * then the acknowledgement that gives the final key, stored as the account's security key. A remote wipe
     * asked for instead is carried out on the account's mail and acknowledged.
     *
     * @return 0 when the device is provisioned
     */
    public int run() {
        final EasConnection connection = new EasConnection(mContext, mAccount, mHostAuth, mCommandAlarm, mDomainFactory);
        try {
            final Properties auth = connection.auth();
            final JobProvision policy = new JobProvision(mContext, connection, mDomainFactory, null, false);
            final int status = policy.run(mAccount, auth);
            if (policy.isRemoteWipe()) {
                LogTimber.tag(TAG, mAccount.getId()).w("remote wipe");
                for (MailboxEntity mailbox : mDomainFactory.getMailboxRepository().getMailboxes(mAccount.getId())) {
                    mDomainFactory.getMessageRepository().wipeAll(mailbox);
                }
                new JobProvision(mContext, connection, mDomainFactory, null, true).run(mAccount, auth);
                return EasCommonException.STATUS_PROVISIONING_FAILED;
            }
            if (status == 1 && policy.getPolicyStatus() == POLICY_NONE) {
                return 0;
            }
            if (status != 1 || policy.getPolicyStatus() != 1 || TextUtils.isEmpty(policy.getPolicyKey())) {
                return EasCommonException.STATUS_PROVISIONING_FAILED;
            }
            apply(policy.getPolicyDocument());
            final JobProvision acknowledge = new JobProvision(mContext, connection, mDomainFactory,
                    policy.getPolicyKey(), false);
            if (acknowledge.run(mAccount, auth) != 1 || acknowledge.getPolicyStatus() != 1
                    || TextUtils.isEmpty(acknowledge.getPolicyKey())) {
                return EasCommonException.STATUS_PROVISIONING_FAILED;
            }
            mDomainFactory.getAccountRepository().insertOrUpdateExt(mAccount.getId(), AccountRepository.EXT_SECURITY_KEY,
                    acknowledge.getPolicyKey());
            return 0;
        } catch (IOException e) {
            return EasCommonException.handleException(mContext, TAG, e);
        }
    }

    /** Sets the account's policy from the policy document (HTML mail, attachments, email age). */
    private void apply(ContainerElement document) {
        if (document == null) {
            return;
        }
        if (mAccount.getPolicyKey() == 0) {
            mAccount.setPolicyKey(mAccount.getId());
        }
        final PolicyEntity policy = mDomainFactory.getPolicyRepository().restorePolicyWithIdProxy(mAccount.getPolicyKey());
        policy.setDontAllowHtml("0".equals(document.childValue(Provision.NAMESPACE, "AllowHTMLEmail")));
        policy.setDontAllowAttachments("0".equals(document.childValue(Provision.NAMESPACE, "AttachmentsEnabled")));
        final String lookback = document.childValue(Provision.NAMESPACE, "MaxEmailAgeFilter");
        policy.setMaxEmailLookback(TextUtils.isEmpty(lookback) ? 0 : Integer.parseInt(lookback.trim()));
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.Provision;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.Properties;

/**
 * One phase of Provision (MS-ASPROV): without a key it asks for the policy (its status, a temporary key and
 * the policy document, or a remote wipe); with the temporary key it acknowledges the policy and gets the final
 * key; {@code remoteWipe} acknowledges a remote wipe instead.
 */
public class JobProvision extends Job {
    private static final String NS = Provision.NAMESPACE;
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

    private final String mAcknowledgeKey;
    private final boolean mAcknowledgeWipe;
    private int mPolicyStatus;
    private String mPolicyKey;
    private ContainerElement mPolicyDocument;
    private boolean mRemoteWipe;

    public JobProvision(Context context, CommandNotifier notifier, DomainFactory domainFactory, String acknowledgeKey,
                        boolean acknowledgeWipe) {
        super(context, notifier, domainFactory, "Provision");
        mAcknowledgeKey = acknowledgeKey;
        mAcknowledgeWipe = acknowledgeWipe;
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final Provision.ProvisionElement request = new Provision.ProvisionElement();
        if (mAcknowledgeWipe) {
            request.addChild(new ContainerElement(NS, "RemoteWipe")).addString(NS, "Status", "1");
        } else {
            final Provision.PolicyElement policy = request.addChild(new Provision.PoliciesElement())
                    .addChild(new Provision.PolicyElement());
            policy.addString(NS, "PolicyType", POLICY_TYPE);
            if (mAcknowledgeKey != null) {
                policy.addString(NS, "PolicyKey", mAcknowledgeKey);
                policy.addString(NS, "Status", "1");
            }
        }
        final TopLevelElement response = send(auth, request);
        if (!(response instanceof Provision.ProvisionElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Provision: no answer");
        }
        final Provision.ProvisionElement provision = (Provision.ProvisionElement) response;
        mRemoteWipe = provision.mRemoteWipe != null;
        final Provision.PolicyElement policy = provision.mPolicies == null ? null : provision.mPolicies.mPolicy;
        if (policy != null) {
            mPolicyStatus = policy.mStatus == null ? 0 : intValue(policy.mStatus.value());
            mPolicyKey = policy.mPolicyKey == null ? null : policy.mPolicyKey.value();
            final Element document = policy.mData == null ? null : policy.mData.child(NS, "EASProvisionDoc");
            mPolicyDocument = document instanceof ContainerElement ? (ContainerElement) document : null;
        }
        final StringElement status = provision.mStatus;
        return status == null ? 0 : intValue(status.value());
    }

    /** Status of the policy: 1 ok, 2 no policy for this device, 3-5 refused. */
    public int getPolicyStatus() {
        return mPolicyStatus;
    }

    /** The temporary key (first phase) or the final one (acknowledgement). */
    public String getPolicyKey() {
        return mPolicyKey;
    }

    /** The EASProvisionDoc of the first phase, or null. */
    public ContainerElement getPolicyDocument() {
        return mPolicyDocument;
    }

    /** The server asks the device to wipe itself. */
    public boolean isRemoteWipe() {
        return mRemoteWipe;
    }
}

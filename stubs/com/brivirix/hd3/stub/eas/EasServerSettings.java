// Part of the EAS server stand-in (EasServerStub), for a host that can't be had here: the device policy it
// provisions (two-phase Provision: the policy document with a temporary key, then the final key that every
// later request must carry once a policy is set) and the Settings it answers from its configured user.
package com.brivirix.hd3.stub.eas;

import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EasServerSettings {
    private static final String PROV = "Provision", SET = "Settings";
    private static final String POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

    private Map<String, String> mPolicy;
    private String mTemporaryKey;
    private String mPolicyKey;
    private int mLastKey = 1000;
    private String mPrimaryAddress;
    private final List<String> mAddresses = new ArrayList<>();

    EasServerSettings(String user) {
        mPrimaryAddress = user;
    }

    /** Sets the policy (EASProvisionDoc settings, e.g. "AllowHTMLEmail" -> "0"); devices must provision again. */
    public synchronized void setPolicy(Map<String, String> settings) {
        mPolicy = new LinkedHashMap<>(settings);
        mPolicyKey = null;
    }

    /** The user's primary SMTP address and its other ones. */
    public synchronized void setUser(String primaryAddress, String... otherAddresses) {
        mPrimaryAddress = primaryAddress;
        mAddresses.clear();
        mAddresses.addAll(List.of(otherAddresses));
    }

    /** Whether a request with this X-MS-PolicyKey may pass: any while no policy is set. */
    synchronized boolean accepts(String policyKey) {
        return mPolicy == null || mPolicyKey != null && mPolicyKey.equals(policyKey);
    }

    synchronized TopLevelElement provision(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(PROV, "Provision");
        Element policies = request.child(PROV, "Policies");
        Element in = policies instanceof ContainerElement ? ((ContainerElement) policies).child(PROV, "Policy") : null;
        if (!(in instanceof ContainerElement)) {
            response.addString(PROV, "Status", "2"); // protocol error
            return response;
        }
        ContainerElement policy = (ContainerElement) in;
        response.addString(PROV, "Status", "1");
        ContainerElement out = add(add(response, PROV, "Policies"), PROV, "Policy");
        out.addString(PROV, "PolicyType", policy.childValue(PROV, "PolicyType"));
        String key = policy.childValue(PROV, "PolicyKey");
        if (!POLICY_TYPE.equals(policy.childValue(PROV, "PolicyType"))) {
            out.addString(PROV, "Status", "3");
        } else if (mPolicy == null) {
            out.addString(PROV, "Status", "2");
        } else if (key == null) {
            mTemporaryKey = String.valueOf(++mLastKey);
            out.addString(PROV, "Status", "1");
            out.addString(PROV, "PolicyKey", mTemporaryKey);
            ContainerElement document = add(add(out, PROV, "Data"), PROV, "EASProvisionDoc");
            mPolicy.forEach((name, value) -> document.addString(PROV, name, value));
        } else if (key.equals(mTemporaryKey) && "1".equals(policy.childValue(PROV, "Status"))) {
            mTemporaryKey = null;
            mPolicyKey = String.valueOf(++mLastKey);
            out.addString(PROV, "Status", "1");
            out.addString(PROV, "PolicyKey", mPolicyKey);
        } else {
            out.addString(PROV, "Status", "5"); // policy key mismatch
        }
        return response;
    }

    synchronized TopLevelElement settings(TopLevelElement request) {
        TopLevelElement response = Element.createTopLevel(SET, "Settings");
        response.addString(SET, "Status", "1");
        Element device = request.child(SET, "DeviceInformation");
        if (device != null) {
            boolean set = device instanceof ContainerElement && ((ContainerElement) device).child(SET, "Set") != null;
            add(response, SET, "DeviceInformation").addString(SET, "Status", set ? "1" : "2");
        }
        if (request.child(SET, "UserInformation") != null) {
            ContainerElement user = add(response, SET, "UserInformation");
            user.addString(SET, "Status", "1");
            ContainerElement addresses = add(add(add(add(user, SET, "Get"), SET, "Accounts"), SET, "Account"),
                    SET, "EmailAddresses");
            for (String address : mAddresses) {
                addresses.addString(SET, "SmtpAddress", address);
            }
            addresses.addString(SET, "PrimarySmtpAddress", mPrimaryAddress);
        }
        return response;
    }

    private static ContainerElement add(ContainerElement parent, String namespace, String tag) {
        return parent.addChild((ContainerElement) Element.create(namespace, tag, true));
    }
}

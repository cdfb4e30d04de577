package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 14 (Provision).
 */
public final class Provision {
    public static final String NAMESPACE = "Provision";

    private Provision() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Provision", ProvisionElement::new);
        Element.register(types, NAMESPACE, "Policies", PoliciesElement::new);
        Element.register(types, NAMESPACE, "Policy", PolicyElement::new);
    }

    /** Provision request or response; a RemoteWipe child asks the device to wipe (or acknowledges it). */
    public static class ProvisionElement extends TopLevelElement {
        public StringElement mStatus;
        public PoliciesElement mPolicies;
        public Element mRemoteWipe;

        public ProvisionElement() {
            super(NAMESPACE, "Provision");
        }
    }

    public static class PoliciesElement extends ContainerElement {
        public PolicyElement mPolicy;

        public PoliciesElement() {
            super(NAMESPACE, "Policies");
        }
    }

    /** One policy: its status and key, and in the first phase's answer the policy document (Data). */
    public static class PolicyElement extends ContainerElement {
        public StringElement mStatus;
        public StringElement mPolicyKey;
        public ContainerElement mData;

        public PolicyElement() {
            super(NAMESPACE, "Policy");
        }
    }
}

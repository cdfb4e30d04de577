package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.PolicyEntity;

import java.util.HashMap;
import java.util.Map;

/** Security policies by policy key; a key not seen before gets a new (unrestricted) policy. */
public class PolicyRepository {
    private final Map<Long, PolicyEntity> mPolicies = new HashMap<>();

    public synchronized PolicyEntity restorePolicyWithIdProxy(long policyKey) {
        PolicyEntity policy = mPolicies.get(policyKey);
        if (policy == null) {
            policy = new PolicyEntity();
            mPolicies.put(policyKey, policy);
        }
        return policy;
    }
}

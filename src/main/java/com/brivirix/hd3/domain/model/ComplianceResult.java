package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.restriction.ICompliance;

/** Device id and compliance settings that came with the server's OPTIONS answer. */
public final class ComplianceResult {
    private final String mDeviceId;
    private final ICompliance mCompliance;

    public ComplianceResult(String deviceId, ICompliance compliance) {
        mDeviceId = deviceId;
        mCompliance = compliance;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public ICompliance getCompliance() {
        return mCompliance;
    }
}

package com.brivirix.hd3.domain.model;

/** Answer to an EAS OPTIONS request. useProvision / useSetting are "T" when Provision / Settings must follow. */
public final class OptionResult {
    private final int mStatusCode;
    private final String mProtocolVersion;
    private final String mUseProvision;
    private final String mUseSetting;
    private final String mExtraData;
    private final ComplianceResult mComplianceResult;

    public OptionResult(int statusCode, String protocolVersion, String useProvision, String useSetting,
                        String extraData, ComplianceResult complianceResult) {
        mStatusCode = statusCode;
        mProtocolVersion = protocolVersion;
        mUseProvision = useProvision;
        mUseSetting = useSetting;
        mExtraData = extraData;
        mComplianceResult = complianceResult;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public String getUseProvision() {
        return mUseProvision;
    }

    public String getUseSetting() {
        return mUseSetting;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public ComplianceResult getComplianceResult() {
        return mComplianceResult;
    }
}

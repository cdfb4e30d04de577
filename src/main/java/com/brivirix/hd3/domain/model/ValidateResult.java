package com.brivirix.hd3.domain.model;

/** Outcome of validating an account's server settings. */
public final class ValidateResult {
    private Integer mResultCode;
    private Integer mErrorCode;
    private String mProtocolVersion;
    private String mServerType;
    private String mDisplayName;
    private String mPersonaId;
    private byte[] mPhotoData;
    private String mEwsUrl;
    private String mNfalValue;

    /** Result code (-1 = validated, otherwise a messaging exception type); null when not reached. */
    public Integer getResultCode() {
        return mResultCode;
    }

    public void setResultCode(Integer resultCode) {
        mResultCode = resultCode;
    }

    /** HTTP / transport error of the last request, or null. */
    public Integer getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(Integer errorCode) {
        mErrorCode = errorCode;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        mProtocolVersion = protocolVersion;
    }

    /** One of the ServerType names. */
    public String getServerType() {
        return mServerType;
    }

    public void setServerType(String serverType) {
        mServerType = serverType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getPersonaId() {
        return mPersonaId;
    }

    public void setPersonaId(String personaId) {
        mPersonaId = personaId;
    }

    public byte[] getPhotoData() {
        return mPhotoData;
    }

    public void setPhotoData(byte[] photoData) {
        mPhotoData = photoData;
    }

    public String getEwsUrl() {
        return mEwsUrl;
    }

    public void setEwsUrl(String ewsUrl) {
        mEwsUrl = ewsUrl;
    }

    public String getNfalValue() {
        return mNfalValue;
    }

    public void setNfalValue(String nfalValue) {
        mNfalValue = nfalValue;
    }
}

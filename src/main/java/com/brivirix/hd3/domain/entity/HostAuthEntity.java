package com.brivirix.hd3.domain.entity;

/**
 * Server connection settings and credentials of an account.
 */
public class HostAuthEntity {
    // Bits of flags.
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TRUST_ALL = 0x08;
    public static final int FLAG_SNI = 0x20;

    /** Auth scheme (type) of OAuth 2.0 bearer tokens: extra1 = access token, extra2 = refresh token. */
    public static final String AUTH_TYPE_OAUTH = "OAuth";

    private long mId = -1;
    private String mAddress;
    private int mPort;
    private int mFlags;
    private String mLoginId;
    private SecretString mPassword;
    private String mType;
    private SecretString mExtra1;
    private SecretString mExtra2;
    private String mClientCertAlias;
    private String mDeviceType;
    private String mUserAgent;
    private String mUserAgentExtra;
    private String mIp;
    /** Proxy as "host:port"; empty = none. */
    private String mProxyInfo;
    private String mTempEmailAddress;
    private String mNfalToken;

    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }

    public boolean shouldTrustAllServerCerts() {
        return (mFlags & FLAG_TRUST_ALL) != 0;
    }

    public boolean shouldUseSNI() {
        return (mFlags & FLAG_SNI) != 0;
    }

    public boolean isOAuthType() {
        return AUTH_TYPE_OAUTH.equalsIgnoreCase(mType);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /** Server host name. */
    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public String getLoginId() {
        return mLoginId;
    }

    public void setLoginId(String loginId) {
        mLoginId = loginId;
    }

    public SecretString getPassword() {
        return mPassword;
    }

    public void setPassword(SecretString password) {
        mPassword = password;
    }

    /** Auth scheme; empty = basic. */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public SecretString getExtra1() {
        return mExtra1;
    }

    public void setExtra1(SecretString extra1) {
        mExtra1 = extra1;
    }

    public SecretString getExtra2() {
        return mExtra2;
    }

    public void setExtra2(SecretString extra2) {
        mExtra2 = extra2;
    }

    public String getClientCertAlias() {
        return mClientCertAlias;
    }

    public void setClientCertAlias(String clientCertAlias) {
        mClientCertAlias = clientCertAlias;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public void setUserAgent(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgentExtra() {
        return mUserAgentExtra;
    }

    public void setUserAgentExtra(String userAgentExtra) {
        mUserAgentExtra = userAgentExtra;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        mIp = ip;
    }

    public String getProxyInfo() {
        return mProxyInfo;
    }

    public void setProxyInfo(String proxyInfo) {
        mProxyInfo = proxyInfo;
    }

    public String getTempEmailAddress() {
        return mTempEmailAddress;
    }

    public void setTempEmailAddress(String tempEmailAddress) {
        mTempEmailAddress = tempEmailAddress;
    }

    public String getNfalToken() {
        return mNfalToken;
    }

    public void setNfalToken(String nfalToken) {
        mNfalToken = nfalToken;
    }
}

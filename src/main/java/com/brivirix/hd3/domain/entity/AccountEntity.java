package com.brivirix.hd3.domain.entity;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.consts.AccountProtocolType;
import com.brivirix.hd3.domain.model.FocusedServiceType;
import com.brivirix.hd3.domain.model.ServerType;

/**
 * A mail account: identity, protocol and the account-wide sync settings.
 */
public class AccountEntity {
    public static final int PROTOCOL_EAS = 0;
    public static final int PROTOCOL_IMAP = 1;
    public static final int PROTOCOL_EWS = 2;
    public static final int PROTOCOL_GMAIL = 3;

    /** Bit of extraFlags: the account has contact folders. */
    public static final int EXTRA_FLAG_HAS_CONTACT_FOLDERS = 0x40;

    private static final String OFFICE365_HOST = "outlook.office365.com";

    private long mId = -1;
    private String mEmailAddress;
    private int mProtocolType;
    private String mProtocolVersion;
    private String mServerType;
    private String mSyncKey;
    private String mDeviceId;
    private int mFlags;
    private int mExtraFlags;
    private long mHostAuthKeyRecv;
    private long mPolicyKey;
    private PolicyEntity mPolicy;
    private int mSyncLookback;
    private int mCalendarInterval;
    private int mBodyTruncationSize;
    private int mMessageFormat;
    private long mNewSignatureKey = -1;
    private long mReplySignatureKey = -1;
    private String mAlias;
    private boolean mSyncSMS;
    private boolean mUseHexFormatDeviceId;
    private boolean mUsePlainQuery;
    private boolean mUserAllowHtmlEmail = true;
    private boolean mUseSystemBackgroundData = true;
    private String mEwsUrl;
    private boolean mEwsUseTrustAll;
    private String mExchangeBuildNumber;
    private FocusedServiceType mFocusedServiceType;
    private boolean mCalendarMigrated = true;
    private boolean mContactMigrated = true;
    private boolean mServerMigration;
    private boolean mInitTempFocusedInbox;
    private boolean mInitTempPrimaryInbox;

    public AccountEntity() {
    }

    /** Android AccountManager type of this account's protocol. */
    public String getAccountManagerType() {
        return AccountProtocolType.INSTANCE.getType(mProtocolType);
    }

    public boolean isActiveSync() {
        return mProtocolType == PROTOCOL_EAS;
    }

    public boolean isEWSProtocolType() {
        return mProtocolType == PROTOCOL_EWS;
    }

    public boolean isGmailProtocolType() {
        return mProtocolType == PROTOCOL_GMAIL;
    }

    /** Exchange server account (ActiveSync or EWS). */
    public boolean isExchangeProtocolType() {
        return mProtocolType == PROTOCOL_EAS || mProtocolType == PROTOCOL_EWS;
    }

    /** Personal mail account (IMAP or Gmail). */
    public boolean isPersonalProtocolType() {
        return mProtocolType == PROTOCOL_IMAP || mProtocolType == PROTOCOL_GMAIL;
    }

    /** No folder hierarchy synced yet (empty or "0" sync key). */
    public boolean isInitialSyncKey() {
        return TextUtils.isEmpty(mSyncKey) || "0".equals(mSyncKey);
    }

    public boolean isSaved() {
        return mId != -1;
    }

    public boolean hasContactFolders() {
        return (mExtraFlags & EXTRA_FLAG_HAS_CONTACT_FOLDERS) != 0;
    }

    public boolean isOffice365Server(HostAuthEntity hostAuth) {
        if (ServerType.isOffice365Server(mServerType)) {
            return true;
        }
        return hostAuth != null && OFFICE365_HOST.equalsIgnoreCase(hostAuth.getAddress());
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public int getProtocolType() {
        return mProtocolType;
    }

    public void setProtocolType(int protocolType) {
        mProtocolType = protocolType;
    }

    public String getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        mProtocolVersion = protocolVersion;
    }

    public String getServerType() {
        return mServerType;
    }

    public void setServerType(String serverType) {
        mServerType = serverType;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public void setSyncKey(String syncKey) {
        mSyncKey = syncKey;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getExtraFlags() {
        return mExtraFlags;
    }

    public void setExtraFlags(int extraFlags) {
        mExtraFlags = extraFlags;
    }

    public long getHostAuthKeyRecv() {
        return mHostAuthKeyRecv;
    }

    public void setHostAuthKeyRecv(long hostAuthKeyRecv) {
        mHostAuthKeyRecv = hostAuthKeyRecv;
    }

    public long getPolicyKey() {
        return mPolicyKey;
    }

    public void setPolicyKey(long policyKey) {
        mPolicyKey = policyKey;
    }

    public PolicyEntity getPolicy() {
        return mPolicy;
    }

    public void setPolicy(PolicyEntity policy) {
        mPolicy = policy;
    }

    public int getSyncLookback() {
        return mSyncLookback;
    }

    public void setSyncLookback(int syncLookback) {
        mSyncLookback = syncLookback;
    }

    public int getCalendarInterval() {
        return mCalendarInterval;
    }

    public void setCalendarInterval(int calendarInterval) {
        mCalendarInterval = calendarInterval;
    }

    public int getBodyTruncationSize() {
        return mBodyTruncationSize;
    }

    public void setBodyTruncationSize(int bodyTruncationSize) {
        mBodyTruncationSize = bodyTruncationSize;
    }

    public int getMessageFormat() {
        return mMessageFormat;
    }

    public void setMessageFormat(int messageFormat) {
        mMessageFormat = messageFormat;
    }

    public long getNewSignatureKey() {
        return mNewSignatureKey;
    }

    public void setNewSignatureKey(long newSignatureKey) {
        mNewSignatureKey = newSignatureKey;
    }

    public long getReplySignatureKey() {
        return mReplySignatureKey;
    }

    public void setReplySignatureKey(long replySignatureKey) {
        mReplySignatureKey = replySignatureKey;
    }

    public String getAlias() {
        return mAlias;
    }

    /** Alias addresses, packed. */
    public void setAlias(String alias) {
        mAlias = alias;
    }

    public boolean getSyncSMS() {
        return mSyncSMS;
    }

    public void setSyncSMS(boolean syncSMS) {
        mSyncSMS = syncSMS;
    }

    public boolean getUseHexFormatDeviceId() {
        return mUseHexFormatDeviceId;
    }

    public void setUseHexFormatDeviceId(boolean useHexFormatDeviceId) {
        mUseHexFormatDeviceId = useHexFormatDeviceId;
    }

    public boolean getUsePlainQuery() {
        return mUsePlainQuery;
    }

    public void setUsePlainQuery(boolean usePlainQuery) {
        mUsePlainQuery = usePlainQuery;
    }

    public boolean getUserAllowHtmlEmail() {
        return mUserAllowHtmlEmail;
    }

    public void setUserAllowHtmlEmail(boolean userAllowHtmlEmail) {
        mUserAllowHtmlEmail = userAllowHtmlEmail;
    }

    public boolean getUseSystemBackgroundData() {
        return mUseSystemBackgroundData;
    }

    public void setUseSystemBackgroundData(boolean useSystemBackgroundData) {
        mUseSystemBackgroundData = useSystemBackgroundData;
    }

    public String getEwsUrl() {
        return mEwsUrl;
    }

    public void setEwsUrl(String ewsUrl) {
        mEwsUrl = ewsUrl;
    }

    public boolean getEwsUseTrustAll() {
        return mEwsUseTrustAll;
    }

    public void setEwsUseTrustAll(boolean ewsUseTrustAll) {
        mEwsUseTrustAll = ewsUseTrustAll;
    }

    public String getExchangeBuildNumber() {
        return mExchangeBuildNumber;
    }

    public void setExchangeBuildNumber(String exchangeBuildNumber) {
        mExchangeBuildNumber = exchangeBuildNumber;
    }

    public FocusedServiceType getFocusedServiceType() {
        return mFocusedServiceType;
    }

    public void setFocusedServiceType(FocusedServiceType focusedServiceType) {
        mFocusedServiceType = focusedServiceType;
    }

    public boolean isCalendarMigrated() {
        return mCalendarMigrated;
    }

    public void setCalendarMigrated(boolean calendarMigrated) {
        mCalendarMigrated = calendarMigrated;
    }

    public boolean isContactMigrated() {
        return mContactMigrated;
    }

    public void setContactMigrated(boolean contactMigrated) {
        mContactMigrated = contactMigrated;
    }

    /** The account was moved to another server and must sign in again. */
    public boolean isServerMigration() {
        return mServerMigration;
    }

    public void setServerMigration(boolean serverMigration) {
        mServerMigration = serverMigration;
    }

    public boolean isInitTempFocusedInbox() {
        return mInitTempFocusedInbox;
    }

    public void setInitTempFocusedInbox(boolean initTempFocusedInbox) {
        mInitTempFocusedInbox = initTempFocusedInbox;
    }

    public boolean isInitTempPrimaryInbox() {
        return mInitTempPrimaryInbox;
    }

    public void setInitTempPrimaryInbox(boolean initTempPrimaryInbox) {
        mInitTempPrimaryInbox = initTempPrimaryInbox;
    }

    @Override
    public String toString() {
        return "AccountEntity{id=" + mId + ", protocolType=" + mProtocolType + "}";
    }
}

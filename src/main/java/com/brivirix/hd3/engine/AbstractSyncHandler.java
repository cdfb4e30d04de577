/*
 * Shared base for sync handlers that holds one account's connection settings, its repositories and
 * a stop flag, and tracks the request currently being executed. The command callbacks record the
 * pending request and arm a watchdog alarm through CommandAlarm when a request is prepared, then
 * clear both once it has executed. stop() either aborts that pending request or, with none in
 * flight, sets a flag that isStopped() reports. getAuth() gathers host, account, device id,
 * protocol version, proxy and an optional policy key into a Properties bag for the connection
 * layer, and static helpers translate sync status codes into mail and UI error codes.
 */
package com.brivirix.hd3.engine;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.protocol.request.RequestPing;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionRequestBase;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ProxyInfo;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.Properties;

/**
 * Provides common services/functionality for the various sync handlers.
 */
public abstract class AbstractSyncHandler implements CommandNotifier {
    private static final String TAG = "SyncHandler";

    /**
     * Durations in milliseconds: SECONDS is 1000, so MINUTES is 60000, HOURS 3600000 and DAYS
     * 86400000, which still fits in an int.
     */
    public static final int SECONDS = 1000;
    public static final int MINUTES = 60 * SECONDS;
    public static final int HOURS = 60 * MINUTES;
    public static final int DAYS = 24 * HOURS;

    /**
     * stop() acts only on ABORT and RESTART; NONE is the initial value and means no stop has been
     * requested.
     */
    public static final int STOPPED_REASON_NONE = 0;
    public static final int STOPPED_REASON_ABORT = 1;
    public static final int STOPPED_REASON_RESTART = 2;

    /**
     * Slack added to a request's own timeout before the watchdog alarm fires; PING requests get
     * PING_TIMEOUT_ADDITIONAL_ALLOWANCE on top of this.
     */
    private static final int WATCHDOG_TIMEOUT_ALLOWANCE = 30*SECONDS;
    private static final long PING_TIMEOUT_ADDITIONAL_ALLOWANCE = 30*SECONDS;

    protected static final int MAX_OOM_LOOPING_COUNT = 2;
    protected static final int MAX_ENTITY_TOO_LARGE_LOOPING_COUNT = 2;

    protected final Context mContext;
    protected final HostAuthEntity mHostAuth;
    protected final AccountEntity mAccount;

    /**
     * Every repository and the sync manager are taken once from the DomainFactory in the
     * constructor and shared by all methods.
     */
    protected final CommandAlarm mCommandAlarm;
    protected final DomainFactory mDomainFactory;
    protected final AccountRepository mAccountRepository;
    protected final MessageRepository mMessageRepository;
    protected final MailboxRepository mMailboxRepository;
    protected final HostAuthRepository mHostAuthRepository;
    protected final SyncServiceManager mSyncServiceManager;

    /**
     * Request currently being executed; it is set in onRequestPrepared, cleared in
     * onRequestExecuted, and read by stop() to decide whether to abort it. Every read and write
     * happens under mLockObject.
     */
    private NxConnectionRequestBase mPendingRequest = null;
    private final Object mLockObject = new Object();

    /**
     * Set only by stop() when no request is pending; nothing in this class resets it.
     */
    private boolean mStopped = false;
    // Reason of the last stop request; one of the STOPPED_REASON_* values
    private int mStoppedReason = STOPPED_REASON_NONE;
    /**
     * Parsed numeric protocol version; mProtocolVersionIsSet tells whether it came from a real
     * value or from the 2.5 fallback.
     */
    private double mProtocolVersion = 0.0D;
    private boolean mProtocolVersionIsSet = false;
    /**
     * Cached device id, recomputed by getDeviceId() on each call.
     */
    private String mDeviceId = null;

    /**
     * Maps a sync service status code to a mail error code.
     */
    public static int convertErrorCode(final int errorCode) {
        // Status codes with no case below, for example 5, 11 or 13, fall through and keep this
        // default.
        int result = 65666;

        switch (errorCode) {
            // Several status codes share one result: 3, 10 and 14 all return 65568, and 2 and 15
            // both return 65664.
            case 0:
            case 1:
                result = 0;
                break;

            case 2:
            case 15:
                result = 65664;
                break;

            case 3:
                result = 65568;
                break;

            case 4:
                result = 65558;
                break;

            case 6:
                result = 65559;
                break;

            case 7:
                result = 65561;
                break;

            case 8:
                result = 65651;
                break;

            case 9:
                result = 65652;
                break;

            case 10:
                result = 65568;
                break;

            case 12:
                result = 65616;
                break;

            case 14:
                result = 65568;
                break;

            case 20:
                result = 65570;
                break;

            case 22:
                result = 65690;
                break;

            case 23:
                result = 65692;
                break;
        }

        return result;
    }

    /**
     * Maps a sync service status code to an error code shown in the UI.
     */
    public static int convertUiErrorCode(final int errorCode) {
        int result;

        // Unlike convertErrorCode, 2 and 15 map to 0 here, and any code not listed, such as 16 or
        // 22, takes the default 103.
        switch (errorCode) {
            case 0:
            case 1:
            case 2:
            case 15:
                result = 0;
                break;

            case 3:
                result = 1;
                break;

            case 4:
                result = 2;
                break;

            case 5:
            case 13:
            case 14:
            case 19:
                result = 5;
                break;

            case 6:
                result = 3;
                break;

            case 7:
            case 9:
                result = 102;
                break;

            case 8:
                result = 101;
                break;

            case 10:
                result = 105;
                break;

            case 11:
                result = 104;
                break;

            case 12:
                result = 100;
                break;

            case 20:
                result = 7;
                break;

            case 23:
                result = 108;
                break;

            default:
                result = 103;
        }

        return result;
    }

    /**
     * Create a SyncHandler for the indicated account and context
     * @param context the caller's context
     * @param account the account to serve
     * @param hostAuth the host auth used for the connection
     * @param commandAlarm a CommandAlarm instance we can use to set alarms
     * @param domainFactory the source of repositories and managers
     */
    public AbstractSyncHandler(final Context context, final AccountEntity account, final HostAuthEntity hostAuth, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        // domainFactory must be non-null because the repositories are pulled from it here. The
        // account's stored protocol version is applied last, and a null version there falls back
        // to 2.5.
        mContext = context;
        mHostAuth = hostAuth;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mAccountRepository = domainFactory.getAccountRepository();
        mMessageRepository = domainFactory.getMessageRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mSyncServiceManager = domainFactory.getSyncServiceManager();

        setProtocolVersion(account.getProtocolVersion());
    }

    public AbstractSyncHandler(final Context context, final AccountEntity account, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        // Resolves the host auth from the account's receive host auth key before delegating, so
        // account must be non-null here as well.
        this(context, account, domainFactory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv()), commandAlarm, domainFactory);
    }

    /**
     * Set the protocol version for this sync handler.  If the protocol version is unknown, or
     * currently undefined, null should be passed.
     *
     * @param protocolVersion the protocol version to set
     * @return true if the protocol version changed; false otherwise
     */
    public boolean setProtocolVersion(String protocolVersion) {
        // The flag is computed before null is replaced by the 2.5 fallback, so
        // isProtocolVersionSet() stays false while the version is only assumed.
        mProtocolVersionIsSet = (protocolVersion != null);
        if (protocolVersion == null) {
            // Assume EAS 2.5 if the version hasn't been set
            protocolVersion = "2.5";
        }
        final double oldProtocolVersion = mProtocolVersion;
        this.mProtocolVersion = EASVersion.getProtocolVersionDouble(protocolVersion);
        // Example: a second call with the same string returns false, while a string that parses to
        // a different double returns true.
        return (oldProtocolVersion != mProtocolVersion);
    }

    /**
     * @return the current protocol version for this sync handler
     */
    public double getProtocolVersion() {
        return mProtocolVersion;
    }

    /**
     * Set the abort or restart flag for the current sync.
     */
    public synchronized void stop(final int reason) {
        // Reasons outside 1..2, including STOPPED_REASON_NONE, are ignored and leave both the flag
        // and the stored reason untouched.
        if (reason < STOPPED_REASON_ABORT || reason > STOPPED_REASON_RESTART) {
            return;
        }
        synchronized (mLockObject) {
            // The reason is recorded in both branches. With a request in flight, the stop is
            // delivered by aborting that request and mStopped is left as it was; otherwise the
            // flag is set for the next isStopped() call.
            boolean isAborting = mPendingRequest != null;
            LogTimber.tag(TAG).v("%s with reason %d", isAborting ? "Interrupt" : "Stop next", reason);
            mStoppedReason = reason;
            if (isAborting) {
                mPendingRequest.abort();
            } else {
                mStopped = true;
            }
        }
    }

    /**
     * Return whether the current sync is stopped.
     */
    public synchronized boolean isStopped() {
        // Reflects only stops requested while no request was pending; a stop that aborted a
        // request shows up only in getStoppedReason().
        return mStopped;
    }

    /**
     * Return the reason the current sync is stopped.  These are the STOPPED_REASON_* values.
     */
    public synchronized int getStoppedReason() {
        return mStoppedReason;
    }

    @Override
    public void onRequestPrepared(NxCommonRequest request, int timeout) {
        synchronized (mLockObject) {
            // Recorded before the alarm is set, so a concurrent stop() can already abort this
            // request.
            mPendingRequest = request;
        }

        // Example: a timeout of 60000 gives an alarmTime of 90000, and a PING gets 120000.
        long alarmTime = timeout + WATCHDOG_TIMEOUT_ALLOWANCE;
        long id = System.currentTimeMillis();
        // Special handling for PING (allow for "long hold")
        if (request instanceof RequestPing) {
            // PING gets an alarm even when timeout is -1, in which case the value works out to -1
            // + 30000 + 30000 = 59999.
            mCommandAlarm.setAlarm(id, request, alarmTime + PING_TIMEOUT_ADDITIONAL_ALLOWANCE);
        } else if (-1 != timeout) {
            // Requests other than PING are watched only when timeout is not -1.
            mCommandAlarm.setAlarm(id, request, alarmTime);
        }
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeout) {
        synchronized (mLockObject) {
            // Cleared before the alarm, so a later stop() sets the flag instead of aborting a
            // finished request.
            mPendingRequest = null;
        }
        mCommandAlarm.clearAlarm(request);
    }

    /**
     * Nothing happens when a response is prepared; request tracking ends in onRequestExecuted.
     */
    @Override
    public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
    }

    public boolean isProtocolVersionSet() {
        return mProtocolVersionIsSet;
    }

    /**
     * Send a message
     * @param account the account whose outbox contains the message
     * @param msg the message
     */
    public void sendMessage(final AccountEntity account, final MessageEntity msg) {
        // 4 is the outbox mailbox type
        long mailboxId = mMailboxRepository.findMailboxOfType(account.getId(),
                MailboxEntity.TYPE_OUTBOX);
        // -1 from findMailboxOfType means the account has no outbox yet, so one is created and
        // saved to obtain its id.
        if (mailboxId == -1L) {
            // Create an outbox for this account
            LogTimber.tag(TAG).v("No outbox for account %d, creating it", account.getId());
            MailboxEntity outbox = mMailboxRepository.newSystemMailbox(
                    account.getId(), MailboxEntity.TYPE_OUTBOX);
            mMailboxRepository.save(outbox);
            mailboxId = outbox.getId();

        }
        // The message is filed in the given account's outbox and saved, and only then is a sync
        // requested for that mailbox by email address, protocol type and mailbox id.
        msg.setMailboxKey(mailboxId);
        msg.setAccountKey(account.getId());
        mMessageRepository.save(msg);
        mSyncServiceManager.requestSyncForMailbox(account.getEmailAddress(), account.getProtocolType(), mailboxId);
    }


    /**
     * Uses the same outbox lookup and creation as sendMessage but files no message; it only
     * requests a sync of the outbox.
     */
    public void sendV16CalendarMeetingResponse(final AccountEntity account) {
        // 4 is the outbox mailbox type
        long mailboxId = mMailboxRepository.findMailboxOfType(account.getId(),
                MailboxEntity.TYPE_OUTBOX);
        if (mailboxId == -1L) {
            // Create an outbox for this account
            LogTimber.tag(TAG).v("No outbox for account %d, creating it", account.getId());
            MailboxEntity outbox = mMailboxRepository.newSystemMailbox(
                    account.getId(), MailboxEntity.TYPE_OUTBOX);
            mMailboxRepository.save(outbox);
            mailboxId = outbox.getId();

        }

        mSyncServiceManager.requestSyncForMailbox(account.getEmailAddress(), account.getProtocolType(), mailboxId);
    }

    protected String getDeviceId() {
        // If we have an account here, check for an existing device id
        if (mAccount != null) {
            // An empty stored id counts as absent, and the account's value overrides any id cached
            // by an earlier call.
            mDeviceId = TextUtils.isEmpty(mAccount.getDeviceId()) ? null : mAccount.getDeviceId();
        }
        // If it's null or if there is no account, we will either use the default device id
        // from the repository, or it will be "0".
        if (mDeviceId == null) {
            // Fallback order: the account's id, then the repository default, then the literal "0".
            mDeviceId = mAccountRepository.getDefaultDeviceId();
            if (mDeviceId == null) {
                LogTimber.tag(TAG).e("Could not get device id, defaulting to '0'");
                mDeviceId = "0";
            }
        }
        return mDeviceId;
    }

    protected void refreshOAuthIfNeed() {
        // Only OAuth host auths are refreshed: the two extra fields are copied from the stored
        // record into this in-memory instance so getAuth sends current values. Nothing changes if
        // the record is not found.
        if (mHostAuth != null && mHostAuth.isOAuthType()) {
            HostAuthEntity latestData = mHostAuthRepository.getHostAuthWithId(mHostAuth.getId());
            if (latestData != null) {
                mHostAuth.setExtra1(latestData.getExtra1());
                mHostAuth.setExtra2(latestData.getExtra2());
            }
        }
    }

    /**
     * Return the connection properties for this Account
     */
    protected Properties getAuth(boolean withPolicyKey) {
        // The resolved device id is also written back to the account further down.
        mDeviceId = getDeviceId();
        Properties auth = new Properties();
        // Null string fields become empty strings, since Properties.setProperty throws on a null
        // value.
        auth.setProperty("User", (mHostAuth.getLoginId() == null) ? "" :
            mHostAuth.getLoginId());
        auth.setProperty("Password", (mHostAuth.getPassword() == null) ? "" :
            mHostAuth.getPassword().toInsecureString());
        auth.setProperty("Host", (mHostAuth.getAddress() == null) ? "" :
                mHostAuth.getAddress());
        auth.setProperty("ClientCertAlias", (mHostAuth.getClientCertAlias() == null) ? "" :
                mHostAuth.getClientCertAlias());
        auth.setProperty("HostAuthId", String.valueOf(mHostAuth.getId()));
        // Port is added only when it is non-zero, and the optional text fields below are skipped
        // when empty, so readers must treat a missing key as unset.
        if (mHostAuth.getPort() != 0) {
            auth.setProperty("Port", String.valueOf(mHostAuth.getPort()));
        }
        if (!TextUtils.isEmpty(mHostAuth.getDeviceType())) {
            auth.setProperty("DeviceType", mHostAuth.getDeviceType());
        }
        if (!TextUtils.isEmpty(mHostAuth.getUserAgent())) {
            auth.setProperty("UserAgent", mHostAuth.getUserAgent());
        }
        if (!TextUtils.isEmpty(mHostAuth.getUserAgentExtra())) {
            auth.setProperty("UserAgentExtra", mHostAuth.getUserAgentExtra());
        }
        if (!TextUtils.isEmpty(mHostAuth.getIp())) {
            auth.setProperty("IP", mHostAuth.getIp());
        }

        if (mAccount != null) {
            String serverType = "";
            if (!TextUtils.isEmpty(mAccount.getServerType())) {
                serverType = mAccount.getServerType();
            }
            auth.setProperty("ServerType", serverType);

            // Pass the plain query code.
            auth.setProperty("UsePlainQueryOnly", mAccount.getUsePlainQuery() ? "T" : "F");
            // Pass the device id format.
            auth.setProperty("useHexFormatDeviceId", mAccount.getUseHexFormatDeviceId() ? "T" : "F");
        }

        // The resolved id is stored on the in-memory account, so the next getDeviceId() call reads
        // it from there.
        auth.setProperty("DeviceId", mDeviceId);
        if (mAccount != null) {
            mAccount.setDeviceId(mDeviceId);
        }

        // EAS 2.5 while the version isn't stored, as setProtocolVersion assumes
        String protocolVersion = "2.5";
        // Unlike mProtocolVersion, this reads the string stored on the account on every call, so
        // it ignores a later setProtocolVersion call.
        if (mAccount != null && !TextUtils.isEmpty(mAccount.getProtocolVersion())) {
            protocolVersion = mAccount.getProtocolVersion();
        }
        boolean ssl = mHostAuth.shouldUseSsl();
        boolean trust = mHostAuth.shouldTrustAllServerCerts();
        boolean useSni = mHostAuth.shouldUseSNI();

        auth.setProperty("MS-ASProtocolVersion", protocolVersion);
        // Flags are encoded here as "T"/"F", whereas the subclass writes "true"/"false" for
        // NxTrustAll.
        auth.setProperty("UseSSL", ssl ? "T" : "F");
        auth.setProperty("UseTrustSSL", trust ? "T" : "F");
        auth.setProperty("useSNI", useSni ? "T" : "F");

        auth.setProperty("authScheme", TextUtils.isEmpty(mHostAuth.getType()) ? "" : mHostAuth.getType());
        auth.setProperty("authExtra1", TextUtils.isEmpty(mHostAuth.getExtra1()) ? "" : mHostAuth.getExtra1().toInsecureString());
        auth.setProperty("authExtra2", TextUtils.isEmpty(mHostAuth.getExtra2()) ? "" : mHostAuth.getExtra2().toInsecureString());

        if (mAccount != null) {
            auth.setProperty("AccountId", String.valueOf(mAccount.getId()));
        }

        // Handle a proxy setting
        ProxyInfo proxy = ProxyInfo.createProxy(mHostAuth.getProxyInfo());
        // Proxy keys are added only when the parsed proxy is not ProxyInfo.NONE.
        if (proxy != ProxyInfo.NONE) {
            auth.setProperty("UseProxy", "T");
            auth.setProperty("ProxyHostPort", String.valueOf(proxy.getPort()));
            auth.setProperty("ProxyHostUrl", proxy.getHost());
        }

        // pass the PolicyKey, if requested.
        if (withPolicyKey) {
            // The policy key stays "0" when there is no account or the repository returns an empty
            // key.
            String key = "0";
            if (mAccount != null) {
                key = mAccountRepository.getSecurityKey(mAccount.getId());
                if (TextUtils.isEmpty(key)) {
                    key = "0";
                }
            }

            auth.setProperty("X-MS-PolicyKey", key);
        }

        return auth;
    }

    public AccountEntity getAccount() {
        return mAccount;
    }
    public Context getContext() {
        return mContext;
    }

    public String getHostAddress() {
        return mHostAuth.getAddress();
    }

    public boolean isUrgencyStop() {
        // Delegates to the alarm helper; this class keeps no urgency state of its own.
        return mCommandAlarm.isUrgencyStop();
    }

    protected CommandAlarm getCommandAlarm() {
        return mCommandAlarm;
    }

    public DomainFactory getDomainFactory() {
        return mDomainFactory;
    }
}

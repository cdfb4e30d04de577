package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobProvision;
import com.brivirix.hd3.api.activesync.job.JobValidate;
import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.status.EasGlobalError;
import com.brivirix.hd3.domain.status.NxHTTP;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

/**
 * Checks an EAS server (OPTIONS, then a FolderSync) and keeps what it told about itself.
 */
public class EasValidate {
    private static final String TAG = "EasValidate";
    /** Protocol versions this client speaks, oldest first. */
    private static final List<String> VERSIONS = Arrays.asList("12.0", "12.1", "14.0", "14.1", "16.0", "16.1");
    // ValidateResult codes (the mail app's messaging exception types)
    private static final int RESULT_OK = -1;
    private static final int RESULT_IO_ERROR = 1;
    private static final int RESULT_AUTHENTICATION_FAILED = 5;
    private static final int RESULT_SECURITY_POLICIES_REQUIRED = 7;
    private static final int RESULT_SECURITY_POLICIES_UNSUPPORTED = 8;
    private static final int RESULT_PROTOCOL_VERSION_UNSUPPORTED = 9;

    private final Context mContext;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final AccountEntity mAccount;
    private final AccountRepository mAccountRepository;
    private final DomainFactory mDomainFactory;

    public EasValidate(Context context, HostAuthEntity hostAuth, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mAccount = null;
        mAccountRepository = domainFactory.getAccountRepository();
        mDomainFactory = domainFactory;
    }

    /** Same server and alarm as {@code other}, for an existing account. */
    public EasValidate(Context context, EasValidate other, AccountEntity account, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = other.mHostAuth;
        mCommandAlarm = other.mCommandAlarm;
        mAccount = account;
        mAccountRepository = domainFactory.getAccountRepository();
        mDomainFactory = domainFactory;
    }

    /**
     * Sends OPTIONS: protocol versions and commands the server offers. The highest version both sides speak
     * becomes the account's when it has none yet.
     */
    public OptionResult doOptions(long accountId) {
        final AccountEntity account = findAccount(accountId);
        final AccountEntity probe = probe(account, VERSIONS.get(0));
        try {
            final EasConnection connection = connection(probe);
            final NxCommonResponse response = EasRequest.options(connection.auth()).execute(connection);
            final List<String> offered = Arrays.asList(Objects.toString(NxHTTP.headerValue(response.getHeaders(), "MS-ASProtocolVersions"), "")
                    .replace(" ", "").split(","));
            String version = null;
            for (String ours : VERSIONS) {
                version = offered.contains(ours) ? ours : version;
            }
            if (account != null && version != null && TextUtils.isEmpty(account.getProtocolVersion())) {
                account.setProtocolVersion(version);
            }
            final List<String> commands = Arrays.asList(Objects.toString(NxHTTP.headerValue(response.getHeaders(), "MS-ASProtocolCommands"), "").split(","));
            return new OptionResult(response.getStatusCode(), version, commands.contains("Provision") ? "T" : "F",
                    commands.contains("Settings") ? "T" : "F", null, null);
        } catch (EasCommonException e) {
            return new OptionResult(EasCommonException.handleException(mContext, TAG, e), null, null, null, null, null);
        }
    }

    public ValidateResult validate(long accountId) {
        return check(accountId);
    }

    /**
     * Validates with the plain-text query form of the request URL. That is the only form the requests here
     * are written in, so this is the same check as {@link #validate(long)}.
     */
    public ValidateResult validateWithPlainTextQuery(long accountId) {
        return check(accountId);
    }

    /**
     * OPTIONS, then FolderSync with key 0 to check the credentials; when the server asks for provisioning
     * (449 or status 142-144), the first phase of Provision fetches its policy and the result says that
     * security policies are required.
     */
    private ValidateResult check(long accountId) {
        final ValidateResult result = new ValidateResult();
        if (ServerType.isHotmailHost(mHostAuth.getAddress())) {
            result.setServerType(ServerType.OUTLOOK);
        }
        final OptionResult options = doOptions(accountId);
        result.setProtocolVersion(options.getProtocolVersion());
        if (options.getStatusCode() != HttpURLConnection.HTTP_OK) {
            return failed(result, options.getStatusCode());
        }
        if (TextUtils.isEmpty(options.getProtocolVersion())) {
            result.setResultCode(RESULT_PROTOCOL_VERSION_UNSUPPORTED);
            return result;
        }
        final AccountEntity stored = findAccount(accountId);
        final AccountEntity account = stored != null ? stored : probe(null, options.getProtocolVersion());
        final EasConnection connection = connection(account);
        try {
            final Properties auth = connection.auth();
            final int status = new JobValidate(mContext, connection, mDomainFactory).run(account, auth);
            if (status == 1) {
                result.setResultCode(RESULT_OK);
                return result;
            }
            if (!EasGlobalError.isNeedsProvisioning(status)) {
                return failed(result, status);
            }
        } catch (IOException e) {
            final int code = EasCommonException.handleException(mContext, TAG, e);
            if (code != EasCommonException.STATUS_NEEDS_PROVISIONING) {
                return failed(result, code);
            }
        }
        LogTimber.tag(TAG).i("the server asks for provisioning");
        try {
            final JobProvision provision = new JobProvision(mContext, connection, mDomainFactory, null, false);
            if (provision.run(account, connection.auth()) == 1 && provision.getPolicyStatus() == 1) {
                result.setResultCode(RESULT_SECURITY_POLICIES_REQUIRED);
                return result;
            }
        } catch (IOException e) {
            EasCommonException.handleException(mContext, TAG, e);
        }
        return failed(result, EasCommonException.STATUS_PROVISIONING_FAILED);
    }

    /** A failed check: the HTTP / EAS code, and the result code the mail app shows for it. */
    private static ValidateResult failed(ValidateResult result, int code) {
        result.setErrorCode(code);
        if (code == EasCommonException.STATUS_UNAUTHORIZED) {
            result.setResultCode(RESULT_AUTHENTICATION_FAILED);
        } else if (code == EasCommonException.STATUS_PROVISIONING_FAILED) {
            result.setResultCode(RESULT_SECURITY_POLICIES_UNSUPPORTED);
        } else {
            result.setResultCode(RESULT_IO_ERROR);
        }
        return result;
    }

    /** An unsaved account to connect with: the device id of {@code account} (if any) and the given version. */
    private static AccountEntity probe(AccountEntity account, String protocolVersion) {
        final AccountEntity probe = new AccountEntity();
        probe.setDeviceId(account == null ? null : account.getDeviceId());
        probe.setProtocolVersion(protocolVersion);
        return probe;
    }

    private EasConnection connection(AccountEntity account) {
        return new EasConnection(mContext, account, mHostAuth, mCommandAlarm, mDomainFactory);
    }

    /** Stores the protocol version the server offered and the device id on the account. */
    public void setProtocolInformation(long accountId, OptionResult optionResult, HostAuthEntity hostAuth, String deviceId) {
        final AccountEntity account = findAccount(accountId);
        if (account == null) {
            return;
        }
        if (!TextUtils.isEmpty(optionResult.getProtocolVersion())) {
            account.setProtocolVersion(optionResult.getProtocolVersion());
        }
        if (!TextUtils.isEmpty(deviceId)) {
            account.setDeviceId(deviceId);
        }
        if (hostAuth != null && hostAuth.getId() > 0) {
            account.setHostAuthKeyRecv(hostAuth.getId());
        }
    }

    /** Stores the device id the server (compliance) assigned, when it differs from the account's. */
    public void updateExtraInformationIfNeed(long accountId, String deviceId) {
        final AccountEntity account = findAccount(accountId);
        if (account != null && !TextUtils.isEmpty(deviceId) && !deviceId.equals(account.getDeviceId())) {
            account.setDeviceId(deviceId);
        }
    }

    private AccountEntity findAccount(long accountId) {
        final AccountEntity stored = mAccountRepository.getAccount(accountId);
        return stored != null ? stored : mAccount;
    }
}

package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.domain.repository.AccountRepository;

/**
 * Checks an EAS server (OPTIONS, then a FolderSync) and keeps what it told about itself.
 */
public class EasValidate {
    private final Context mContext;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final AccountEntity mAccount;
    private final AccountRepository mAccountRepository;

    public EasValidate(Context context, HostAuthEntity hostAuth, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mAccount = null;
        mAccountRepository = domainFactory.getAccountRepository();
    }

    /** Same server and alarm as {@code other}, for an existing account. */
    public EasValidate(Context context, EasValidate other, AccountEntity account, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = other.mHostAuth;
        mCommandAlarm = other.mCommandAlarm;
        mAccount = account;
        mAccountRepository = domainFactory.getAccountRepository();
    }

    /** Sends OPTIONS: protocol versions and commands the server offers. */
    public OptionResult doOptions(long accountId) {
        throw new UnsupportedOperationException("EAS client not written yet");
    }

    public ValidateResult validate(long accountId) {
        throw new UnsupportedOperationException("EAS client not written yet");
    }

    /** Validates with the plain-text query form of the request URL. */
    public ValidateResult validateWithPlainTextQuery(long accountId) {
        throw new UnsupportedOperationException("EAS client not written yet");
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

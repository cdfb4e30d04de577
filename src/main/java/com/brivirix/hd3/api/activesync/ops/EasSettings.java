package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * EAS Settings: DeviceInformation (Set) and UserInformation (Get). The user information bundle
 * holds STATUS_CODE, account_primary_email_address, account_additional_email_address and
 * account_connected_account.
 */
public class EasSettings implements SettingOperation {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EasSettings(Context context, AccountEntity account, HostAuthEntity hostAuth, CommandAlarm commandAlarm,
                       DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    @Override
    public int doDeviceInformation(Method method, boolean syncSms) {
        throw new UnsupportedOperationException("EAS client not written yet");
    }

    @Override
    public Bundle doUserInformation(Method method, Bundle values) {
        throw new UnsupportedOperationException("EAS client not written yet");
    }
}

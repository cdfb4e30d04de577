package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobSettings;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.io.IOException;

/**
 * EAS Settings: DeviceInformation (Set) and UserInformation (Get). The user information bundle
 * holds STATUS_CODE, account_primary_email_address, account_additional_email_address and
 * account_connected_account.
 */
public class EasSettings implements SettingOperation {
    private static final String TAG = "EasSettings";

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

    /** Sends the device information (EAS only sets it). */
    @Override
    public int doDeviceInformation(Method method, boolean syncSms) {
        final EasConnection connection = connection();
        return run(connection, new JobSettings(mContext, connection, mDomainFactory, false, syncSms));
    }

    /** Reads the user information (EAS only gets it). */
    @Override
    public Bundle doUserInformation(Method method, Bundle values) {
        final EasConnection connection = connection();
        final JobSettings job = new JobSettings(mContext, connection, mDomainFactory, true, false);
        final Bundle bundle = new Bundle();
        bundle.putInt(GeneralKey.STATUS_CODE.toString(), run(connection, job));
        bundle.putString("account_primary_email_address", job.getPrimaryAddress());
        bundle.putStringArray("account_additional_email_address", job.getAdditionalAddresses().toArray(new String[0]));
        bundle.putStringArray("account_connected_account", job.getConnectedAccounts().toArray(new String[0]));
        return bundle;
    }

    private EasConnection connection() {
        return new EasConnection(mContext, mAccount, mHostAuth, mCommandAlarm, mDomainFactory);
    }

    private int run(EasConnection connection, JobSettings job) {
        try {
            return job.run(mAccount, connection.auth());
        } catch (IOException e) {
            return EasCommonException.handleException(mContext, TAG, e);
        }
    }
}

package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OptionResult;

/**
 * EAS Provision: gets the server's policy, acknowledges it and stores the policy key.
 */
public class EasProvision {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final OptionResult mOptionResult;
    private final DomainFactory mDomainFactory;

    public EasProvision(Context context, AccountEntity account, HostAuthEntity hostAuth, CommandAlarm commandAlarm,
                        OptionResult optionResult, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mOptionResult = optionResult;
        mDomainFactory = domainFactory;
    }

    /** @return 0 when the device is provisioned */
    public int run() {
        throw new UnsupportedOperationException("EAS client not written yet");
    }
}

/*
 * Checks an ActiveSync account against its server and stores what the server reports. perform()
 * runs a fixed sequence: a protocol check, an outlook.com plain-query setting, an OPTIONS request,
 * device-ID capture, optional provisioning, an EWS extras update, optional Settings exchanges, and
 * finally storage of protocol information. It returns 0 when it reaches the end. It returns 65636
 * for an account that is not EAS or an empty protocol version, 65633 for an unauthorized OPTIONS
 * response, and STATUS_NEEDS_PROVISIONING when OPTIONS asks for provisioning or provisioning
 * fails. Results from DeviceInformation, UserInformation and IRM are only logged and never stop
 * the sequence.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.ops.EasProvision;
import com.brivirix.hd3.api.activesync.ops.EasSettings;
import com.brivirix.hd3.api.activesync.ops.EasValidate;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.consts.GeneralKey;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.manager.IRMManager;
import com.brivirix.hd3.domain.model.ComplianceResult;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.OptionResult;
import com.brivirix.hd3.domain.model.SendMailAs;
import com.brivirix.hd3.domain.model.SendMailAsType;
import com.brivirix.hd3.domain.repository.EWSRepository;
import com.brivirix.hd3.domain.restriction.ICompliance;
import com.brivirix.hd3.engine.AbstractSyncHandler;
import com.brivirix.hd3.utils.IdUtils;

import java.util.ArrayList;
import java.util.List;

public class EasVerifyAccountHandler extends AbstractSyncHandler {

    public static final String TAG = "VerifyAccountHandler";
    private final IRMManager mIRMManager;
    private final DomainFactory mDomainFactory;
    private final EWSRepository mEWSRepository;

    public EasVerifyAccountHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, final DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
        mDomainFactory = domainFactory;
        mIRMManager = domainFactory.getIRMManager();
        mEWSRepository = domainFactory.getEWSRepository();
    }

    public int perform() {
        LogTimber.tag(TAG, mAccount.getId()).d("VerifyAccountHandler.perform.");

        final int protocolType = mAccount.getProtocolType();
        // Only EAS accounts can be checked here; every other protocol type returns 65636 right
        // away.
        if (protocolType != AccountEntity.PROTOCOL_EAS) {
            return 65636;
        }

        // Workaround for outlook.com, We will use Plain Text Query when initial state.
        if (mAccount.isSaved() && mAccount.isInitialSyncKey() && Strings.equalsIgnoreCase(mHostAuth.getAddress(), "eas.outlook.com")) {
            // This applies only to a saved account still on its initial sync key whose host
            // matches "eas.outlook.com" ignoring case. The flag is set in memory and also saved,
            // so later requests use the plain-text query.
            LogTimber.tag(TAG, mAccount.getId()).d("[workaround] use plain text query - outlook.com");
            mAccount.setUsePlainQuery(true);
            mAccountRepository.updateUsePlainQuery(mAccount, true);
        }

        final EasValidate easOption = new EasValidate(mContext, mHostAuth, mCommandAlarm, mDomainFactory);
        final OptionResult optionResult = easOption.doOptions(mAccount.getId());
        LogTimber.tag(TAG, mAccount.getId()).d("OPTIONS response: " + optionResult.getStatusCode());
        // 65633 marks an authentication failure. STATUS_NEEDS_PROVISIONING is passed on unchanged
        // so the caller can start provisioning.
        if (optionResult.getStatusCode() == EasCommonException.STATUS_UNAUTHORIZED) {
            return 65633;
        } else if (optionResult.getStatusCode() == EasCommonException.STATUS_NEEDS_PROVISIONING) {
            return EasCommonException.STATUS_NEEDS_PROVISIONING;
        }

        final ComplianceResult complianceResult = optionResult.getComplianceResult();
        if (complianceResult != null) {
            String deviceId = complianceResult.getDeviceId();
            // A device ID reported by the server replaces the account's device ID in memory and in
            // the stored extra information. It is later passed to setProtocolInformation.
            if (!TextUtils.isEmpty(deviceId)) {
                mAccount.setDeviceId(deviceId);
                easOption.updateExtraInformationIfNeed(mAccount.getId(), deviceId);
            }
        }

        final String protocolVersion = optionResult.getProtocolVersion();
        final String useProvision = optionResult.getUseProvision();
        final String useSetting = optionResult.getUseSetting();

        // An empty version stops the check before provisioning, because the version comparisons
        // below depend on it.
        if (TextUtils.isEmpty(protocolVersion)) {
            LogTimber.tag(TAG, mAccount.getId()).e("protocol version empty");
            return 65636;
        }

        boolean provisionRequired = false;

        // Only an exact "T" turns provisioning on; null or any other value skips it.
        if ("T".equals(useProvision)) {
            provisionRequired = true;
        }

        if (provisionRequired) {
            final EasProvision easProvision = new EasProvision(mContext, mAccount, mHostAuth, mCommandAlarm, optionResult, mDomainFactory);
            int provisionResult = easProvision.run();
            LogTimber.tag(TAG, mAccount.getId()).d("PROVISION response: " + provisionResult);
            // Any nonzero provisioning result is reported as STATUS_NEEDS_PROVISIONING, whatever
            // its actual value.
            if (provisionResult != 0) {
                return EasCommonException.STATUS_NEEDS_PROVISIONING;
            }
        }

        Double version = EASVersion.getProtocolVersionDouble(protocolVersion);

        ICompliance compliance = null;
        if (complianceResult != null && complianceResult.getCompliance() != null) {
            compliance = complianceResult.getCompliance();
        }

        final EWSManager ewsManager = mDomainFactory.getEWSManager();
        // The EWS extras update runs for every version and whether or not Settings is supported.
        ewsManager.updateAccountExtraIfNeed(mAccount, version, mHostAuth, compliance);

        if ("T".equals(useSetting)) {
            // Both version checks sit inside the useSetting "T" test. For example, 14.0 runs
            // DeviceInformation and UserInformation but skips IRM, while 14.1 runs all of them.
            if (version >= 12.0) {
                // Send DeviceInformation to the server
                boolean syncSms = mAccount.getSyncSMS();
                EasSettings deviceInfoSettings = new EasSettings(mContext, mAccount, mHostAuth, mCommandAlarm, mDomainFactory);
                // The DeviceInformation result is only logged; a failure does not stop
                // UserInformation.
                int deviceInfoResult = deviceInfoSettings.doDeviceInformation(SettingOperation.Method.SET, syncSms);

                LogTimber.tag(TAG, mAccount.getId()).d("SETTINGS DeviceInformation. response: " + deviceInfoResult);

                // Get User Information from the server.
                EasSettings userInfoSettings = new EasSettings(mContext, mAccount, mHostAuth, mCommandAlarm, mDomainFactory);
                Bundle bundle = userInfoSettings.doUserInformation(SettingOperation.Method.GET, null);

                // Check the status code.
                int result = bundle.getInt(GeneralKey.STATUS_CODE.toString());
                // The status code is logged but not checked, so the addresses are read even when
                // the request failed and the bundle has none.
                LogTimber.tag(TAG, mAccount.getId()).d("SETTINGS UserInformation. response: " + result);
                String accountPrimary = bundle.getString("account_primary_email_address");
                // The primary address goes first, then the additional ones in server order.
                // Duplicates are not removed.
                ArrayList<String> emailAddressList = Lists.newArrayList();
                if (accountPrimary != null) {
                    emailAddressList.add(accountPrimary);
                }
                String[] accountAdditional = bundle.getStringArray("account_additional_email_address");
                if (accountAdditional != null) {
                    for (String emailAddress : accountAdditional) {
                        emailAddressList.add(emailAddress);
                    }
                }

                String[] accountConnectedAccount = bundle.getStringArray("account_connected_account");
                List<SendMailAs.Internal> aliases = Lists.newArrayList();
                for (final String emailAddress : emailAddressList) {
                    // Each alias ID is a 64-bit hash of the address, so the same address always
                    // gets the same ID.
                    SendMailAs.Internal alias = new SendMailAs.Internal(IdUtils.hashString64Bit(emailAddress), emailAddress, emailAddress, SendMailAsType.Other, null, true);
                    aliases.add(alias);
                }

                // The connected-account array is passed as received and may be null.
                mAccountRepository.updateAliasAndConnectedAccount(mAccount, accountPrimary, aliases, accountConnectedAccount);

            }

            if (version >= 14.1) {
                int status = mIRMManager.refreshIRM(mAccount.getId());
                LogTimber.tag(TAG, mAccount.getId()).d("IRM Service status: %d", status);
            }
        }

        // This EasValidate is built from the earlier one and the account, and it stores the
        // OPTIONS protocol details with the device ID as it stands now, possibly updated above.
        EasValidate easValidate = new EasValidate(mContext, easOption, mAccount, mDomainFactory);
        easValidate.setProtocolInformation(mAccount.getId(), optionResult, mHostAuth, mAccount.getDeviceId());

        String extraData = optionResult.getExtraData();
        // Extra data is saved only when the server returned some; otherwise the stored value is
        // left as it was.
        if (!TextUtils.isEmpty(extraData)) {
            mAccountRepository.insertOrUpdateExt(mAccount.getId(), GeneralKey.EXTRA_DATA.toString(), extraData);
        }

        LogTimber.tag(TAG, mAccount.getId()).d("VerifyAccountHandler.perform... OK");
        return 0;
    }

}

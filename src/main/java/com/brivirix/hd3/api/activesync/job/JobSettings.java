package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.Settings;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.EASVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Settings: DeviceInformation Set (the device's model, OS, user agent and, from 14.0, whether it sends SMS), or
 * UserInformation Get (the user's own SMTP addresses, and the connected accounts: Accounts with an AccountId).
 * Returns the status of the part asked for.
 */
public class JobSettings extends Job {
    private static final String NS = Settings.NAMESPACE;

    private final boolean mUserInformation;
    private final boolean mSyncSms;
    private String mPrimaryAddress;
    private final List<String> mAddresses = new ArrayList<>();
    private final List<String> mConnectedAccounts = new ArrayList<>();

    public JobSettings(Context context, CommandNotifier notifier, DomainFactory domainFactory, boolean userInformation,
                       boolean syncSms) {
        super(context, notifier, domainFactory, "Settings");
        mUserInformation = userInformation;
        mSyncSms = syncSms;
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final Settings.SettingsElement request = new Settings.SettingsElement();
        if (mUserInformation) {
            request.addChild(new ContainerElement(NS, "UserInformation")).addChild(Element.create(NS, "Get", false));
        } else {
            final ContainerElement set = request.addChild(new ContainerElement(NS, "DeviceInformation"))
                    .addChild(new ContainerElement(NS, "Set"));
            set.addString(NS, "Model", Build.MODEL);
            set.addString(NS, "OS", "Android " + Build.VERSION.RELEASE);
            set.addString(NS, "UserAgent", auth.getProperty("UserAgent"));
            if (EASVersion.getProtocolVersionDouble(account.getProtocolVersion()) >= 14.0) {
                set.addString(NS, "EnableOutboundSMS", mSyncSms ? "1" : "0");
            }
        }
        final TopLevelElement response = send(auth, request);
        if (!(response instanceof Settings.SettingsElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Settings: no answer");
        }
        final Settings.SettingsElement settings = (Settings.SettingsElement) response;
        final int status = settings.mStatus == null ? 0 : intValue(settings.mStatus.value());
        final ContainerElement part = mUserInformation ? settings.mUserInformation : settings.mDeviceInformation;
        if (status != 1 || part == null) {
            return status;
        }
        final Element get = part.child(NS, "Get");
        if (get instanceof ContainerElement) {
            final Element accounts = ((ContainerElement) get).child(NS, "Accounts");
            if (accounts == null) {
                readAddresses(((ContainerElement) get).child(NS, "EmailAddresses"));
            } else {
                for (Element each : accounts.children()) {
                    final ContainerElement user = (ContainerElement) each;
                    if (TextUtils.isEmpty(user.childValue(NS, "AccountId"))) {
                        readAddresses(user.child(NS, "EmailAddresses"));
                    } else {
                        mConnectedAccounts.add(user.childValue(NS, "AccountName"));
                    }
                }
            }
        }
        return intValue(part.childValue(NS, "Status"));
    }

    /** The user's primary address and the others of an EmailAddresses element. */
    private void readAddresses(Element addresses) {
        if (addresses == null) {
            return;
        }
        for (Element address : addresses.children()) {
            final String value = ((StringElement) address).value();
            if ("PrimarySmtpAddress".equals(address.tag())) {
                mPrimaryAddress = value;
            } else {
                mAddresses.add(value);
            }
        }
        if (mPrimaryAddress == null && !mAddresses.isEmpty()) {
            mPrimaryAddress = mAddresses.get(0);
        }
        mAddresses.remove(mPrimaryAddress);
    }

    public String getPrimaryAddress() {
        return mPrimaryAddress;
    }

    /** The user's addresses other than the primary one. */
    public List<String> getAdditionalAddresses() {
        return mAddresses;
    }

    /** Names of the accounts connected to the user's mailbox. */
    public List<String> getConnectedAccounts() {
        return mConnectedAccounts;
    }
}

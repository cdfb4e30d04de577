/*
 * Verifies a Gmail account after sign-in by reading the user's profile through the send-as worker
 * and copying it into local storage. perform drives the whole flow. It reads the bundle, runs a
 * directory search job, and builds an AccountExtraInfo from the signature, aliases and connected
 * accounts. It then persists that info together with one send-as identity per alias. It reports 0
 * on every path, so callers cannot tell success from a skipped update by the result.
 */
package com.brivirix.hd3.engine.gmail;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.job.GmailJobSearchDirectory;
import com.brivirix.hd3.api.gsuite.legacy.GmailSendAsWorker;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.model.AccountExtraInfo;
import com.brivirix.hd3.domain.model.SendMailAs;
import com.brivirix.hd3.domain.model.SendMailAsType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.SignatureRepository;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.IdUtils;

import java.util.Arrays;
import java.util.List;

public class GmailVerifyAccountHandler {
    private static final String TAG = "GmailVerifyAccountHandler";
    private final Context mContext;
    private final AccountRepository mAccountRepo;
    private final SignatureRepository mSignatureRepo;
    private final DomainFactory mDomainFactory;
    private final AccountEntity mAccount;
    /**
     * Refreshes the account's flags on every successful profile read, even when there is nothing
     * else to store.
     */
    protected final ComplianceManager mComplianceManager;

    public GmailVerifyAccountHandler(
            Context context, AccountEntity account, CommandAlarm commandAlarm,
            DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mDomainFactory = domainFactory;
        mSignatureRepo = domainFactory.getSignatureRepository();
        mAccountRepo = domainFactory.getAccountRepository();
        mComplianceManager = domainFactory.getComplianceManager();
    }

    /**
     * A bundle error code of -1 means success. Any other value stops the update before anything is
     * written. Because Bundle.getInt yields 0 for a missing key, a bundle without "nx_error_code"
     * also counts as an error. The primary address, when present, goes first in the alias list,
     * followed by any additional addresses in bundle order.
     */
    public int perform() {
        final GmailSendAsWorker worker = new GmailSendAsWorker(mContext, mAccount, mDomainFactory);
        final Bundle bundle = worker.getUserInformation();
        final int errorCode = bundle.getInt("nx_error_code");

        if (errorCode != -1) {
            LogTimber.tag(TAG, mAccount.getId()).d("GmailSendAsWorker Error - %s", errorCode);
            return 0;
        }

        String primaryEmail = bundle.getString("account_primary_email_address");
        List<String> aliasList = Lists.newArrayList();
        if (primaryEmail != null) {
            aliasList.add(primaryEmail);
        }

        String[] aliasArray = bundle.getStringArray("account_additional_email_address");
        if (aliasArray != null) {
            aliasList.addAll(Arrays.asList(aliasArray));
        }

        // Runs before the extra info is built, and a failure inside it is swallowed, so the rest
        // of perform always continues.
        setupGSuite(mAccount);

        final AccountExtraInfo extraInfo = new AccountExtraInfo();
        long signatureKey = bundle.getLong("account_signature_key");
        // A positive server signature key replaces a signature slot only if the user has not
        // customised it. That is the case when no local default exists (-1) or when the slot still
        // holds that default. For example, if the local key is 7, the new key is 7 and the reply
        // key is 9, only the new-message signature is replaced.
        if (signatureKey > 0) {
            long defaultSignatureKey = mSignatureRepo.getLocalSignatureKey();

            if (defaultSignatureKey == -1 || defaultSignatureKey == mAccount.getNewSignatureKey()) {
                extraInfo.setNewSignatureKey(signatureKey);
            }
            if (defaultSignatureKey == -1 || defaultSignatureKey == mAccount.getReplySignatureKey()) {
                extraInfo.setReplySignatureKey(signatureKey);
            }
        }

        // The aliases are joined with commas, then parsed and repacked into the stored address
        // form. An entry that parses to nothing can leave the packed string empty, and in that
        // case no alias or primary email is set. The in-memory account is updated as well, so
        // later code sees the new alias without reloading.
        if (!aliasList.isEmpty()) {
            final String identities = Joiner.on(",").join(aliasList);
            if (!TextUtils.isEmpty(identities)) {
                final String addresses = Address.pack(Address.parse(identities));
                if (!TextUtils.isEmpty(addresses)) {
                    mAccount.setAlias(addresses);
                    extraInfo.setAlias(addresses);
                    extraInfo.setPrimaryEmail(
                            primaryEmail == null ? "" : primaryEmail
                    );
                }
            }
        }

        final String[] connectedAccounts = bundle.getStringArray("account_connected_account");
        if (connectedAccounts != null) {
            extraInfo.setConnectedAccount(connectedAccounts);
        }

        mComplianceManager.updateAccountFlags(mAccount);
        // Only a valid extra info is persisted. The send-as list is then rebuilt from the raw
        // alias list, with each entry keyed by the 64-bit hash of its address and typed as Gmail.
        if (extraInfo.isValid()) {
            mAccountRepo.updateAccountExtra(mAccount, extraInfo);

            final List<SendMailAs.Internal> children = Lists.newArrayList();
            for (String alias : aliasList) {
                final SendMailAs.Internal child = new SendMailAs.Internal(
                        IdUtils.hashString64Bit(alias),
                        alias,
                        alias,
                        SendMailAsType.Gmail,
                        alias,
                        true
                );
                children.add(child);
            }

            mAccountRepo.updateAliasAndConnectedAccount(
                    mAccount,
                    extraInfo.getPrimaryEmail(),
                    children,
                    extraInfo.getConnectedAccount());
        }

        return 0;
    }

    /**
     * Runs a directory search job for the account's own address on the calling thread. Any
     * exception is printed and dropped, so a search failure never blocks verification.
     */
    private void setupGSuite(AccountEntity account) {
        final GmailJobSearchDirectory job;
        try {
            job = new GmailJobSearchDirectory(mContext,
                    CommandNotifier.NoNotifier, mDomainFactory, mAccount.getEmailAddress(), 0, 2, false);
            job.run(account, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

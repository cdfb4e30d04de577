package com.brivirix.hd3.api.gsuite.legacy;

import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;

/**
 * Reads the Gmail account's send-as identities and signature.
 */
public class GmailSendAsWorker {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final DomainFactory mDomainFactory;

    public GmailSendAsWorker(Context context, AccountEntity account, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mDomainFactory = domainFactory;
    }

    /**
     * @return nx_error_code (-1 = ok), account_primary_email_address, account_additional_email_address,
     * account_signature_key, account_connected_account
     */
    public Bundle getUserInformation() {
        throw new UnsupportedOperationException("Gmail client not written yet");
    }
}

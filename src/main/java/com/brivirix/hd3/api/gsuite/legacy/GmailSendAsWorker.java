package com.brivirix.hd3.api.gsuite.legacy;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Gmail account's send-as identities and signature.
 */
public class GmailSendAsWorker {
    private final AccountEntity mAccount;
    private final DomainFactory mDomainFactory;

    public GmailSendAsWorker(Context context, AccountEntity account, DomainFactory domainFactory) {
        mAccount = account;
        mDomainFactory = domainFactory;
    }

    /**
     * @return nx_error_code (-1 = ok), account_primary_email_address, account_additional_email_address,
     * account_signature_key, account_connected_account
     */
    public Bundle getUserInformation() {
        final Bundle bundle = new Bundle();
        final JSONArray sendAs;
        try {
            sendAs = new GoogleApiRequest(mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(mAccount),
                    GoogleApiRequest.GMAIL_HOST, "GET", GoogleApiRequest.GMAIL_USER + "/settings/sendAs", null)
                    .execute(CommandNotifier.NoNotifier).optJSONArray("sendAs");
        } catch (JobCommonException e) {
            bundle.putInt("nx_error_code", e.getStatusCode());
            return bundle;
        }
        final List<String> others = new ArrayList<>();
        for (int i = 0; sendAs != null && i < sendAs.length(); i++) {
            final JSONObject identity = sendAs.optJSONObject(i);
            final String address = identity.optString("sendAsEmail");
            if (!identity.optBoolean("isPrimary")) {
                others.add(address);
                continue;
            }
            bundle.putString("account_primary_email_address", address);
            final String signature = identity.optString("signature");
            if (!TextUtils.isEmpty(signature)) {
                bundle.putLong("account_signature_key", mDomainFactory.getSignatureRepository().saveServerSignature(signature));
            }
        }
        bundle.putStringArray("account_additional_email_address", others.toArray(new String[0]));
        bundle.putInt("nx_error_code", -1);
        return bundle;
    }
}

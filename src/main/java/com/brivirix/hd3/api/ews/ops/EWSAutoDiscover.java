package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

import org.w3c.dom.Document;

import java.util.Properties;

/**
 * EWS Autodiscover of a mailbox: finds its EWS URL.
 */
public class EWSAutoDiscover {
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final Task mTask;

    /** @param password the password to sign in with; empty = the host auth's */
    public EWSAutoDiscover(Context context, HostAuthEntity hostAuth, String email, String password,
                           CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mTask = new Task(email, password);
    }

    /**
     * POX autodiscover at the host's autodiscover URL (/autodiscover/autodiscover.xml on the host auth's
     * address): the EwsUrl of the mailbox's Exchange protocol.
     */
    public Task.Result execute() throws EWSCommonException {
        final String url = (mHostAuth.shouldUseSsl() ? "https://" : "http://") + mHostAuth.getAddress()
                + (mHostAuth.getPort() > 0 ? ":" + mHostAuth.getPort() : "") + "/autodiscover/autodiscover.xml";
        final Properties auth = EwsRequest.auth(url, mHostAuth.shouldTrustAllServerCerts(), mHostAuth);
        if (!TextUtils.isEmpty(mTask.mPassword)) {
            auth.setProperty("NxEWSPassword", mTask.mPassword);
        }
        final Document answer;
        try {
            answer = new EwsRequest("Autodiscover", auth, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover xmlns=\""
                    + "http://schemas.microsoft.com/exchange/autodiscover/outlook/requestschema/2006\"><Request><EMailAddress>"
                    + EwsRequest.escape(mTask.mEmail) + "</EMailAddress><AcceptableResponseSchema>"
                    + "http://schemas.microsoft.com/exchange/autodiscover/outlook/responseschema/2006a</AcceptableResponseSchema>"
                    + "</Request></Autodiscover>").executePox(EwsRequest.notifier(mCommandAlarm));
        } catch (JobCommonException e) {
            throw new EWSCommonException(e.getMessage());
        }
        final String ewsUrl = EwsRequest.text(answer.getDocumentElement(), "EwsUrl");
        if (TextUtils.isEmpty(ewsUrl)) {
            throw new EWSCommonException("no EWS URL for " + mTask.mEmail + ": " + EwsRequest.text(answer.getDocumentElement(), "Message"));
        }
        return new Task.Result(ewsUrl.trim());
    }

    /** One Autodiscover request. */
    public static class Task {
        final String mEmail;
        final String mPassword;

        Task(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        public static class Result {
            private final String mServiceUrl;

            public Result(String serviceUrl) {
                mServiceUrl = serviceUrl;
            }

            /** The mailbox's EWS URL. */
            public String getServiceUrl() {
                return mServiceUrl;
            }
        }
    }
}

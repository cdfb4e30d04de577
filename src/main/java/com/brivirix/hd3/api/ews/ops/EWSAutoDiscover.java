package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * EWS Autodiscover of a mailbox: finds its EWS URL.
 */
public class EWSAutoDiscover {
    private final Context mContext;
    private final HostAuthEntity mHostAuth;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    private final Task mTask;

    /** @param password the password to sign in with; empty = the host auth's */
    public EWSAutoDiscover(Context context, HostAuthEntity hostAuth, String email, String password,
                           CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = hostAuth;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mTask = new Task(email, password);
    }

    public Task.Result execute() throws EWSCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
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

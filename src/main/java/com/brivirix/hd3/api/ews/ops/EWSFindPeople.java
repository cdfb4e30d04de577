package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * EWS FindPeople (and GetUserPhoto) of one address: the person's name, persona id and photo.
 */
public class EWSFindPeople {
    private final Context mContext;
    private final HostAuthEntity mHostAuth;
    private final String mEwsUrl;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;
    private final Task mTask;

    /** @param password the password to sign in with; empty = the host auth's */
    public EWSFindPeople(Context context, HostAuthEntity hostAuth, String ewsUrl, String email, String password,
                         CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mHostAuth = hostAuth;
        mEwsUrl = ewsUrl;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
        mTask = new Task(email, password);
    }

    public Task.Result execute() throws EWSCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
    }

    /** One FindPeople request. */
    public static class Task {
        final String mEmail;
        final String mPassword;

        Task(String email, String password) {
            mEmail = email;
            mPassword = password;
        }

        public static class Result {
            private final String mDisplayName;
            private final String mPersonaId;
            private final byte[] mPhotoData;

            public Result(String displayName, String personaId, byte[] photoData) {
                mDisplayName = displayName;
                mPersonaId = personaId;
                mPhotoData = photoData;
            }

            public String getDisplayName() {
                return mDisplayName;
            }

            public String getPersonaId() {
                return mPersonaId;
            }

            /** The person's photo (JPEG); null when none. */
            public byte[] getPhotoData() {
                return mPhotoData;
            }
        }
    }
}

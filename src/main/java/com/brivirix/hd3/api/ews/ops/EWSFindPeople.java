package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

import org.w3c.dom.Element;

import java.util.Base64;
import java.util.List;
import java.util.Properties;

/**
 * EWS FindPeople (and GetUserPhoto) of one address: the person's name, persona id and photo.
 */
public class EWSFindPeople {
    private final HostAuthEntity mHostAuth;
    private final String mEwsUrl;
    private final CommandAlarm mCommandAlarm;
    private final Task mTask;

    /** @param password the password to sign in with; empty = the host auth's */
    public EWSFindPeople(Context context, HostAuthEntity hostAuth, String ewsUrl, String email, String password,
                         CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mHostAuth = hostAuth;
        mEwsUrl = ewsUrl;
        mCommandAlarm = commandAlarm;
        mTask = new Task(email, password);
    }

    /** FindPeople of the address in the directory, then GetUserPhoto of it (no photo when that fails). */
    public Task.Result execute() throws EWSCommonException {
        final Properties auth = EwsRequest.auth(mEwsUrl, mHostAuth.shouldTrustAllServerCerts(), mHostAuth);
        if (!TextUtils.isEmpty(mTask.mPassword)) {
            auth.setProperty("NxEWSPassword", mTask.mPassword);
        }
        final CommandNotifier notifier = EwsRequest.notifier(mCommandAlarm);
        final String email = EwsRequest.escape(mTask.mEmail);
        Element persona = null;
        try {
            final List<Element> people = new EwsRequest("FindPeople", auth, "<m:FindPeople><m:PersonaShape>"
                    + "<t:BaseShape>Default</t:BaseShape></m:PersonaShape><m:IndexedPageItemView BasePoint=\"Beginning\" "
                    + "MaxEntriesReturned=\"100\" Offset=\"0\"/><m:ParentFolderId><t:DistinguishedFolderId Id=\"directory\"/>"
                    + "</m:ParentFolderId><m:QueryString>" + email + "</m:QueryString></m:FindPeople>").execute(notifier);
            // the directory's search also finds the addresses that hold the one asked for: the persona of that address
            for (Element found : EwsRequest.children(EwsRequest.child(people.isEmpty() ? null : people.get(0), "People"), "Persona")) {
                if (mTask.mEmail.trim().equalsIgnoreCase(EwsRequest.text(EwsRequest.child(found, "EmailAddress"), "EmailAddress"))) {
                    persona = found;
                }
            }
        } catch (JobCommonException e) {
            throw new EWSCommonException(e.getMessage());
        }
        if (persona == null) {
            throw new EWSCommonException("no person " + mTask.mEmail);
        }
        byte[] photo = null;
        try {
            final List<Element> answer = new EwsRequest("GetUserPhoto", auth, "<m:GetUserPhoto><m:Email>" + email
                    + "</m:Email><m:SizeRequested>HR96x96</m:SizeRequested></m:GetUserPhoto>").execute(notifier);
            final String data = answer.isEmpty() ? null : EwsRequest.text(answer.get(0), "PictureData");
            photo = TextUtils.isEmpty(data) ? null : Base64.getMimeDecoder().decode(data);
        } catch (JobCommonException e) {
            // the person is known without a photo
        }
        return new Task.Result(EwsRequest.text(persona, "DisplayName"), EwsRequest.attribute(persona, "PersonaId", "Id"), photo);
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

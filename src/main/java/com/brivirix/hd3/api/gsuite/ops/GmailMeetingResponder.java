package com.brivirix.hd3.api.gsuite.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Sends the user's answers to meeting invitations of a Google calendar (attendee status of the event).
 */
public class GmailMeetingResponder {
    private static final String TAG = "GmailMeetingResponder";
    /** Google response status by MeetingResponseInfo.response (1 accepted, 2 tentative, 3 declined). */
    private static final String[] STATUSES = {null, "accepted", "tentative", "declined"};

    private final AccountEntity mAccount;
    private final DomainFactory mDomainFactory;

    public GmailMeetingResponder(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mAccount = account;
        mDomainFactory = domainFactory;
    }

    /** Patches the user's own attendee entry of each event with the response; a failed one is logged and left. */
    public void execute(MailboxEntity mailbox, List<MeetingResponseInfo> responses) {
        final HostAuthEntity hostAuth = mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(mAccount);
        for (MeetingResponseInfo response : responses) {
            if (response == null || response.serverId == null) {
                continue;
            }
            final String path = "/calendar/v3/calendars/" + GoogleApiRequest.encode(mailbox.getServerId()) + "/events/"
                    + GoogleApiRequest.encode(response.serverId);
            try {
                final JSONObject event = new GoogleApiRequest(hostAuth, GoogleApiRequest.CALENDAR_HOST, "GET", path, null)
                        .execute(CommandNotifier.NoNotifier);
                final JSONArray attendees = event.optJSONArray("attendees");
                for (int i = 0; attendees != null && i < attendees.length(); i++) {
                    final JSONObject attendee = attendees.optJSONObject(i);
                    if (attendee.optBoolean("self") || mAccount.getEmailAddress().equalsIgnoreCase(attendee.optString("email"))) {
                        attendee.put("responseStatus", STATUSES[response.response]);
                        attendee.put("comment", response.description);
                    }
                }
                new GoogleApiRequest(hostAuth, GoogleApiRequest.CALENDAR_HOST, "PATCH",
                        path + "?sendUpdates=" + (response.sendResponse ? "all" : "none"),
                        GoogleApiRequest.json("attendees", attendees)).execute(CommandNotifier.NoNotifier);
            } catch (JobCommonException | org.json.JSONException e) {
                LogTimber.tag(TAG, mAccount.getId()).w("meeting response to %s not sent: %s", response.serverId, e);
            }
        }
    }
}

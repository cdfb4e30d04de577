package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.job.JobMeetingResponse;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse.UserResponseElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.io.IOException;

/**
 * Sends a queued meeting response ({@link EasCommandRepository#TYPE_MEETING_RESPONSE}) of the calendar
 * mailbox and, when the server took it, finishes it as the calendar adapters finish a response they need
 * not send: the response's details are dropped, and a declined meeting leaves the calendar without mail.
 */
public class EasMeetingResponseHandler extends EasSyncHandler {
    private static final String TAG = "EasMeetingResponse";

    public EasMeetingResponseHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm,
                                     DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);
    }

    /** @return the MeetingResponse status (1 = success) or the status of the failed request */
    public int respond(EasCommandRepository.Command command) {
        final CalendarRepository calendars = mDomainFactory.getCalendarRepository();
        final long eventId = command.eventId == null ? -1 : command.eventId;
        String instanceId = null;
        final long calendarId = calendars.getCalendarId(mAccount.getEmailAddress(), mAccount.getAccountManagerType(), mailbox);
        for (EventEntity event : calendars.getEvents(calendarId)) {
            if (event.getId() == eventId && event.getOriginalInstanceTime() != null) {
                // one occurrence of a recurring meeting: the request names the series, InstanceId (a DateTime) the occurrence
                instanceId = DateTimeUtils.parseMillisToTasksDate(event.getOriginalInstanceTime(), false);
            }
        }
        final JobMeetingResponse job = new JobMeetingResponse(mContext, this, mDomainFactory, getProtocolVersion(),
                mailbox.getServerId(), command.serverId, instanceId, command.response,
                eventId < 0 ? null : calendars.getMeetingResponseInfo(eventId));
        final int status;
        try {
            status = job.run(mAccount, getAuth(true));
        } catch (IOException e) {
            return EasCommonException.handleException(mContext, TAG, e);
        }
        LogTimber.tag(TAG, mAccount.getId()).i("response %d to %s: status %d", command.response, command.serverId, status);
        if (status == 1 && eventId >= 0) {
            final CalendarOperations ops = new CalendarOperations(mAccount);
            for (String name : new String[]{"do_not_send_mail", "response_description", "proposed_start_time", "proposed_end_time"}) {
                ops.deleteExtendedProperty(eventId, name);
            }
            if (command.response == UserResponseElement.DECLINED.enumValue()) {
                ops.updateRemove(eventId);
                ops.newExtendedProperty(eventId, "do_not_send_mail", "1", false);
            }
            calendars.safeBatchExecute(ops);
        }
        return status;
    }
}

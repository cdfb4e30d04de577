/*
 * Gmail variant of the V16-and-later calendar adapter. Its parser adds no invitees to attendee
 * lists, and attendees are uploaded with their stored name, email, type and status. Meeting
 * answers are sent through GmailMeetingResponder instead of as outgoing mail, and any pending
 * answers are sent before a wipe so that their events still exist.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;
import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.api.gsuite.ops.GmailMeetingResponder;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.engine.AbstractSyncHandlerBase;
import com.brivirix.hd3.engine.SyncHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

public class GmailCalendarJobSyncAdapter extends CalendarJobV16LaterSyncAdapter {

	/**
	 * This repository is taken from the factory, separately from the one handed to the super
	 * constructor; meeting-response details are read through it.
	 */
	private final CalendarRepository mCalendarRepo;

	public GmailCalendarJobSyncAdapter(DomainFactory factory, AbstractSyncHandlerBase handler, CalendarRepository calendarRepository) {
		super(factory, handler, calendarRepository);
		mCalendarRepo = factory.getCalendarRepository();
	}

	@Override
	protected AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser createCalendarSyncParser(
			TopLevelElement rootNode) throws IOException {
		// Supplies the Gmail parser, so event parsing uses its attendee hook in place of the V16
		// one.
		return new CalendarSyncParser(rootNode, this);
	}

	public class CalendarSyncParser extends CalendarJobV16LaterSyncAdapter.EasCalendarSyncParser {

		public CalendarSyncParser(TopLevelElement rootNode, GmailCalendarJobSyncAdapter adapter) throws IOException {
			super(rootNode, adapter);
		}

		@Override
		protected boolean addInviteToAttendees(
				ArrayList<AttendeeEntity> attendeeValues, String name,
				String addr) {
			// Leaves attendeeValues unchanged and reports false, so no invitee is ever added from
			// the invite data.
			return false;
		}

	}

	/** An attendee goes up with the answer held here, so that a change keeps everyone's answer. */
	@Override
	protected AttendeeElement createAttendeeElement(ContentValues attendee) {
		// The four values are read by the keys "name", "email", "type" and "status"; a key missing
		// from the ContentValues comes back as null.
		return AttendeeElement.createInstance(attendee.getAsString("name"), attendee.getAsString("email"),
				attendee.getAsString("type"), attendee.getAsString("status"));
	}

	/** A start-over wipes the calendar: this pass's meeting answers go first, while their events are here. */
	@Override
	public void wipe() {
		// This override ignores the outgoing mail list; answers go out only through
		// GmailMeetingResponder.
		processMeetingResponse(mContext, mHandler, mAccount, mMailbox, mMeetingResponseList, mOutgoingMailList);
		super.wipe();
	}

	/**
	 * GMail의 경우에는 무조건 true
	 */
	@Override
	protected boolean isCanMeetingDelete() {
		return true;
	}

	@Override
	protected void processMeetingResponse(Context context, SyncHandler handler, AccountEntity account, MailboxEntity mailbox, HashMap<Long, Pair<String, Integer>> meetingResponseMap, Deque<Pair<Long, MessageEntity>> outgoingMailList) {
		List<MeetingResponseInfo> responses = Lists.newArrayList();
		for (Long eventId: meetingResponseMap.keySet()) {
			MeetingResponseInfo responseInfo = mCalendarRepo.getMeetingResponseInfo(eventId);
			LogTimber.tag("CalendarJobV161LaterSyncAdapter").v("processMeetingResponse() %s", responseInfo);
			responses.add(responseInfo);
		}

		if (!responses.isEmpty()) {
			// The responder is built with the adapter's mAccount field, not with the account
			// argument.
			GmailMeetingResponder meetingResponder = new GmailMeetingResponder(context, mAccount, new CommandAlarm.NoAlarm(), mDomainFactory);
			meetingResponder.execute(mailbox, responses);
			meetingResponseMap.clear();
		}
	}

}

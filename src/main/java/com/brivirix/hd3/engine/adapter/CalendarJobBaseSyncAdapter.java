/*
 * Turns local calendar rows into EAS calendar elements for upload and applies the results of a
 * sync when the parser commits. The constructor caches the command, attachment and calendar
 * repositories and sets isEas14x once from the protocol version, and that flag picks the
 * empty-string substitution for body and location. createCalendarSyncParser supplies
 * EasCalendarSyncParser, which maps server-assigned ids onto locally added events. Its onCommit
 * runs the pending work in a fixed order: attachment cleanup, cancel messages, the batched
 * operations, dirty-flag clearing, event deletion, outgoing mail and meeting responses. Two
 * all-day helpers shift event times between local and UTC calendar time.
 */
package com.brivirix.hd3.engine.adapter;

import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.schema.LocationPackedString;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.event.BatchEventOperation;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.model.event.ConferenceItem;
import com.brivirix.hd3.domain.model.event.EventChangeTracking;
import com.brivirix.hd3.domain.model.event.EventInfo;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.SyncHandler;
import com.brivirix.nfm.Time;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import kotlin.Pair;

public class CalendarJobBaseSyncAdapter extends AbstractCalendarJobSyncAdapter {
    public static final String TAG = "CalendarJobBaseSyncAdapter";
    /**
     * Set only in the constructor; createExceptionElement and createCalendarProperties read it to
     * choose substitute values for empty strings.
     */
    private boolean isEas14x = false;

    private final EasCommandRepository easCommandRepository;
    private final AttachmentRepository attachmentRepository;
    private final CalendarRepository calendarRepository;

    public CalendarJobBaseSyncAdapter(DomainFactory factory, SyncHandler syncHandler, CalendarRepository calendarRepository) {
        super(factory, syncHandler, calendarRepository);
        this.calendarRepository = calendarRepository;
        this.easCommandRepository = factory.getEasCommandRepository();
        this.attachmentRepository = factory.getAttachmentRepository();
        // For example, version 14.1 gives true and 12.1 gives false.
        isEas14x = syncHandler.getProtocolVersion() >= 14.0;
    }

    @Override
    protected BaseEasCalendarSyncParser createCalendarSyncParser(TopLevelElement topLevelElement) throws IOException {
        return new EasCalendarSyncParser(topLevelElement, this);
    }

    @Override
    protected boolean isProtocolVersionV16Over() {
        return false;
    }

    @Override
    protected ExceptionElement createExceptionElement(EventContentValues item) {
        // The stored location may be a packed string, so only its display-name part is sent.
        String location = LocationPackedString.getDisplayName(item.getAsString("eventLocation"));
        // isEas14x decides which of the two substitutes replaces an empty location.
        location = Strings.getStingIfEmpty(location, isEas14x, "", " ");
        String subject = item.getAsString("title");
        subject = Strings.getStingIfEmpty(subject, " ");
        String body = item.getAsString("description");
        body = Strings.getStingIfEmpty(body, isEas14x, "", " ");

        // This overload carries no meeting status or attendees, unlike the CalDAV subclass's
        // version.
        return ExceptionElement.createInstance(
                item.getAsString("is_deleted"),
                item.getAsString("allday"),
                body, String.valueOf(1), item.getAsString("busy_status"), null,
                item.getAsString("dt_stamp"),
                item.getAsString("dtend"),
                item.getAsString("exception_start_time"),
                location, null, item.getAsString("reminder"),
                item.getAsString("dtstart"), subject, null,
                item.getEventExtraInfo());
    }

    @Override
    protected AttachmentsElement createAttachmentElement(boolean isAdd, long itemId) {
        // Returns null for every item, so no attachment element is built here.
        return null;
    }

    @Override
    protected DeleteElement createDeleteElement(String serverId, boolean canDelete) {
        // canDelete is ignored, and every delete is sent as a plain delete by server id.
        return DeleteElement.createInstance(new ServerId(serverId));
    }

    @Override
    protected void cleanUpInternal(boolean inException, boolean moreAvailable, boolean syncSuccess) {

    }

    @Override
    protected ApplicationDataElement.CalendarProperties createCalendarProperties(EventContentValues cv,
                                                                                 AttendeesElement attendees,
                                                                                 boolean attendeeEmpty,
                                                                                 CategoriesElement categories,
                                                                                 ExceptionsElement exceptions,
                                                                                 boolean isMaster) {

        String location = LocationPackedString.getDisplayName(cv.getAsString("eventLocation"));
        // An empty location for the master event is replaced by "", whereas exceptions use the
        // version-dependent substitute.
        location = Strings.getStingIfEmpty(location, "");
        String subject = cv.getAsString("title");
        subject = Strings.getStingIfEmpty(subject, " ");
        String body = cv.getAsString("description");
        body = Strings.getStingIfEmpty(body, isEas14x, "", " ");
        // Extra recurrence dates from the row are passed into the recurrence element together with
        // the rule fields.
        List<String> rdatesList = createRecurrences(cv);
        // Tags the properties as master or exception so that the change tracking matches the
        // element being built.
        EventChangeTracking editAttr = isMaster ? EventChangeTracking.Master : EventChangeTracking.Exception;

        return ApplicationDataElement.CalendarProperties.createInstance(
                cv.getAsString("allday"),
                attendees, body,
                cv.getAsString("busy_status"),
                categories,
                cv.getAsString("dt_stamp"),
                cv.getAsString("dtend"),
                exceptions, location,
                cv.getAsString("meeting_status"),
                cv.getAsString("organizer_email"),
                cv.getAsString("organizer_name"),
                RecurrenceElement.createInstance(
                        cv.getAsString("recurrence_type"),
                        cv.getAsString("recurrence_occurrences"),
                        cv.getAsString("recurrence_interval"),
                        cv.getAsString("recurrence_day_of_week"),
                        cv.getAsString("recurrence_day_of_month"),
                        cv.getAsString("recurrence_week_of_month"),
                        cv.getAsString("recurrence_month_of_year"),
                        cv.getAsString("recurrence_until"),
                        rdatesList
                ),
                cv.getAsString("reminder"),
                cv.getAsString("sensitivity"),
                cv.getAsString("dtstart"), subject,
                cv.getAsString("timezone"),
                cv.getAsString("uid"),
                cv.getAsString("request_responses"),
                cv.getAsString("disallow_new_time_proposal"),
                cv.getEventExtraInfo(),
                editAttr);
    }

    @Override
    protected String correctionEasTimeForAllDay(long time, TimeZone timeZone) {
        // The time is first moved to the local all-day calendar time in timeZone and then
        // formatted as an EAS date-time string.
        long newTime = DateTimeUtils.getLocalAllDayCalendarTime(time, timeZone);
        return DateTimeUtils.millisToEasDateTime(newTime);
    }

    @Override
    protected String correctionEasTimeStringForAllDay(String time, TimeZone timeZone) {
        // The string is parsed, converted to UTC all-day time, and re-formatted in 2445 form.
        try {
            Time localTime = new Time();
            localTime.parse(time);
            long untilLocalUTC = DateTimeUtils.getUtcAllDayCalendarTime(localTime.toMillis(true), timeZone);
            localTime.set(untilLocalUTC);
            // If the converted time does not land on midnight, the original string is returned
            // unchanged instead of a shifted value.
            if (localTime.getHour() != 0 || localTime.getMinute() != 0) {
                return time;
            }
            return localTime.format2445();
        } catch (Exception e) {
            // Any parse or conversion failure also falls back to the original string.
            e.printStackTrace();
            return time;
        }
    }

    public class EasCalendarSyncParser extends AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser {

        public EasCalendarSyncParser(TopLevelElement topLevelElement, CalendarJobBaseSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        @Override
        protected void responseAddItem(AddElement add, CalendarOperations ops) {
            final String clientId = add.mClientId.value();
            final String serverId = add.mServerId.value();
            // The client id of the upload is mapped back to the local event; an add response for
            // an unknown client id is ignored.
            final EventInfo cursor = getClientIdCursor(clientId);
            if (cursor == null) {
                return;
            }
            String eventEtag = null;
            String conferenceLink = null;
            String conferenceJson = null;
            Integer conferenceType = null;
            // The etag and conference fields stay null unless the server's response result
            // supplies them; an empty etag counts as absent.
            if (add.mResponseResult != null) {
                if (!TextUtils.isEmpty(add.mResponseResult.getEtag())) {
                    eventEtag = add.mResponseResult.getEtag();
                }

                if (add.mResponseResult.getConferenceData() != null) {
                    ConferenceItem conferenceItem = add.mResponseResult.getConferenceData();
                    // The conference type is stored as the enum ordinal, so reordering the flag
                    // enum would change the meaning of stored values.
                    conferenceType = conferenceItem.getConfFlag().ordinal();
                    if (conferenceItem.getHangoutLink() != null) {
                        conferenceLink = conferenceItem.getHangoutLink();
                    }
                    conferenceJson = conferenceItem.toConferenceEntryPointJson();
                }
            }
            // The operation links the local row id to both the server id and the client id and is
            // queued in ops, not applied right away.
            final BatchEventOperation.UpdateResponseAdd op = new BatchEventOperation.UpdateResponseAdd(cursor.getId(),
                    serverId, clientId, 1, eventEtag, conferenceType, conferenceLink, conferenceJson);
            ops.addResponse(op);
            LogTimber.i("New event " + clientId + " was given serverId: " + serverId);
        }

        /**
         * Left empty, so change responses from the server are not processed by this parser.
         */
        @Override
        protected void responseUpdateItem(ChangeElement change, CalendarOperations ops) {

        }

        @Override
        protected void onCommit(int status) throws IOException {
            LogTimber.tag(TAG).v("onCommit()");

            // Attachment files of events that were deleted during parsing are removed before the
            // batch runs.
            for (long eventId : mDeletedEvents) {
                attachmentRepository.deleteEventAttachmentFiles(mAccount.getId(), eventId);
            }

            // Cancel messages are created per event; a failure is logged and skipped so that one
            // bad event does not stop the rest, and a null message is not sent.
            for (long eventId : mSendCancelIdList) {
                MessageEntity message = null;
                try {
                    message = calendarRepository.createMessageForEventId(eventId, 32, null, mAccount);
                } catch (Exception e) {
                    LogTimber.tag(TAG).e(e, "[%d] failed to create the cancel message.", eventId);
                    continue;
                }

                if (message != null) {
                    mHandler.sendMessage(mAccount, message);
                }
            }

            // Any failure of the batch becomes an IOException, so the sync is retried. Every later
            // step is skipped in that case, so dirty flags stay set and no deletions or mail
            // happen.
            try {
                calendarRepository.safeBatchExecute(mOps);
            } catch (Exception e) {
                LogTimber.wtf(e, "calendar sync error :\n");
                throw new IOException("Remote exception caught; will retry");
            }

            // Dirty and mark flags are cleared only after the batch succeeded, which keeps the
            // uploaded rows re-sendable if it fails.
            if (!mUploadedIdList.isEmpty()) {
                calendarRepository.clearDirtyAndMarkFlags(mUploadedIdList, mAccount.getId());
            }

            if (!mDeletedIdList.isEmpty()) {
                // Attachment files are deleted before the events themselves are removed from the
                // repository.
                for (Long eventId : mDeletedIdList) {
                    attachmentRepository.deleteEventAttachmentFiles(mAccount.getId(), eventId);
                }
                calendarRepository.deleteEvents(mDeletedIdList, mAccount);
            }

            for (Pair<Long, MessageEntity> outgoingMail : mOutgoingMailList) {
                // Mail is held back for any event still in the pending-updated list.
                if (!mPendingUpdatedIdList.contains(outgoingMail.getFirst())) {
                    mHandler.sendMessage(mAccount, outgoingMail.getSecond());
                }
            }

            // Handle the pending meeting responses
            boolean change = false;

            if (!mMeetingResponseList.isEmpty()) {
                // On protocol 14.0 or later, responses go to the EAS command queue; on older
                // versions they are handled locally.
                final boolean canSyncMeetingResponse = mHandler.getProtocolVersion() >= 14.0;
                for (Long eventId : mMeetingResponseList.keySet()) {
                    final Pair<String, Integer> info = mMeetingResponseList.get(eventId);
                    final String lastResponseMessageId = info.getFirst();
                    final Integer meetingResponse = info.getSecond();

                    if (canSyncMeetingResponse) {
                        String eventIdStr = String.valueOf(eventId);
                        // Null responses are skipped. Otherwise 64 maps to 1, 256 maps to 2, and
                        // every other value, such as 128, maps to 3.
                        if (meetingResponse != null) {
                            int easResponseType = 0;
                            if (meetingResponse == 64) {
                                easResponseType = 1;
                            } else if (meetingResponse == 256) {
                                easResponseType = 2;
                            } else {
                                easResponseType = 3;
                            }
                            LogTimber.tag(TAG).v("enqueue MeetingResponse to EasCommand. %d[%s, %s]",
                                    mMailbox.getId(), lastResponseMessageId, eventIdStr);
                            easCommandRepository.enqueueToMeetingResponse(mMailbox, lastResponseMessageId, eventId, easResponseType);
                        }
                    } else {
                        // On older versions the stored response info is removed through mPostOps.
                        // A response of 128 also removes the event unless it is already being
                        // deleted, and it marks a change.
                        requestRemoveMeetingResponseInfo(mPostOps, eventId);

                        if (meetingResponse == 128) {
                            boolean deletedEvent = mDeletedIdList.contains(eventId);
                            if (!deletedEvent) {
                                requestRemoveEvent(mPostOps, eventId, lastResponseMessageId);
                                change = true;
                            }
                        }
                    }
                }
            }

            // mOps is emptied only after every step above has run, so the next commit starts with
            // an empty batch.
            mOps.clear();

            // When an event was removed locally, another sync pass is requested so that the change
            // is picked up.
            if (change) {
                setHasMoreItemSync(true);
            }
        }  
    }
}

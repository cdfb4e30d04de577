/*
 * Builds outgoing calendar sync requests and applies the server's responses for protocol levels
 * where recurrence exceptions travel as separate child items rather than nested in the master.
 * Each exception row passed to createExceptionElement is queued into a change or delete list.
 * getChildChangeItemList and getChildDeleteItemList later turn those queues into standalone Change
 * and Delete elements keyed by the master's server id plus an instance id. Attachment deletions
 * found while building attachment elements are queued too, and the inner parser applies them, its
 * batch of response updates, dirty-flag clearing and event removal in onCommit. onCommandPrepare
 * empties all queues so each command starts clean.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.text.TextUtils;

import com.google.android.mail.common.base.Strings;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.LocationElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.BusyStatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionsElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.EasConstants;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.schema.LocationPackedString;
import com.brivirix.hd3.domain.model.EasLocalChange;
import com.brivirix.hd3.domain.model.InstanceId;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.event.BatchEventOperation;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.model.event.ConferenceItem;
import com.brivirix.hd3.domain.model.event.EventChangeTracking;
import com.brivirix.hd3.domain.model.event.EventExtraInfo;
import com.brivirix.hd3.domain.model.event.EventInfo;
import com.brivirix.hd3.domain.model.event.ExtendEventData;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.engine.ProtocolType;
import com.brivirix.hd3.engine.SyncHandler;
import com.brivirix.hd3.engine.adapter.collector.BodyAttachmentBuilder;
import com.brivirix.hd3.engine.adapter.collector.EventAttachmentCollector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import kotlin.Pair;

/**
 * Holds per-command state in three lists that are filled while the request is built and drained
 * either when child items are requested or at commit, so they must be cleared before every new
 * command.
 */
public class CalendarJobV16LaterSyncAdapter extends AbstractCalendarJobSyncAdapter {

    public static final String TAG = "CalendarJobV161LaterSyncAdapter";

    private final CalendarRepository mCalendarRepo;
    private final AttachmentRepository mAttachmentRepo;
    /**
     * Pairs of event id and server file reference collected in createAttachmentElement; onCommit
     * passes the whole list to deleteBatchFileReferences when it is not empty.
     */
    private final ArrayList<BatchEventOperation.DeleteFile> mDeletedAttFileReferenceList = new ArrayList<>();
    /**
     * Dirty, not-deleted exception rows queued by createExceptionElement; each becomes one Change
     * item in getChildChangeItemList.
     */
    private final ArrayList<EventContentValues> mChangeExceptionElements = Lists.newArrayList();
    /**
     * Deleted exception rows queued by createExceptionElement, minus decline responses; each
     * becomes one Delete item in getChildDeleteItemList.
     */
    private final ArrayList<EventContentValues> mDeleteExceptionElements = Lists.newArrayList();

    public CalendarJobV16LaterSyncAdapter(DomainFactory domainFactory, SyncHandler handler, CalendarRepository repository) {
        super(domainFactory, handler, repository);

        mCalendarRepo = repository;
        // Used only in onCommit, to remove attachment files belonging to deleted events.
        mAttachmentRepo = domainFactory.getAttachmentRepository();
    }

    @Override
    public boolean isSupportChildUpSyncItem() {
        return true;
    }

    @Override
    protected boolean isProtocolVersionV16Over() {
        return true;
    }

    @Override
    public List<ChangeElement> getChildChangeItemList() {
        List<ChangeElement> changeItems = Lists.newArrayList();
        ChangeElement changeItem = null;

        LogTimber.tag(TAG)
                .v("ChildChangeItemList is Empty ? %b", mChangeExceptionElements.isEmpty());

        for (EventContentValues element : mChangeExceptionElements) {
            String syncId = element.getAsString("exception_sync_id");
            String serverId = element.getAsString("originalServerId");
            String instanceId = element.getAsString("exception_start_time");
            LogTimber.tag(TAG).v("[change] param: %s, %s", serverId, instanceId);
            // A row without a master server id or without a start time cannot be addressed on the
            // server, so it is logged and skipped rather than sent; e.g. originalServerId "" with
            // a valid start time produces no item.
            if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(instanceId)) {
                LogTimber.tag(TAG).w("[change] invalid param: %s, %s", serverId, instanceId);
                continue;
            }

            // The exception's full application data, or a reminder-only payload, comes from
            // createCalendarException.
            ApplicationDataElement applicationData = createCalendarException(element);
            changeItem = ChangeElement
                    .createInstance(new ServerId(serverId), applicationData, new InstanceId(instanceId, syncId), false);
            if (changeItem != null) {
                LogTimber.tag(TAG).v("!!! changeItem !!! \n%s", changeItem.toString());
                LogTimber.debugLog("[Calendar-Local-Change-Child] Data : %s", changeItem);
                changeItems.add(changeItem);
            }
        }

        return changeItems;
    }

    @Override
    public List<DeleteElement> getChildDeleteItemList() {
        List<DeleteElement> deleteItems = Lists.newArrayList();
        DeleteElement deleteItem = null;

        LogTimber.tag(TAG).v("ChildDeleteItemList is Empty ? %b", mDeleteExceptionElements.isEmpty());

        for (EventContentValues element : mDeleteExceptionElements) {
            final String syncId = element.getAsString("exception_sync_id");
            final String serverId = element.getAsString("originalServerId");
            final String instanceId = element.getAsString("exception_start_time");
            LogTimber.tag(TAG).v("[delete] param : %s, %s", serverId, instanceId);
            if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(instanceId)) {
                LogTimber.tag(TAG).w("[delete] invalid param: %s, %s", serverId, instanceId);
                continue;
            }
            deleteItem = DeleteElement.createInstance(new ServerId(serverId), new InstanceId(instanceId, syncId));
            if (deleteItem != null) {
                LogTimber.debugLog("[Calendar-Local-Delete-Child] Data : %s", deleteItem);
                deleteItems.add(deleteItem);
            }
        }

        return deleteItems;
    }

    @Override
    protected BaseEasCalendarSyncParser createCalendarSyncParser(TopLevelElement topLevelElement) throws IOException {
        return new EasCalendarSyncParser(topLevelElement, this);
    }

    @Override
    protected ExceptionElement createExceptionElement(final EventContentValues item) {
        // Exceptions are collected here and sent later as child change/delete items
        LogTimber.tag(TAG).v("create a Exception elements for V16. %s", item.toString());
        final Boolean dirty = item.getAsBoolean("dirty");
        if (dirty == null || !dirty.booleanValue()) {
            // skip
            return null;
        }

        final Integer isDeleted = item.getAsInteger("is_deleted");
        // Only is_deleted equal to 1 means deleted; null or any other value sends the row to the
        // change queue.
        if (isDeleted != null && isDeleted == 1) {
            final Boolean declineResponse = item.getAsBoolean("is_decline_response");
            // A deleted row flagged as a decline response is dropped entirely, so it is neither
            // queued for deletion nor for change.
            if (declineResponse != null && declineResponse) {
                LogTimber.tag(TAG).v("skip decline response - " + item.toString());
                return null;
            }

            mDeleteExceptionElements.add(item);
        } else {
            mChangeExceptionElements.add(item);
        }

        return null;
    }

    @Override
    protected AttachmentsElement createAttachmentElement(final boolean isAdd, final long eventId) {
        EventAttachmentCollector collector = new EventAttachmentCollector(mContext, mDomainFactory, isAdd, eventId);

        collector.process();

        List<AddElement> addElements = collector.getAddElements();
        List<com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement> deleteElements = collector.getDeleteElements();

        if (!deleteElements.isEmpty()) {
            for (com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement delete : deleteElements) {
                String fileReference = EventAttachmentCollector.getDeleteFileReferences(delete);
                // Deletes without a file reference are still sent to the server but leave nothing
                // to clean up locally.
                if (fileReference != null) {
                    mDeletedAttFileReferenceList.add(new BatchEventOperation.DeleteFile(eventId, fileReference));
                }
            }
        }

        if (addElements.isEmpty() && deleteElements.isEmpty()) {
            return null;
        }

        return AttachmentsElement.createInstance(addElements, deleteElements);
    }


    @Override
    protected DeleteElement createDeleteElement(final String serverId, final boolean canDelete) {
        if (!canDelete) {
            return null;
        }

        return DeleteElement.createInstance(new ServerId(serverId));
    }

    @Override
    protected void cleanUpInternal(boolean inException, boolean moreAvailable, boolean syncSuccess) {
        if (!syncSuccess) {
            return;
        }
        processMeetingResponse(mContext, mHandler, mAccount, mMailbox, mMeetingResponseList, mOutgoingMailList);
    }

    @Override
    protected ApplicationDataElement.CalendarProperties createCalendarProperties(EventContentValues values, AttendeesElement attendees,
              boolean attendeesRemoved, CategoriesElement categoriesElement, ExceptionsElement exceptions, boolean isMaster) {
        if (isSupportChildUpSyncItem()) {
            exceptions = null;
            if (!isMaster) {
                return null;
            }
        }

        Integer allday = null;
        // All-day value 1 writes a null timezone into the caller's values before they are read
        // below, so the timeZone argument becomes null for all-day events.
        if (values.containsKey("allday")) {
            allday = values.getAsInteger("allday");
            //When all_day is true, timeZone must be set to null.
            if (allday == 1) {
                values.putNull("timezone");
            }
        }

        String location = values.getAsString("eventLocation");
        // A null eventLocation still yields an empty LocationElement rather than null; see
        // getV16LocationElement.
        LocationElement newLocation = getV16LocationElement(location);

        // The subject falls back to "" and the body to a single space, so a missing description is
        // sent as " ".
        final String subject = Strings.getStingIfEmpty(values.getAsString("title"), "");
        final String body = Strings.getStingIfEmpty(values.getAsString("description"), " ");
        final String meetingStatus = values.getAsString("meeting_status");
        // Attendees may be null, empty or unchanged depending on meeting status; see
        // getV16AttendeesElement.
        final AttendeesElement v16Attendees = getV16AttendeesElement(meetingStatus, attendees, attendeesRemoved);

        final List<String> recurrences = createRecurrences(values);

        EventExtraInfo eventExtraInfo = values.getEventExtraInfo();
        // The event's uid is copied into the extra info when present, so the extra info always
        // carries the uid from the same row.
        if (eventExtraInfo != null) {
            String uid = values.getAsString("uid");
            eventExtraInfo.setUid(uid);
        }

        EventChangeTracking eventChangeTracking;
        // Marks whether the payload describes the master or an exception; with child items
        // supported only the master branch is reached here.
        if (isMaster) {
            eventChangeTracking = EventChangeTracking.Master;
        } else {
            eventChangeTracking = EventChangeTracking.Exception;
        }

        // Arguments are positional; the trailing comments name each slot and the bare nulls leave
        // those slots unset. The recurrence element is built from the recurrence_* columns plus
        // the list from createRecurrences.
        return ApplicationDataElement.CalendarProperties.createInstance(true,
                values.getAsString("allday"),// alldayEvent,
                v16Attendees,// attendeesElement,
                body,// bodyText,
                getV16BusyStatus(values.getAsString("busy_status")),// busyStatus,
                categoriesElement,// categories,
                null,// compressedRtf,
                values.getAsString("dtend"),// endTime,
                exceptions,// exceptionsElement,
                null,// exceptionStartTime,
                meetingStatus,// meetingStatus,
                null,// mimeElement,
                null,// mimeTruncated,
                RecurrenceElement.createInstance(values.getAsString("recurrence_type"),
                        values.getAsString("recurrence_occurrences"),
                        values.getAsString("recurrence_interval"),
                        values.getAsString("recurrence_day_of_week"),
                        values.getAsString("recurrence_day_of_month"),
                        values.getAsString("recurrence_week_of_month"),
                        values.getAsString("recurrence_month_of_year"),
                        values.getAsString("recurrence_until"),
                        recurrences),// recurrenceElement,
                values.getAsString("reminder"),// reminder,
                values.getAsString("sensitivity"),// sensitivity,
                values.getAsString("dtstart"),// startTime,
                subject,// subject,
                values.getAsString("timezone"),// timeZone,
                null,
                values.getAsString("request_responses"),// request_response
                null,
                null,
                values.getAsString("disallow_new_time_proposal"),
                null,
                null,
                newLocation,
                eventExtraInfo,
                eventChangeTracking);
    }

    @Override
    protected String correctionEasTimeForAllDay(long milliseconds, TimeZone timeZone) {
        return DateTimeUtils.millisToEasAllDayTime(milliseconds);
    }

    @Override
    protected String correctionEasTimeStringForAllDay(String time, TimeZone timeZone) {
        return time;
    }

    @Override
    public boolean onCommandPrepare() {
        mDeletedAttFileReferenceList.clear();
        mChangeExceptionElements.clear();
        mDeleteExceptionElements.clear();
        return super.onCommandPrepare();
    }

    /**
     * A non-static inner class, so it reads and writes the outer adapter's lists, account and
     * repositories directly.
     */
    public class EasCalendarSyncParser extends BaseEasCalendarSyncParser {

        public EasCalendarSyncParser(TopLevelElement topLevelElement, CalendarJobV16LaterSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        /**
         * Maps an attachment client id to a local attachment row id; the add path treats a result
         * of zero or less as invalid.
         */
        private long parseAttachmentRowId(final String clientId) {
            return BodyAttachmentBuilder.parseAttachmentRowId(clientId);
        }

        @Override
        protected void responseAddItem(com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement addElement,
                CalendarOperations ops) {
            final String v16Uid;
            if (addElement.mApplicationData != null && addElement.mApplicationData.mCalendar != null
                    && addElement.mApplicationData.mCalendar.mUid != null) {
                v16Uid = addElement.mApplicationData.mCalendar.mUid.value();
            } else {
                v16Uid = null;
            }

            final String clientId = addElement.mClientId.value();
            final String serverId = addElement.mServerId.value();
            EventInfo cursor = this.getClientIdCursor(clientId);
            // A client id with no local event means there is nothing to update, so the response is
            // ignored.
            if (cursor == null) {
                return;
            }

            String uid = null;
            String eventEtag = null;
            if (!TextUtils.isEmpty(v16Uid)) {
                uid = v16Uid;
            } else {
                uid = clientId;
                LogTimber.tag(TAG).w("missing UID ! %s[%s]", addElement.mClientId, addElement.mServerId);
            }

            String hangoutLink = null;
            String conferenceJson = null;
            Integer conferenceFlag = null;

            // Etag and conference data are taken only when the response result exists; an empty
            // etag stays null.
            if (addElement.mResponseResult != null) {
                if (!TextUtils.isEmpty(addElement.mResponseResult.getEtag())) {
                    eventEtag = addElement.mResponseResult.getEtag();
                }

                if (addElement.mResponseResult.getConferenceData() != null) {
                    ConferenceItem conferenceItem = addElement.mResponseResult.getConferenceData();
                    // The conference flag is stored as the enum's ordinal, so reordering that enum
                    // would change the stored values.
                    conferenceFlag = conferenceItem.getConfFlag().ordinal();
                    if (conferenceItem.getHangoutLink() != null) {
                        hangoutLink = conferenceItem.getHangoutLink();
                    }

                    // The hangout link may stay null while the entry-point JSON is still built
                    // from the conference item.
                    conferenceJson = conferenceItem.toConferenceEntryPointJson();
                }
            }

            BatchEventOperation.UpdateResponseAdd requestOperation = new BatchEventOperation.UpdateResponseAdd(cursor.getId(), serverId,
                    uid, 1, eventEtag, conferenceFlag, hangoutLink, conferenceJson);
            ops.updateEvent(requestOperation);

            // process server id for an attachment.
            if (addElement.mApplicationData != null && addElement.mApplicationData.mAttachments != null
                    && addElement.mApplicationData.mAttachments.mAttachment != null
                    && addElement.mApplicationData.mAttachments.mAttachment.length > 0) {
                for (AttachmentElement att : addElement.mApplicationData.mAttachments.mAttachment) {
                    String fileReference = att.mFileReference == null ? null : att.mFileReference.value();
                    String clientAttachmentId = att.mClientId == null ? null : att.mClientId.value();
                    long attachmentRowId = parseAttachmentRowId(clientAttachmentId);

                    String ewsAttachmentId = null;
                    if (!TextUtils.isEmpty(att.mEwsAttachmentId)) {
                        // new structure
                        ewsAttachmentId = att.mEwsAttachmentId;
                    }


                    // The add path needs both a file reference and a positive row id; e.g. a
                    // client id that parses to 0 skips the attachment with a warning.
                    if (TextUtils.isEmpty(fileReference) || attachmentRowId <= 0) {
                        LogTimber.tag(TAG).w("invalid response:\n %s", att.toString());
                        continue;
                    }

                    // The file reference is also stored on the event as an extended property,
                    // separate from the attachment row update below.
                    ops.newExtendedProperty(cursor.getId(), "attachmentFileReference",
                            fileReference, false);

                    // update sync data
                    BatchEventOperation.UpdateAttachment attachmentOperation = new BatchEventOperation.UpdateAttachment(
                            attachmentRowId, fileReference, ewsAttachmentId);
                    ops.updatedAttachmentWithAttachmentId(attachmentOperation);
                }
            }
            LogTimber.tag(TAG).v("New event " + clientId + " was given serverId: " + serverId);
        }

        @Override
        protected void responseUpdateItem(ChangeElement changeElement, CalendarOperations ops) {
            if (changeElement.mServerId == null) {
                return;
            }

            final String serverId;
            final EventInfo cursor;
            serverId = changeElement.mServerId.value();
            if (TextUtils.isEmpty(serverId)) {
                return;
            }

            cursor = this.getServerIdAndReconcileIdCursor(serverId);

            // No local event for this server id means the response is ignored, including its
            // attachments.
            if (cursor != null) {
                long eventRawId = cursor.getId();
                String jsonData = cursor.getExtendEventData();
                String eventEtag = null;

                String hangoutLink = null;
                String conferenceJson = null;
                Integer conferenceFlag = null;
                if (changeElement.mResponseResult != null) {
                    if (!TextUtils.isEmpty(changeElement.mResponseResult.getEtag())) {
                        eventEtag = changeElement.mResponseResult.getEtag();
                    }

                    // The new schedule tag is merged into the stored extended data JSON; if that
                    // JSON is empty or cannot be parsed, it is passed on unchanged.
                    if (!TextUtils.isEmpty(jsonData)) {
                        ExtendEventData extendEventData = ExtendEventData.create(jsonData);
                        if (extendEventData != null) {
                            final ExtendEventData newExtendEventData = ExtendEventData.changeScheduleTag(extendEventData,
                                    changeElement.mResponseResult.getScheduleTag());
                            jsonData = newExtendEventData.toJson();
                        }
                    }

                    if (changeElement.mResponseResult.getConferenceData() != null) {
                        ConferenceItem conferenceItem = changeElement.mResponseResult.getConferenceData();
                        conferenceFlag = conferenceItem.getConfFlag().ordinal();
                        if (conferenceItem.getHangoutLink() != null) {
                            hangoutLink = conferenceItem.getHangoutLink();
                        }

                        conferenceJson = conferenceItem.toConferenceEntryPointJson();
                    }

                    BatchEventOperation.UpdateResponseUpdate requestOperation = new BatchEventOperation.UpdateResponseUpdate(
                            cursor.getId(), serverId, jsonData, eventEtag, conferenceFlag, hangoutLink, conferenceJson);
                    ops.updateEvent(requestOperation);
                }

                // process server id for an attachment.
                if (changeElement.mApplicationData != null && changeElement.mApplicationData.mAttachments != null
                        && changeElement.mApplicationData.mAttachments.mAttachment != null
                        && changeElement.mApplicationData.mAttachments.mAttachment.length > 0) {
                    for (AttachmentElement att : changeElement.mApplicationData.mAttachments.mAttachment) {
                        String fileReference = att.mFileReference == null ? null : att.mFileReference.value();
                        long attachmentRowId = parseAttachmentRowId(att.mClientId == null ? null : att.mClientId.value());
                        String ewsAttachmentId = null;
                        if (!TextUtils.isEmpty(att.mEwsAttachmentId)) {
                            // new structure
                            ewsAttachmentId = att.mEwsAttachmentId;
                        }
                        // Unlike the add path, only the file reference is checked here; a
                        // non-positive attachment row id still produces an update operation.
                        if (TextUtils.isEmpty(fileReference)) {
                            continue;
                        }
                        LogTimber.tag(TAG).v("[Change Response] id: %d, ATT ADD [%s]", eventRawId, fileReference);
                        ops.newExtendedProperty(eventRawId, "attachmentFileReference",
                                fileReference, false);

                        // update sync data
                        BatchEventOperation.UpdateAttachment attachmentOperation = new BatchEventOperation.UpdateAttachment(
                                attachmentRowId, fileReference, ewsAttachmentId);
                        ops.updatedAttachmentWithAttachmentId(attachmentOperation);
                    }
                }
            }
        }

        @Override
        protected void onCommit(int status) throws IOException {
            LogTimber.tag(TAG).v("onCommit()");

            // If an events is deleted, we should be delete attachment files from hard drive.
            for (long eventId : mDeletedEvents) {
                mAttachmentRepo.deleteEventAttachmentFiles(CalendarJobV16LaterSyncAdapter.this.mAccount.getId(), eventId);
            }

            if (!mDeletedAttFileReferenceList.isEmpty()) {
                LogTimber.tag(TAG).v("[Attachment deletion requested] count %d", mDeletedAttFileReferenceList.size());
                mCalendarRepo.deleteBatchFileReferences(mDeletedAttFileReferenceList);
            }

            // Any exception from the batch is logged and rethrown as IOException, so the flag
            // clearing and event deletions below do not run and mOps is not cleared for this
            // commit.
            if (!mOps.isEmpty()) {
                try {
                    mCalendarRepo.safeBatchExecute(mOps);
                } catch (Exception e) {
                    LogTimber.tag(TAG).wtf("calendar sync error :\n", e);
                    throw new IOException("Remote exception caught; will retry");
                }
            }

            // clear dirty and event flags
            if (!CalendarJobV16LaterSyncAdapter.this.mUploadedIdList.isEmpty()) {
                mCalendarRepo.clearDirtyAndMarkFlags(CalendarJobV16LaterSyncAdapter.this.mUploadedIdList,
                        CalendarJobV16LaterSyncAdapter.this.mAccount.getId());
            }

            // Delete the deleted events
            if (!CalendarJobV16LaterSyncAdapter.this.mDeletedIdList.isEmpty()) {
                // If an events is deleted, we should be delete attachment files from hard drive.
                for (long eventId : CalendarJobV16LaterSyncAdapter.this.mDeletedIdList) {
                    // Attachment files are removed before the event rows themselves are deleted.
                    mAttachmentRepo.deleteEventAttachmentFiles(CalendarJobV16LaterSyncAdapter.this.mAccount.getId(), eventId);
                }

                mCalendarRepo.deleteEvents(CalendarJobV16LaterSyncAdapter.this.mDeletedIdList,
                        CalendarJobV16LaterSyncAdapter.this.mAccount);
            }

            // Emptying the batch prevents the same operations from being applied again on the next
            // commit.
            mOps.clear();
        }
    }

    /**
     * Sends every pending meeting response through one V16EventMeetingResponseRequester call. When
     * the protocol version is exactly 16.0 and a response has a proposed start time, the info is
     * rebuilt in a 16.0-compatible form and its event id remembered. Afterwards only outgoing
     * mails whose event id was remembered are sent through the handler; other queued mails are not
     * sent here.
     */
    protected void processMeetingResponse(
            Context context,
            SyncHandler handler,
            AccountEntity account,
            MailboxEntity mailbox,
            HashMap<Long, Pair<String, Integer>> meetingResponseMap,
            Deque<Pair<Long, MessageEntity>> outgoingMailList) {
        // Handle meeting response
        V16EventMeetingResponseRequester requester = new V16EventMeetingResponseRequester(mDomainFactory,
                handler, account, mailbox);

        List<Long> v160MeetingRequestIds = Lists.newArrayList();
        // An exact comparison, so 16.1 or later leaves every response unchanged and sends no mail
        // here.
        boolean bV160Mode = handler.getProtocolVersion() == 16.0;
        for (Long itemId : meetingResponseMap.keySet()) {
            // The info may be null for an id and is still handed to the requester as is.
            MeetingResponseInfo meetingResponseInfo = mCalendarRepo.getMeetingResponseInfo(itemId);

            if (bV160Mode && meetingResponseInfo != null && !TextUtils.isEmpty(meetingResponseInfo.proposedStartTime)) {
                // responses with a proposed time are also sent as mail under 16.0
                meetingResponseInfo = meetingResponseInfo.rebuildV160Compatible(meetingResponseInfo);
                v160MeetingRequestIds.add(itemId);
            }

            requester.add(meetingResponseInfo);
        }
        requester.execute();

        for (Pair<Long, MessageEntity> pair : outgoingMailList) {
            Long eventRawId = pair.getFirst();
            // Linear lookup in the remembered ids; each matching pair sends its MessageEntity
            // once.
            if (v160MeetingRequestIds.contains(eventRawId)) {
                handler.sendMessage(mAccount, pair.getSecond());
            }
        }

        v160MeetingRequestIds.clear();
    }

    /**
     * Decides which attendees element goes out: null for a plain appointment without removals, an
     * empty element when attendees are absent, otherwise the given one.
     */
    private AttendeesElement getV16AttendeesElement(
            final String meetingStatus,
            final AttendeesElement attendees,
            final boolean attendeesRemoved) {

        LogTimber.tag(TAG).v("getV16AttendeesElement(%s, %s, %b)", meetingStatus,
                (attendees == null ? "none" : "exist"), attendeesRemoved);
        // a plain appointment sends no attendees unless attendees were removed
        if ("0".equals(meetingStatus) && !attendeesRemoved) {
            return null;
        }

        // For a meeting, or after removals, a missing attendees element becomes an empty
        // AttendeesElement; e.g. status "1" with null attendees, or status "0" with
        // attendeesRemoved true.
        if (attendees == null) {
            return new AttendeesElement(null);
        }

        return attendees;
    }

    /**
     * The working-elsewhere value is mapped to null so no busy status is sent for it; every other
     * value, including null, passes through.
     */
    private String getV16BusyStatus(final String availability) {
        if (BusyStatusElement.WORKING_ELSEWHERE.value().equals(availability)) {
            return null;
        }

        return availability;
    }

    /**
     * Builds the application data for one changed exception: subject and description fall back to
     * a single space, attendees are reloaded from eventId without their statuses, and categories,
     * request response and new-time-proposal fields are always null.
     */
    private ApplicationDataElement createCalendarException(final EventContentValues values) {
        ApplicationDataElement.CalendarProperties calendarProperties;

        String allday = values.getAsString("allday");
        String startTime = values.getAsString("dtstart");
        String endTime = values.getAsString("dtend");
        String location = values.getAsString("eventLocation");
        String subject = Strings.getStingIfEmpty(values.getAsString("title"), " ");
        String description = Strings.getStingIfEmpty(values.getAsString("description"), " ");
        String reminder = values.getAsString("reminder");
        String accessLevel = values.getAsString("sensitivity");
        final String availability = getV16BusyStatus(values.getAsString("busy_status"));
        final String meetingStatus = values.getAsString("meeting_status");
        final Long eventId = values.getAsLong("eventId");

        CategoriesElement categories = null;
        String requestResponse = null;
        String disallowNewTimeProposal = null;

        // ############## attendees
        AttendeesElement attendeesElement = getAttendeesElement(eventId, false);

        LocationElement newLocation = getV16LocationElement(location);
        calendarProperties = ApplicationDataElement.CalendarProperties.createInstanceForException(
                subject,
                startTime,
                endTime,
                newLocation,
                categories,
                accessLevel,
                availability,
                allday,
                reminder,
                meetingStatus,
                attendeesElement,
                requestResponse,
                disallowNewTimeProposal,
                values.getEventExtraInfo(),
                EventChangeTracking.Exception);

        // A missing body type defaults to the string "1".
        String bodyType = Strings.getStingIfEmpty(values.getAsString("body_type"), String.valueOf(1));
        final EasLocalChange localChangeFlags = new EasLocalChange(values.getAsInteger("localChangeFlags"));
        // A null handler counts as not ActiveSync, which rules out the reminder-only path.
        boolean bActiveSync = (mHandler != null && mHandler.getProtocolType() == ProtocolType.ActiveSync);
        String serverId = values.getAsString("serverId");
        // Reminder-only applies when the row has a server id, the protocol is ActiveSync and the
        // local change flags report only a reminder change; then the full properties are replaced
        // and body and body type are sent as null.
        boolean onlyUpdateReminder = !TextUtils.isEmpty(serverId) && bActiveSync && localChangeFlags.isOnlyReminderChanged();
        if (onlyUpdateReminder) {
            description = null;
            bodyType = null;
            calendarProperties = ApplicationDataElement.CalendarProperties.createInstanceOnlyReminder(reminder);
        }

        return ApplicationDataElement.createInstance(
                calendarProperties,
                description,
                bodyType,
                null);
    }

    /**
     * Loads attendees with relationship ATTENDEE for the event and converts each to an
     * AttendeeElement. Status is included only when useAttendeeStatus is true and a status is
     * stored; -1 marks no status. Returns null for a null or non-positive eventId, but an empty
     * element when the event has no usable attendees.
     */
    protected AttendeesElement getAttendeesElement(final Long eventId, boolean useAttendeeStatus) {
        AttendeesElement attendeesElement = null;
        AttendeeElement attendeeElement = null;
        if (eventId != null && eventId > 0) {
            List<AttendeeElement> attendeeElements = Lists.newArrayList();

            String name;
            String email;
            Integer type;

            List<AttendeeEntity> attendees = mCalendarRepo.getAttendeesByEventIdAndRelationShip(eventId, Attendees.RELATIONSHIP_ATTENDEE);
            for (AttendeeEntity item : attendees) {
                int status = -1;
                name = item.getAttendeeName();
                email = item.getAttendeeEmail();
                type = item.getAttendeeType();

                if (useAttendeeStatus && item.getAttendeeStatus() != null) {
                    status = item.getAttendeeStatus().intValue();
                }
                // A missing type becomes 0, TYPE_NONE in the Android calendar provider, which
                // convertAttendeeTypeToEas maps to required.
                if (type == null) {
                    type = 0;
                }
                attendeeElement = getAttendeeElement(name, email, type, status);
                // Attendees without an email come back as null and are left out.
                if (attendeeElement != null) {
                    attendeeElements.add(attendeeElement);
                }
            }

            attendeesElement = AttendeesElement.createInstance(attendeeElements.toArray(new AttendeeElement[]{}));
        }

        return attendeesElement;
    }

    /**
     * Returns null when the email is empty; an empty name falls back to the email, and the status
     * is attached only when it is zero or more.
     */
    private AttendeeElement getAttendeeElement(String name, String email, int type, int status) {
        AttendeeElement attendeeElement = null;
        if (!TextUtils.isEmpty(email)) {
            if (status >= 0) {
                attendeeElement = AttendeeElement
                        .createInstance(TextUtils.isEmpty(name) ? email : name, email, convertAttendeeTypeToEas(type),
                                convertToEasAttendeeStatus(status));
            } else {
                attendeeElement = AttendeeElement
                        .createInstance(TextUtils.isEmpty(name) ? email : name, email, convertAttendeeTypeToEas(type));
            }
        }

        return attendeeElement;
    }

    /**
     * Maps the Android required, optional and resource types to their protocol constants and
     * returns the number as a decimal string; any other type, including TYPE_NONE, is sent as
     * required.
     */
    private String convertAttendeeTypeToEas(int type) {
        int easType;

        switch (type) {
            case Attendees.TYPE_REQUIRED:
                easType = EasConstants.AttendeeType.TYPE_REQUIRED;
                break;
            case Attendees.TYPE_OPTIONAL:
                easType = EasConstants.AttendeeType.TYPE_OPTIONAL;
                break;
            case Attendees.TYPE_RESOURCE:
                easType = EasConstants.AttendeeType.TYPE_RESOURCE;
                break;
            default:
                easType = EasConstants.AttendeeType.TYPE_REQUIRED;
                break;
        }

        return String.valueOf(easType);
    }

    /**
     * Unpacks a stored packed location string into a LocationElement. A null input gives an empty
     * element from createInstance(); otherwise the display text comes from the static getLocation
     * with "" as fallback, and the address, coordinate and annotation fields come from the parsed
     * instance. The contact id is always null.
     */
    private LocationElement getV16LocationElement(String packedLocation) {
        if (packedLocation == null) {
            return LocationElement.createInstance();
        }

        LocationPackedString lps = new LocationPackedString();
        lps.setPackedString(packedLocation);
        String location = LocationPackedString.getLocation(packedLocation);
        location = Strings.getStingIfEmpty(location, "");
        final String countryCode = lps.getCountry();
        final String state = lps.getState();
        final String city = lps.getCity();
        final String street = lps.getStreet();
        final String postalCode = lps.getPostalCode();
        final String altitude = lps.getAltitude();
        final String altitudeAccuracy = lps.getAltitudeAccuracy();
        final String longitude = lps.getLongitude();
        final String latitude = lps.getLatitude();
        final String latitudeAccuracy = lps.getLatitudeAccuracy();
        final String annotation = lps.getAnnotation();
        lps.getLocationUri();
        String contactId = null;
        return LocationElement.createInstance(location, countryCode, state, city, street, postalCode,
                altitude, altitudeAccuracy, longitude, latitude,
                latitudeAccuracy, annotation, contactId);

    }
}

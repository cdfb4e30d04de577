/*
 * Converts parsed EAS calendar elements (attendees, attachments, recurrences and recurring-event
 * exceptions) into domain entities and queues them through CalendarOperations.
 * CalendarEasParserHelper holds the repositories and meeting manager taken from the DomainFactory,
 * and its methods feed each other: exceptionParser copies the parent event, applies each override
 * the exception carries, and calls attachmentsParser, attendeesParser, setTimeRelatedValues,
 * isValidEventValues, setupConferenceInfo and setupEventExtra before emitting operations. Time
 * handling converts all-day events to UTC calendar times and derives DURATION strings for
 * recurring events. Shared state is limited to the repositories, the protocol flag, and the UTC
 * and default time zones captured once in the companion object.
 */
package com.brivirix.hd3.engine.utils

import android.provider.CalendarContract
import android.provider.CalendarContract.Attendees
import android.text.TextUtils
import com.google.android.mail.common.base.Strings
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.LocationElement
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeesElement
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.ExceptionElement
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.EasConstants
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.AttendeeEntity
import com.brivirix.hd3.domain.entity.EventEntity
import com.brivirix.hd3.domain.entity.schema.LocationPackedString
import com.brivirix.hd3.domain.manager.OnlineMeetingManager
import com.brivirix.hd3.domain.model.BodyType
import com.brivirix.hd3.domain.model.event.CalendarOperations
import com.brivirix.hd3.domain.model.event.ConferenceFlags
import com.brivirix.hd3.domain.model.event.EventExtraInfo
import com.brivirix.hd3.domain.repository.AttachmentRepository
import com.brivirix.hd3.domain.repository.CalendarRepository
import com.brivirix.hd3.domain.utils.DateTimeUtils
import com.brivirix.hd3.domain.utils.InlineUtilities
import com.brivirix.hd3.domain.utils.MimeTable
import com.brivirix.hd3.domain.utils.RFC2047
import com.brivirix.hd3.engine.adapter.AbstractCalendarJobSyncAdapter
import com.brivirix.nfm.Time
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

class CalendarEasParserHelper constructor(
    val factory: DomainFactory,
    val isProtocolVersionV16Over: Boolean) {

    /**
     * The attachment methods below also take an AttachmentRepository parameter that shadows this
     * field; exceptionParser passes this field in.
     */
    val attachmentRepository: AttachmentRepository = factory.attachmentRepository
    val calendarRepository: CalendarRepository = factory.calendarRepository
    val onlineMeetingManager: OnlineMeetingManager = factory.onlineMeetingManager
    var account: AccountEntity? = null

    /**
     * Parses the attendee elements, skipping invalid ones and those beyond the limit.
     */
    fun attendeesParser(
        attendees: AttendeesElement?): ArrayList<AttendeeEntity> {
        val attendeeValues = ArrayList<AttendeeEntity>()
        // A null element, a null list or an empty list all yield an empty result.
        if (attendees != null && attendees.mAttendee != null && attendees.mAttendee.isNotEmpty()) {
            var attendeeCount = 0
            for (attendee in attendees.mAttendee) {
                // Attendees that fail to parse are skipped before counting, so the limit counts
                // only valid entries.
                val cv = attendeeParser(attendee, calendarRepository) ?: continue
                attendeeCount++
                // Skip attendees beyond our maximum.
                if (attendeeCount > MAX_SYNCED_ATTENDEES + 1) {
                    continue
                }
                attendeeValues.add(cv)
            }
        }

        return attendeeValues
    }

    /**
     * Builds an attendee entity from the EAS attendee element.
     */
    fun attendeeParser(
        attendee: AttendeeElement?,
        calendarRepository: CalendarRepository): AttendeeEntity? {
        if (attendee == null) {
            return null
        }
        // Fields are filled only when the element carries them, so absent values keep whatever the
        // empty attendee starts with.
        val cv = calendarRepository.createEmptyAttendee()

        if (attendee.mName != null) {
            cv.attendeeName = attendee.mName.value()
        }
        if (attendee.mEmail != null) {
            cv.attendeeEmail = attendee.mEmail.value()
        }
        if (attendee.mStatus != null) {
            // toInt throws NumberFormatException for non-numeric text, so a malformed status
            // aborts parsing of the whole attendee list.
            val status = attendee.mStatus.value().toInt()
            // EAS values 2 to 5 map to the platform constants, and any other value, such as 0 or
            // 1, maps to ATTENDEE_STATUS_NONE.
            val attendeeStatus = when (status) {
                2 -> Attendees.ATTENDEE_STATUS_TENTATIVE
                3 -> Attendees.ATTENDEE_STATUS_ACCEPTED
                4 -> Attendees.ATTENDEE_STATUS_DECLINED
                5 -> Attendees.ATTENDEE_STATUS_INVITED
                else -> Attendees.ATTENDEE_STATUS_NONE
            }
            cv.attendeeStatus = attendeeStatus
        }
        if (attendee.mType != null) {
            // Defaults to required, so unknown type values such as 4 also end up as TYPE_REQUIRED.
            var attendeeType = Attendees.TYPE_REQUIRED
            when (attendee.mType.value().toInt()) {
                1 -> attendeeType = Attendees.TYPE_REQUIRED
                2 -> attendeeType = Attendees.TYPE_OPTIONAL
                3 -> attendeeType = Attendees.TYPE_RESOURCE
            }
            cv.attendeeType = attendeeType
        }
        // Every parsed attendee is marked as a plain attendee. The organizer is added separately
        // with RELATIONSHIP_ORGANIZER.
        cv.attendeeRelationship = Attendees.RELATIONSHIP_ATTENDEE

        return cv
    }

    /**
     * Builds attachment entities for every valid element and reuses the ids of stored attachments
     * of the same event. Matching uses the file reference, or the web URL when there is no file
     * reference, so a later save can update existing rows instead of adding duplicates.
     */
    fun attachmentsParser(
        attachments: AttachmentsElement,
        eventId: Long,
        description: String?,
        attachmentRepository: AttachmentRepository,
        accountId: Long?,
        useAttachmentEncryption: Boolean,
        disallowDownloadPolicy: Boolean,
        isEWSProtocol: Boolean,
        search: Boolean
    ): List<AttachmentEntity> {
        val attachmentValues = ArrayList<AttachmentEntity>()
        if (attachments.mAttachment != null && attachments.mAttachment.isNotEmpty()) {

            // Load the stored attachments of the event so their ids can be reused.
            var localAttachmentList: MutableList<AttachmentEntity>? = null
            // Stored attachments are loaded only for a real event id. exceptionParser passes -1,
            // so exception attachments never get reused ids.
            if (eventId > 0) {
                val localAttachments = attachmentRepository.getAttachmentWithEventId(eventId, search)
                localAttachmentList = localAttachments.toMutableList()
            }

            for (attachment in attachments.mAttachment) {
                val cv = attachmentParser(
                    attachment,
                    isEWSProtocol,
                    description,
                    accountId,
                    useAttachmentEncryption,
                    disallowDownloadPolicy,
                    search
                )

                val fileReference: String? = attachment.fileReference
                val webUrl: String? = attachment.webUrl
                val hasFileReference = !fileReference.isNullOrEmpty()
                // The file reference takes precedence: the web URL is compared only when the
                // element has no non-empty file reference.
                if (hasFileReference) {
                    if (localAttachmentList != null && cv != null) {
                        val cloudAttachment = localAttachmentList.find { TextUtils.equals(it.location, fileReference) }
                        if (cloudAttachment != null) {
                            cv.id = cloudAttachment.id
                        }
                    }
                } else if (!webUrl.isNullOrEmpty()) {
                    if (localAttachmentList != null && cv != null) {
                        val cloudAttachment = localAttachmentList.find { TextUtils.equals(it.webUrl, webUrl) }
                        if (cloudAttachment != null) {
                            cv.id = cloudAttachment.id
                        }
                    }
                }

                // Elements rejected by attachmentParser (null) are dropped from the result, but
                // they were still iterated for matching.
                if (cv != null) {
                    attachmentValues.add(cv)
                }
            }
        }

        return attachmentValues
    }

    /**
     * Returns null unless the element has a display name, an estimated size and a file reference;
     * otherwise builds an entity with base64 encoding, an inline or rich-content id, and option
     * flags ORed into its flags.
     */
    fun attachmentParser(
        attachment: AttachmentElement,
        ewsAttachment: Boolean,
        description: String?,
        accountId: Long?,
        useAttachmentEncryption: Boolean,
        disallowDownloadPolicy: Boolean,
        search: Boolean
    ): AttachmentEntity? {
        var displayName: String? = null
        var estimatedDataSize: String? = null
        var fileReference: String? = null
        var contentId: String? = null
        var isInline = false

        if (attachment.mFileReference != null) {
            fileReference = attachment.mFileReference.value()
        }

        if (attachment.mEstimatedDataSize != null) {
            estimatedDataSize = attachment.mEstimatedDataSize.value()
        }

        if (attachment.mDisplayName != null) {
            // The display name is decoded with RFC2047, so encoded-word names become plain text
            // before the MIME type is guessed from them.
            displayName = RFC2047.decodeText(attachment.mDisplayName.value())
        }

        if (attachment.mContentId != null) {
            contentId = attachment.mContentId.value()
        }

        if (attachment.mIsInline != null) {
            isInline = attachment.mIsInline.toInt() == 1
        }

        var ewsAttachmentId: String? = null
        if (!TextUtils.isEmpty(attachment.mEwsAttachmentId)) {
            ewsAttachmentId = attachment.mEwsAttachmentId
        }

        // If any of the required pieces are missing, this is not a real attachment
        if (displayName == null || estimatedDataSize == null || fileReference == null) {
            return null
        }

        val att = attachmentRepository.createEmptyAttachment()
        att.encoding = "base64"
        // parseLong throws NumberFormatException if the server sends a non-numeric size.
        att.size = java.lang.Long.parseLong(estimatedDataSize)
        att.fileName = displayName
        att.location = fileReference
        if (!TextUtils.isEmpty(attachment.mMimeType)) {
            att.mimeType = attachment.mMimeType
        } else {
            // Falls back to guessing the MIME type from the decoded file name when the server
            // sends none.
            att.mimeType = MimeTable.getMimeType(displayName)
        }
        // Throws NullPointerException when accountId is null, so callers must supply an account
        // id.
        att.accountKey = accountId!!
        att.messageKey = 0
        att.ewsAttachmentId = ewsAttachmentId

        if (attachment.mWebUrl != null) {
            att.webUrl = attachment.mWebUrl
        }

        // Only non-TIFF image types are considered for inline display. The id is kept only when
        // the description references it, as judged by InlineUtilities.
        if (!TextUtils.isEmpty(contentId) &&
                att.mimeType != null &&
                att.mimeType!!.startsWith("image") &&
                "image/tiff" != att.mimeType) {
            // Angle brackets are removed, so "<img1>" becomes "img1".
            val newContentId = contentId!!.replace("<", "").replace(">", "")
            val inline = InlineUtilities.checkIsInlineImage(newContentId, description)
            if (inline) {
                att.contentId = newContentId
            }
        }

        att.richAttachment = null
        // When the id was not accepted as an inline image but the server marked the attachment
        // inline, the stripped id is stored as richAttachment instead. Both fields are never set
        // together.
        if (TextUtils.isEmpty(att.contentId) && isInline && !TextUtils.isEmpty(contentId)) {
            att.richAttachment = contentId!!.replace("<", "").replace(">", "")
        }

        // Each option adds its own bit to the existing flags, so several options combine; for
        // example, encryption plus search sets 0x2000 | 0x80000.
        if (useAttachmentEncryption) {
            att.flags = att.flags or 0x2000
        }

        if (ewsAttachment) {
            att.flags = att.flags or 0x10000
        }

        if (disallowDownloadPolicy) {
            att.flags = att.flags or 0x200
        }

        if (search) {
            att.flags = att.flags or 0x80000
        }

        return att
    }

    /**
     * Builds one exception instance of a recurring event. It starts from a copy of the parent
     * entity, overrides each field the exception element carries, fixes its times, validates it,
     * and then queues the exception followed by its organizer, extended properties, attachments,
     * merged attendees and reminders. Nothing is queued when the element has no start time or the
     * result fails isValidEventValues.
     */
    @Suppress("UNUSED_PARAMETER")
    fun exceptionParser(
        ops: CalendarOperations,
        exception: ExceptionElement,
        parentCv: EventEntity,
        accountId: Long,
        calendarId: Long,
        attendeeValues: ArrayList<AttendeeEntity>,
        reminderMin: Int,
        busyStatus: Int,
        meetingStatus: Int,
        parentStartTime: Long,
        parentEndTime: Long,
        organizerName: String?,
        organizerEmail: String?,
        originalResponseType: Int,
        limitedBody: Boolean,
        exceptionIndex: Int,
        calendarOwnerName: String?,
        useAttachmentEncryption: Boolean,
        disallowDownloadPolicy: Boolean,
        isEWSProtocol: Boolean,
        protocolVersion: Double,
        isWebDavFolder: Boolean,
        search: Boolean,
        locationProcessor: (LocationPackedString) -> String,
        bodyProcessor: ((String?, BodyType) -> Pair<String, BodyType>)? = null
    ) {
        // Copied so that an exception-level response type can override the parent's without
        // touching the caller's value.
        var responseType = originalResponseType
        if (exception.mStartTime == null) {
            // A start time is required for recurring exceptions (which are what we're building)
            LogTimber.tag(CalendarEasParserHelper.TAG)
                .wtf("Exception has no start time")
            return
        }

        // initialize an empty attachment list.
        var exAttachmentValues: List<AttachmentEntity> = ArrayList()

        // Copy the parent's fields
        val event = calendarRepository.createEmptyEvent()
        event.calendarId = calendarId
        event.organizer = parentCv.organizer
        event.title = parentCv.title
        if (parentCv.categories != null) {
            event.categories = parentCv.categories
        }
        if (limitedBody) {
            // The inherited description is truncated by getSafeLimitBody when limitedBody is set.
            event.description = AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser.getSafeLimitBody(parentCv.description, limitedBody)
        } else {
            event.description = parentCv.description
        }
        if (parentCv.bodyType != null) {
            event.bodyType = parentCv.bodyType
        } else {
            // A parent without a body type is treated as plain text, so the snippet is extracted
            // as text.
            event.bodyType = BodyType.Text.value
        }

        event.snippet = calendarRepository.extractSnippetText(event.description ?: "", BodyType.of(event.bodyType ?: 0))
        event.originalAllDay = parentCv.allDay
        event.eventLocation = parentCv.eventLocation
        if (parentCv.accessLevel != null) {
            event.accessLevel = parentCv.accessLevel
        }
        event.eventTimezone = parentCv.eventTimezone
        event.hasAttendeeData = 0
        // Links the exception to its parent's sync id. setupEventExtra may later replace it with
        // the extra info's recurrenceEventId.
        event.originalSyncId = parentCv.syncId

        // cancelled
        var deleted = false
        // ex start time
        var exceptionStartTimeString: String? = "_noStartTime" // Display name for attendee status
        // A deleted exception becomes a cancelled event with no description or snippet. Later body
        // parsing can still set them again.
        if (exception.mDeleted != null && exception.mDeleted.toInt() == 1) {
            deleted = true
            event.status = CalendarContract.Events.STATUS_CANCELED.toLong()
            event.description = null
            event.snippet = null
        }
        if (exception.mExceptionStartTime != null) {
            exceptionStartTimeString = exception.mExceptionStartTime.value()
            event.originalInstanceTime = DateTimeUtils.parseDateTimeToMillis(exceptionStartTimeString)
        }

        // When both elements exist, the instance id wins for both the original instance time and
        // the syncId suffix. It is tried as an EAS date-time first, then as an email date-time.
        if (exception.mInstanceId != null) {
            exceptionStartTimeString = exception.mInstanceId.value()
            try {
                event.originalInstanceTime = DateTimeUtils.parseDateTimeToMillis(exceptionStartTimeString)
            } catch (e: NumberFormatException) {
                event.originalInstanceTime = DateTimeUtils.parseEmailDateTimeToMillis(exceptionStartTimeString)
            }
        }

        // startTime
        var startTime: Long = -1
        var endTime: Long = -1
        if (exception.mStartTime != null) {
            startTime = DateTimeUtils.parseDateTimeToMillis(exception.mStartTime.value())
        } else {
            if (exception.mExceptionStartTime != null) {
                if (!TextUtils.isEmpty(exception.mExceptionStartTime.value())) {
                    startTime = DateTimeUtils.parseDateTimeToMillis(exception.mExceptionStartTime.value())
                }
            }

            if (exception.mInstanceId != null) {
                if (!TextUtils.isEmpty(exception.mInstanceId.value())) {
                    try {
                        startTime = DateTimeUtils.parseDateTimeToMillis(exception.mInstanceId.value())
                    } catch (e: NumberFormatException) {
                        startTime = DateTimeUtils.parseEmailDateTimeToMillis(exceptionStartTimeString)
                    }
                }
            }
        }

        // Without an explicit end, the parent's duration is added to the exception start. For
        // example, a parent running from 10:00 to 11:00 gives 3,600,000 ms, so an exception
        // starting at 14:00 ends at 15:00. If either parent time is -1, endTime stays -1 for
        // setTimeRelatedValues to handle.
        if (exception.mEndTime != null) {
            endTime = DateTimeUtils.parseDateTimeToMillis(exception.mEndTime.value())
        } else {
            // get duration from parent calendar element
            if (startTime > 0 && parentStartTime != -1L && parentEndTime != -1L) {
                val tempTime = Time("UTC")
                tempTime.set(parentStartTime)
                val parentStartMillis = tempTime.toMillis(true)
                tempTime.set(parentEndTime)
                val parentEndMillis = tempTime.toMillis(true)
                val parentDuration = parentEndMillis - parentStartMillis
                endTime = startTime + parentDuration
            }
        }
        if (exception.mSubject != null) {
            event.title = exception.mSubject.value()
        }
        // The legacy Body element is always plain text. It is link-sanitized, length-limited, and
        // scanned for conference info with no explicit link.
        if (exception.mBody != null) {
            val linkSanitizedBody =
                Strings.sanitizeLinkText(exception.mBody.value())
            event.description = AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser.getSafeLimitBody(linkSanitizedBody, limitedBody)
            event.bodyType = BodyType.Text.value
            event.snippet = calendarRepository.extractSnippetText(event.description ?: "", BodyType.Text)
            setupConferenceInfo(null, event, BodyType.Text)
        }

        var exceptionBodyType: BodyType? = null
        // With no data, an estimated size of 0 means the server holds an empty body, so the
        // inherited description is cleared. Any other size leaves the inherited description in
        // place.
        if (exception.mNewBody != null) {
            if (exception.mNewBody.mData == null) {
                if (exception.mNewBody.mEstimatedDataSize != null) {
                    if (exception.mNewBody.mEstimatedDataSize.toInt() == 0) {
                        event.description = null
                    }
                }
            } else {
                exceptionBodyType = BodyType.Text
                if (exception.mNewBody.mType != null &&
                    exception.mNewBody.mType.enumValue() == TypeElement.HTML.enumValue()
                ) {
                    exceptionBodyType = BodyType.Html
                }

                val rawBody = exception.mNewBody.mData.value()
                // A supplied bodyProcessor decides both the final description and body type.
                // Without one, HTML is only length-limited, while text is link-sanitized first.
                if (bodyProcessor != null) {
                    val (desc, type) = bodyProcessor(rawBody, exceptionBodyType)
                    event.description = desc
                    event.bodyType = type.value
                } else {
                    if (exceptionBodyType == BodyType.Html) {
                        event.description = AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser.getSafeLimitBody(rawBody, limitedBody)
                    } else {
                        val linkSanitizedBody = Strings.sanitizeLinkText(rawBody)
                        event.description = AbstractCalendarJobSyncAdapter.BaseEasCalendarSyncParser.getSafeLimitBody(linkSanitizedBody, limitedBody)
                    }
                    event.bodyType = exceptionBodyType.value
                }

                // The snippet uses exceptionBodyType even when bodyProcessor returned a different
                // type.
                event.snippet = calendarRepository.extractSnippetText(event.description ?: "", exceptionBodyType)
            }
        }

        var conferenceUrl: String? = null
        if (exception.mOnlineMeetingConfLink != null) {
            conferenceUrl = exception.mOnlineMeetingConfLink.value()
        }
        // Runs for every exception, not only those with a conference link. exceptionBodyType is
        // still null here unless a new-style body with data was present.
        setupConferenceInfo(conferenceUrl, event, exceptionBodyType)

        if (exception.mLocation != null) {
            val location = LocationPackedString(exception.mLocation.value())
            event.eventLocation = location.getDisplayName()
        }

        // A structured new-style location overrides the legacy location string, and its display
        // text comes from the caller's locationProcessor.
        if (exception.mNewLocation != null) {
            val newLocation = getPackedLocation(exception.mNewLocation)
            event.eventLocation = locationProcessor(newLocation)
        }

        if (exception.mAppointmentReplyTime != null) {
            val replyTime =
                DateTimeUtils.parseDateTimeToMillis(exception.mAppointmentReplyTime.value())
            event.appointmentReplyTime = replyTime
        }

        // eventId -1 means no stored attachments are looked up, so every exception attachment is
        // treated as new.
        if (exception.mAttachments != null) {
            // Parse the attachments that belong to this exception
            exAttachmentValues = attachmentsParser(
                exception.mAttachments, -1, event.description, attachmentRepository, accountId, useAttachmentEncryption,
                disallowDownloadPolicy, isEWSProtocol, search
            )
            // Set only when the exception has an Attachments element; otherwise hasAttachment
            // keeps the empty event's default.
            event.hasAttachment =
                attachmentRepository.hasAttachmentWithoutInlineImage(exAttachmentValues)
        }

        // mSensitivity
        if (exception.mSensitivity != null) {
            // Maps the EAS sensitivity through encodeVisibility; without one, the access level
            // copied from the parent stays.
            event.accessLevel = encodeVisibility(exception.mSensitivity.enumValue())
        }

        // mBusyStatus
        if (exception.mBusyStatus == null) {
            // Falls back to the parent's busy status when the exception does not specify one.
            event.availability = CalendarUtils.calBusyStatusToAvailability(busyStatus)
        } else {
            val exBusyStatus = exception.mBusyStatus.enumValue()
            event.availability = CalendarUtils.calBusyStatusToAvailability(exBusyStatus)
        }

        // allDay
        var allDay = 0
        // -1 marks "not given by the exception". setTimeRelatedValues uses UTC directly only when
        // this is 1 on protocol 16 or later.
        var exceptionAllDay = -1
        if (exception.mAllDayEvent != null) {
            allDay = exception.mAllDayEvent.toInt()
            exceptionAllDay = allDay
            event.allDay = allDay
        } else if (parentCv.allDay != null) {
            allDay = parentCv.allDay ?: 0
            allDay = CalendarUtils.calculationAllDay(startTime, endTime, allDay, deleted)
            event.allDay = allDay
        }

        // reminder
        var reminderMins = reminderMin
        // An exception reminder replaces the parent's; -1 from either side means no default
        // reminder is queued at the end.
        if (exception.mReminder != null) {
            reminderMins = exception.mReminder.value().toInt()
        }
        if (exception.mResponseType != null) {
            responseType = exception.mResponseType.value().toInt()
        }
        if (exception.mOnlineMeetingConfLink != null) {
            event.onlineMeetingConfLink = exception.mOnlineMeetingConfLink.value()
        }
        if (exception.mOnlineMeetingExternalLink != null) {
            event.onlineMeetingExternalLink = exception.mOnlineMeetingExternalLink.value()
        }

        // The syncId must be set before validation and queuing. For parent syncId "S1" and
        // instance string "X", the exception's syncId is "S1_X".
        event.syncId = parentCv.syncId + "_" + exceptionStartTimeString
        setTimeRelatedValues(event, startTime, endTime, allDay.toLong(), exceptionAllDay.toLong(), isProtocolVersionV16Over)

        // We have to have a start time and an end time
        if (!isValidEventValues(event)) {
            return
        }

        // Attendee data is flagged when the parent has attendees, or, if it has none, when the
        // exception lists any.
        if (protocolVersion >= 14.0) {
            var eas14AttendeeSize = attendeeValues.size
            if (eas14AttendeeSize <= 0) {
                if (exception.mAttendees != null && exception.mAttendees.mAttendee != null) {
                    eas14AttendeeSize += exception.mAttendees.mAttendee.size
                }
            }

            if (eas14AttendeeSize > 0) {
                event.hasAttendeeData = 1
            }
        }

        // Applied after validation, so originalSyncId, instance time or cancelled status from the
        // extra info are not re-checked.
        val eventInfo = exception.mEventExtraInfo
        if (eventInfo != null) {
            setupEventExtra(eventInfo, event)
        }

        // Every following OnException operation carries no event reference, so all of them must
        // come after this call.
        ops.newException(event, search)

        // attendee
        if (organizerName != null || organizerEmail != null) {
            val organizer = calendarRepository.createEmptyAttendee()
            if (organizerName != null) {
                organizer.attendeeName = organizerName
            }
            if (organizerEmail != null) {
                organizer.attendeeEmail = organizerEmail
            }
            organizer.attendeeRelationship =
                CalendarContract.Attendees.RELATIONSHIP_ORGANIZER
            organizer.attendeeType =
                CalendarContract.Attendees.TYPE_REQUIRED
            organizer.attendeeStatus =
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
            ops.newAttendeeOnException(organizer, search)
        }

        // update meetingStatus on exception
        if (exception.mMeetingStatus != null) {
            ops.newExtendedPropertyOnException("meeting_status", exception.mMeetingStatus.value(), search)
        } else {
            ops.newExtendedPropertyOnException("meeting_status", meetingStatus.toString(), search)
        }

        // attachment on exception
        if (!exAttachmentValues.isEmpty()) {
            for (att in exAttachmentValues) {
                ops.newAttachmentOnException(att)
                // The non-null assertion holds because attachmentParser only returns entities
                // whose location was set from a non-null file reference.
                ops.newExtendedPropertyOnException("attachmentFileReference", att.location!!, search)
            }
        }

        val exceptionAttendeeValues = attendeesParser(exception.mAttendees)

        // WebDAV folders skip merging parent attendees, so only the exception's own parsed
        // attendees are queued for them.
        if (!isWebDavFolder) {
            val sb = StringBuilder()

            for (attValues in attendeeValues) {
                val attendee = attValues.attendeeEmail
                // Every parent email is followed by the delimiter, so attendees A and B give
                // "A\B\"; a null email is appended as the text "null".
                sb.append(attendee)
                // tokenizer atendee value
                sb.append(ATTENDEE_TOKENIZER_DELIMITER)

                val existInAttendeeListForException = isExistInAttendees(exceptionAttendeeValues, attendee)

                // For the calendar owner, any exception copy is replaced by the parent entry
                // carrying a status derived from responseType, or 0 when responseType is 0. This
                // changes the status on the parent's own entity object.
                if (calendarOwnerName.equals(attendee, ignoreCase = true)) {
                    var exUserStatus = 0
                    if (existInAttendeeListForException) {
                        removeFromAttendees(exceptionAttendeeValues, attendee)
                    }
                    if (responseType != 0) {
                        exUserStatus = CalendarUtils.attendeeStatusFromResponseType(responseType)
                    }
                    attValues.attendeeStatus = exUserStatus
                    addToAttendees(exceptionAttendeeValues, attValues)

                    // The owner's status is stored as a separate property only when the owner is
                    // not also the organizer.
                    if (organizerEmail != null && organizerEmail.equals(attendee, ignoreCase = true)) {
                        // pass
                    } else {
                        ops.newExtendedPropertyOnException(
                            "userAttendeeStatus",
                            exUserStatus.toString(), search)
                    }
                } else {
                    // add exisiting attendee
                    if (!existInAttendeeListForException) {
                        addToAttendees(exceptionAttendeeValues, attValues)
                    }
                }
            }

            ops.newExtendedPropertyOnException("attendees", sb.toString(), search)
            ops.newExtendedPropertyOnException("attendeesRedacted", "0", search)
            ops.newExtendedPropertyOnException("upsyncProhibited", "0", search)
        }

        // The list now holds the exception's parsed attendees plus the merged parent attendees,
        // each queued once.
        if (!exceptionAttendeeValues.isEmpty()) {
            for (attValues in exceptionAttendeeValues) {
                ops.newAttendeeOnException(attValues, search)
            }
        }

        if (eventInfo != null) {
            val reminders = eventInfo.reminders
            if (reminders != null && reminders.reminders.isNotEmpty()) {
                // hasAlarm is set on the entity after newException has already been queued.
                event.hasAlarm = 1

                for (reminder in reminders.reminders) {
                    val (type, minutes) = reminder
                    ops.newReminderOnException(minutes, type, search)
                }
            }
        }

        // The default reminder is queued after, and in addition to, any reminders from the extra
        // info.
        if (reminderMins >= 0) {
            ops.newReminderOnException(reminderMins, search)
        }
    }

    /**
     * Fills dtStart, the end or duration, and time zone fields on the entity. All-day events are
     * converted to UTC calendar times, the original instance time of all-day exceptions is
     * adjusted the same way, and recurring events get a DURATION string instead of dtEnd and
     * lastDate. Returns without changes when the start is at or before DateTimeUtils.NO_DATE.
     */
    fun setTimeRelatedValues(
        cv: EventEntity,
        startTime: Long,
        endTime: Long,
        allDayEvent: Long,
        exceptionAllDay: Long,
        isProtocolVersionV16Over: Boolean) {
        // Record all-day EAS events in UTC
        // Start times at or before this value mean no time was given
        if (startTime <= DateTimeUtils.NO_DATE) {
            return
        }

        var finalEndTime = endTime
        // A missing end becomes start plus 30 minutes (1,800,000 ms).
        if (finalEndTime <= DateTimeUtils.NO_DATE) {
            // Make up an end time if none was given
            finalEndTime = startTime + 30 * MINUTES
        }


        if (allDayEvent != 0L) {
            // If the event received has a timeZone, save it.
            val timeZone = cv.eventTimezone
            // Only an exception that itself says all-day, on protocol 16 or later, is converted
            // straight from UTC; other events go through setTimeRelatedTimeZone.
            val timeZoneToUse = if (exceptionAllDay == 1L && isProtocolVersionV16Over) {
                DateTimeUtils.getUtcTimezone()
            } else {
                setTimeRelatedTimeZone(cv, startTime, timeZone)
            }

            // The event's own zone is kept in eventSavedTimezone before eventTimezone is
            // overwritten with UTC just below.
            cv.eventSavedTimezone = timeZone

            cv.dtStart = DateTimeUtils.getUtcAllDayCalendarTime(startTime, timeZoneToUse)

            cv.eventTimezone = CalendarEasParserHelper.UTC_TIMEZONE.id

            finalEndTime = DateTimeUtils.getUtcAllDayCalendarTime(finalEndTime, timeZoneToUse)
        } else {
            cv.dtStart = startTime
        }

        // Handle recurrence exception for all day event
        val exceptionTime = cv.originalInstanceTime
        if (exceptionTime != null) {
            // AllDays must be adjusted to TimeZone/UTC
            if (cv.originalAllDay != null) {
                val exAllDay = cv.originalAllDay
                val originalAllDay = exAllDay!!.toInt()
                if (originalAllDay != 0) {
                    var savedTimeZoneId = cv.eventSavedTimezone
                    if (savedTimeZoneId.isNullOrEmpty()) {
                        savedTimeZoneId = cv.eventTimezone
                    }
                    // On protocol 16 or later, a missing zone defaults to UTC and is written back
                    // to both zone fields. On older protocols, an empty id is passed to
                    // TimeZone.getTimeZone as is.
                    if (isProtocolVersionV16Over) {
                        if (savedTimeZoneId.isNullOrEmpty()) {
                            savedTimeZoneId = CalendarEasParserHelper.UTC_TIMEZONE.id
                            cv.eventSavedTimezone = savedTimeZoneId
                            cv.eventTimezone = savedTimeZoneId
                        }
                    }
                    val newTz = TimeZone.getTimeZone(savedTimeZoneId)
                    cv.originalInstanceTime = DateTimeUtils.getUtcAllDayCalendarTime(exceptionTime, newTz)
                }
            }
        }

        // Recurring events get a duration instead of an end. One all-day day (86,400,000 ms) gives
        // "P1D", and 90 minutes on a timed event gives "P90M".
        if (cv.rrule != null) {
            var duration: Long
            if (allDayEvent != 0L) {
                duration = (finalEndTime - (cv.dtStart ?: 0)) / CalendarEasParserHelper.DAYS
                cv.duration = "P" + duration + "D"
            } else {
                duration = (finalEndTime - (cv.dtStart ?: 0)) / CalendarEasParserHelper.MINUTES
                cv.duration = "P" + duration + "M"
            }
        } else {
            cv.dtEnd = finalEndTime
            cv.lastDate = finalEndTime
        }
    }

    /**
     * Every field is null when the element is null, producing a LocationPackedString with all
     * parts null.
     */
    private fun getPackedLocation(location: LocationElement?): LocationPackedString {
        val name = location?.mDisplayName?.value()
        val country = location?.mCountry?.value()
        val state = location?.mState?.value()
        val city = location?.mCity?.value()
        val street = location?.mStreet?.value()
        val postcode = location?.mPostalCode?.value()
        val altitude = location?.mAltitude?.value()
        val altitudeAccuracy = location?.mAltitudeAccuracy?.value()
        val longitude = location?.mLongitude?.value()
        val latitude = location?.mLatitude?.value()
        val accuracy = location?.mAccuracy?.value()
        val note = location?.mAnnotation?.value()
        val uri = location?.mLocationUri?.value()
        return LocationPackedString(
            name,
            country,
            state,
            city,
            street,
            postcode,
            altitude,
            altitudeAccuracy,
            longitude,
            latitude,
            accuracy,
            note,
            uri
        )
    }

    /**
     * Picks the zone used to turn an all-day start into a UTC calendar day. "UTC" in any letter
     * case gives UTC. A single event uses its own zone only if the start falls at 00:00 there, and
     * otherwise the device's default zone captured at class load. Recurring events and exceptions
     * use their own zone whenever one is given.
     */
    private fun setTimeRelatedTimeZone(event: EventEntity, startTime: Long, timeZone: String?): TimeZone {
        if (timeZone.equals("UTC", ignoreCase = true)) {
            return CalendarEasParserHelper.UTC_TIMEZONE
        }

        var localTimeZone = CalendarEasParserHelper.LOCAL_TIMEZONE
        val recurrenceRule = event.rrule

        // Single event: use the event's time zone only if the start falls on midnight there
        if (recurrenceRule == null && (event.originalInstanceTime == null || event.originalAllDay == null)) {
            if (!timeZone.isNullOrEmpty()) {
                val tempTimeZone = TimeZone.getTimeZone(timeZone)
                val cal = GregorianCalendar(tempTimeZone)
                cal.timeInMillis = startTime
                if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
                    localTimeZone = tempTimeZone
                }
            }
        } else if (!timeZone.isNullOrEmpty()) {
            // Recurring event or exception: use the event's time zone
            localTimeZone = TimeZone.getTimeZone(timeZone)
        }
        return localTimeZone
    }

    /**
     * Checks, in order: a start, a UID for non-exceptions, an end or duration for non-exceptions,
     * an end for exceptions, and a matching duration for recurring events. An event counts as an
     * exception when its original instance time is set. Each failure is logged and returns false.
     */
    fun isValidEventValues(cv: EventEntity): Boolean {
        val isException = cv.originalInstanceTime != null
        if (cv.dtStart == null) {
            logEventColumns(cv, "DTSTART missing")
            return false
        }
        if (!isException && cv.customUid == null) {
            logEventColumns(cv, "SYNC_DATA2 (UID) missing")
            return false
        }

        if (!isException && cv.dtEnd == null && cv.duration == null) {
            logEventColumns(cv, "DTEND/DURATION missing")
            return false
        }

        if (isException && cv.dtEnd == null) {
            logEventColumns(cv, "Exception missing DTEND")
            return false
        }

        // For RRULE events, the duration must match the event type
        if (cv.rrule != null) {
            val duration = cv.duration
            if (duration == null) {
                logEventColumns(cv, "RRULE is exist, but duration missing")
                return false
            }
            if (cv.allDay != null) {
                val allDay = cv.allDay
                // An all-day recurring event needs a day-based duration such as "P1D"; "P1440M"
                // would be rejected.
                if ((allDay == null || allDay.toInt() != 0) && !duration.endsWith("D")) {
                    logEventColumns(cv, "RRULE (AllDay) is exist, but D is missing")
                    return false
                }
            }
        }

        return true
    }

    private fun logEventColumns(event: EventEntity, reason: String) {
        // Logs only when EasConstants.LOGD is on; the return value does not depend on logging.
        if (EasConstants.LOGD) {
            val sb = StringBuilder("Event invalid, $reason, skipping: ")
            sb.append(event.toString())
            LogTimber.tag(CalendarEasParserHelper.TAG).w("%s", sb.toString())
        }
    }

    /**
     * Case-insensitive email match that stops at the first hit. A null attendeeEmail matches
     * entries whose email is also null.
     */
    fun isExistInAttendees(
        eas14attendees: ArrayList<AttendeeEntity>?, attendeeEmail: String?): Boolean {
        var isExist = false

        if (!(eas14attendees == null || eas14attendees.isEmpty())) {
            for (att in eas14attendees) {
                if (att.attendeeEmail.equals(attendeeEmail, ignoreCase = true)) {
                    isExist = true
                    break
                }
            }
        }
        return isExist
    }

    /**
     * Removes only the first matching entry; later duplicates with the same email stay.
     */
    fun removeFromAttendees(
        eas14attendees: ArrayList<AttendeeEntity>?,
        attendeeEmail: String?
    ) {
        if (eas14attendees == null || eas14attendees.isEmpty()) {
            return
        }

        val iter = eas14attendees.iterator()
        while (iter.hasNext()) {
            val attendee = iter.next()
            if (attendee.attendeeEmail.equals(attendeeEmail, ignoreCase = true)) {
                iter.remove()
                break
            }
        }
    }

    /**
     * Appends without checking for duplicates; callers check with isExistInAttendees first where
     * that matters.
     */
    fun addToAttendees(eas14attendees: ArrayList<AttendeeEntity>, attendee: AttendeeEntity) {
        eas14attendees.add(attendee)
    }

    /**
     * Returns the organizer email from the calendar element if present, using the calendar owner
     * instead for some meeting states when the owner is not among the attendees. Otherwise the
     * given value is returned.
     */
    fun getOrganizerEmail(
        calendar: ApplicationDataElement.CalendarProperties,
        organizerEmail: String?,
        meetingStatus: Int,
        attendeeValues: List<AttendeeEntity>?,
        cv: EventEntity,
        calendarOwnerName: String?): String? {
        var resultEmail = organizerEmail

        // When the element has no organizer email, the given value is returned and cv.organizer is
        // left unchanged.
        if (calendar.mOrganizerEmail != null) {
            var caledarOrganizerEmail = calendar.mOrganizerEmail.value()
            when (meetingStatus) {
                // Only for these meeting status values is the calendar owner substituted, and only
                // when the owner differs from the reported organizer and is not among the
                // attendees.
                0, 1, 9 -> {
                    if (!calendarOwnerName.isNullOrEmpty()) {
                        if (!calendarOwnerName.equals(caledarOrganizerEmail, ignoreCase = true)) {
                            val existAccountInAttendee = isExistAccountInAttendee(calendarOwnerName, attendeeValues)
                            if (!existAccountInAttendee) {
                                caledarOrganizerEmail = calendarOwnerName
                            }
                        }
                    }
                }
            }

            resultEmail = caledarOrganizerEmail
            // The chosen email is also written to the entity, so callers see it both in the return
            // value and on cv.
            cv.organizer = resultEmail
        }

        return resultEmail
    }

    /**
     * Exist account in attendees.
     *
     * @param calendarOwner
     * The calendar mailbox.
     * @param attendees
     * The attendee.
     * @return If true include calendar mailbox in the attendee.
     */
    fun isExistAccountInAttendee(calendarOwner: String?, attendees: List<AttendeeEntity>?): Boolean {
        var isExist = false
        // Attendees with empty emails are skipped, and the match ignores case.
        if (attendees != null && attendees.size > 0) {
            for (attendee in attendees) {
                val attendeeEmail = attendee.attendeeEmail

                if (TextUtils.isEmpty(attendeeEmail)) {
                    continue
                }

                if (attendeeEmail.equals(calendarOwner, ignoreCase = true)) {
                    isExist = true
                    break
                }
            }
        }

        return isExist
    }


    /**
     * Reads each recurrence field as an integer, using -1 for missing ones, and passes them to
     * DateTimeUtils.rruleFromRecurrence to build the RRULE string. Non-numeric values throw
     * NumberFormatException from toInt.
     */
    fun recurrenceParser(
        recurrence: RecurrenceElement,
        timezone: TimeZone,
        allDay: Boolean): String? {
        var type = -1
        var occurrences = -1
        var interval = -1
        var dow = -1
        var dom = -1
        var wom = -1
        var moy = -1
        var until: String? = null

        if (recurrence.mType != null) {
            type = recurrence.mType.value().toInt()
        }
        if (recurrence.mOccurrences != null) {
            occurrences = recurrence.mOccurrences.value().toInt()
        }
        if (recurrence.mInterval != null) {
            interval = recurrence.mInterval.value().toInt()
        }
        if (recurrence.mDayOfWeek != null) {
            dow = recurrence.mDayOfWeek.value().toInt()
        }
        if (recurrence.mDayOfMonth != null) {
            dom = recurrence.mDayOfMonth.value().toInt()
        }
        if (recurrence.mWeekOfMonth != null) {
            wom = recurrence.mWeekOfMonth.value().toInt()
        }
        if (recurrence.mMonthOfYear != null) {
            moy = recurrence.mMonthOfYear.value().toInt()
        }
        if (recurrence.mUntil != null) {
            until = recurrence.mUntil.value()

            // For all-day events, the until value goes through correctionEasTimeStringForAllDay,
            // which returns it unchanged.
            if (allDay) {
                until = correctionEasTimeStringForAllDay(until!!, timezone)
            }
        }

        return DateTimeUtils.rruleFromRecurrence(type, occurrences, interval, dow, dom, wom, moy, until)
    }

    /**
     * Returns the input string as is; the time zone argument is not read.
     */
    fun correctionEasTimeStringForAllDay(time: String, timezone: TimeZone): String {
        // Returned unchanged
        return time
    }

    /**
     * Adds the organizer as an attendee (with status 1 (ACCEPTED)).
     */
    fun addOrganizerToAttendees(
        ops: CalendarOperations, eventId: Long, organizerName: String?, organizerEmail: String?,
        search: Boolean
    ) {
        // There's the possibility that there can be null organizerName or organizerEmail
        if (organizerName != null || organizerEmail != null) {
            val attendee = calendarRepository.createEmptyAttendee()

            attendee.attendeeName = organizerName
            if (organizerEmail != null) {
                attendee.attendeeEmail = organizerEmail
            }
            attendee.attendeeRelationship =
                CalendarContract.Attendees.RELATIONSHIP_ORGANIZER
            attendee.attendeeType =
                CalendarContract.Attendees.TYPE_REQUIRED
            attendee.attendeeStatus =
                CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED
            // A negative id queues a new attendee. Any other id, including 0, queues an update for
            // that event.
            if (eventId < 0) {
                ops.newAttendee(attendee, search)
            } else {
                ops.updatedAttendee(attendee, eventId, search)
            }
        }
    }


    /**
     * Copies the provider-specific extra info onto the entity: etag, extend data as JSON,
     * recurring-exception links, conference data, colors and the fake-event flag. Fields are
     * written only when the info carries a value, so existing values otherwise stay.
     */
    fun setupEventExtra(eventInfo: EventExtraInfo, cv: EventEntity) {
        if (!eventInfo.etag.isNullOrEmpty()) {
            cv.etag = eventInfo.etag
        }

        // Copy event extend data
        val extendData = eventInfo.toExtendData()
        if (extendData != null) {
            cv.extendJsonData = extendData.toJson()
        }

        // Support recurring exception
        if (!eventInfo.recurrenceEventId.isNullOrEmpty()) {
            cv.originalSyncId = eventInfo.recurrenceEventId
            if (eventInfo.originalStartTime != null) {
                cv.originalInstanceTime = eventInfo.originalStartTime
            }

            if (eventInfo.cancelled) {
                cv.status = CalendarContract.Events.STATUS_CANCELED.toLong()
                cv.description = null
                cv.snippet = null
            }
        }

        // Support hangout line
        val conferenceInfo = eventInfo.conferenceItem
        if (conferenceInfo != null && conferenceInfo.confFlag == ConferenceFlags.UseConference) {
            cv.onlineMeetingConfLink = conferenceInfo.getHangoutLink()
            cv.onlineMeetingFlags = conferenceInfo.confFlag.ordinal.toLong()
            // A failure to build the entry-point JSON is logged and leaves
            // onlineMeetingConfExtraData unchanged, while the link and flags are already set.
            try {
                val conferenceEntryPointJson = conferenceInfo.toConferenceEntryPointJson()
                cv.onlineMeetingConfExtraData = conferenceEntryPointJson
            } catch (e: Exception) {
                LogTimber.wtf(e)
            }
        }

        // Support event color key and event color
        if (eventInfo.colorId != null) {
            cv.eventColorKey = eventInfo.colorId
        }
        if (eventInfo.color != null) {
            cv.eventColor = eventInfo.color
        }

        // Support fake event.
        if (eventInfo.fakeEvent != null && eventInfo.fakeEvent == true) {
            // Assigns rather than ORs, so any flags set earlier on the entity are replaced.
            cv.flags = 2
        }
    }


    /**
     * Maps a stored access level to an EAS value as text: 1 gives "3", 2 gives "2", and 0, 3 or
     * anything else gives "0".
     */
    fun decodeVisibility(visibility: Int): String {
        return when (visibility) {
            0, 3 -> 0
            1 -> 3
            2 -> 2
            else -> 0
        }.toString()
    }

    /**
     * Maps an EAS sensitivity to a stored access level: 0 and 1 give 3, 2 gives 2, 3 gives 1, and
     * anything else gives 0. So EAS 3 becomes 1, which decodeVisibility turns back into "3".
     */
    fun encodeVisibility(easVisibility: Int): Int {
        return when (easVisibility) {
            0, 1 -> 3
            2 -> 2
            3 -> 1
            else -> 0
        }
    }

    /**
     * Wraps a plain location string in LocationPackedString and returns its packed string form.
     */
    fun getPackedLegacyLocation(location: String?): String? {
        val packed = LocationPackedString(location)
        return packed.string
    }

    /**
     * Updates the conference fields only when OnlineMeetingManager finds a meeting in the link or
     * description; otherwise the existing fields are left as they are.
     */
    fun setupConferenceInfo(onlineLink: String?, cv: EventEntity, type: BodyType?) {

        val conferenceItem = onlineMeetingManager.parsingBody(onlineLink, cv.description, type)
        if (conferenceItem != null) {
            cv.onlineMeetingFlags = ConferenceFlags.UseConference.ordinal.toLong()
            cv.onlineMeetingConfExtraData = conferenceItem.toConferenceEntryPointJson()
        }
    }

    fun getAttendeeStatus(eventId: Long, attendeeEmail: String): Int {
        val status = calendarRepository.getAttendeeStatusAndEmail(eventId, attendeeEmail)
        // Returns 0 when the repository has no status for that event and email.
        return status ?: 0
    }

    companion object {
        const val TAG = "CalendarParserHelper"
        /**
         * The escaped literal is a single backslash character.
         */
        private const val ATTENDEE_TOKENIZER_DELIMITER = "\\"
        private const val MAX_SYNCED_ATTENDEES = 50
        /**
         * Milliseconds per minute and per day, used as divisors for the DURATION strings.
         */
        private const val MINUTES = 60000L
        private const val DAYS = 86400000L
        private val UTC_TIMEZONE: TimeZone = TimeZone.getTimeZone("UTC")
        /**
         * Read once when the companion object is initialized, so later changes to the default zone
         * are not seen.
         */
        private val LOCAL_TIMEZONE: TimeZone = TimeZone.getDefault()
    }
}

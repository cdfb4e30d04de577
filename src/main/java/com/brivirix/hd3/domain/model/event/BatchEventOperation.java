package com.brivirix.hd3.domain.model.event;

import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.CalendarEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.model.NxFolderPermission;

/**
 * One step of a calendar batch. The adapters only build these (directly or through
 * {@link CalendarOperations}); CalendarRepository.safeBatchExecute applies them in list order.
 * Steps on an event that is inserted in the same batch hold that {@link InsertEvent} as
 * {@code eventRef}; {@link EventStep#resolveEventId()} gives the row id once it has been inserted.
 */
public abstract class BatchEventOperation {

    /** A step on one event row: either a known id or a reference to an insert of the same batch. */
    public abstract static class EventStep extends BatchEventOperation {
        public final long eventId;
        public final InsertEvent eventRef;

        EventStep(long eventId, InsertEvent eventRef) {
            this.eventId = eventId;
            this.eventRef = eventRef;
        }

        public long resolveEventId() {
            if (eventRef != null) {
                return eventRef.event == null ? -1 : eventRef.event.getId();
            }
            return eventId;
        }
    }

    /**
     * Inserts an event (a master, or an exception of parent when parent is set). The repository gives the
     * entity its id, or keeps the id it already has (an event deleted by the same batch and added again).
     */
    public static final class InsertEvent extends BatchEventOperation {
        public EventEntity event;
        public final InsertEvent parent;

        public InsertEvent(EventEntity event, InsertEvent parent, boolean search) {
            this.event = event;
            this.parent = parent;
        }
    }

    /** Deletes an event; when serverId is set, also its exceptions (original sync id == serverId in calendarId). */
    public static final class DeleteEvent extends EventStep {
        public final long calendarId;
        public final String serverId;

        public DeleteEvent(long eventId, long calendarId, String serverId) {
            super(eventId, null);
            this.calendarId = calendarId;
            this.serverId = serverId;
        }
    }

    /** Marks an event deleted and dirty so that the deletion is sent up on the next sync. */
    public static final class UpdateRemove extends EventStep {
        public UpdateRemove(long eventId) {
            super(eventId, null);
        }
    }

    public static final class DeleteAttendeesExceptOrganizer extends EventStep {
        public DeleteAttendeesExceptOrganizer(long eventId) {
            super(eventId, null);
        }
    }

    public static final class UpdateCategories extends EventStep {
        public final String categories;

        public UpdateCategories(long eventId, String categories) {
            super(eventId, null);
            this.categories = categories;
        }
    }

    public static final class UpdateAccessLevel extends EventStep {
        public final int accessLevel;

        public UpdateAccessLevel(long eventId, int accessLevel) {
            super(eventId, null);
            this.accessLevel = accessLevel;
        }
    }

    /** Adds an attendee row (insert = true) or updates the event's attendee of the same email, adding it when none. */
    public static final class SaveAttendee extends EventStep {
        public final AttendeeEntity attendee;
        public final boolean insert;

        public SaveAttendee(long eventId, InsertEvent eventRef, AttendeeEntity attendee, boolean insert, boolean search) {
            super(eventId, eventRef);
            this.attendee = attendee;
            this.insert = insert;
        }
    }

    public static final class InsertReminder extends EventStep {
        public final int minutes;
        public final EventReminderMethod method;

        public InsertReminder(long eventId, InsertEvent eventRef, int minutes, EventReminderMethod method, boolean search) {
            super(eventId, eventRef);
            this.minutes = minutes;
            this.method = method == null ? EventReminderMethod.Default : method;
        }
    }

    /** Adds an extended property (insert = true) or sets the event's property of that name, adding it when none. */
    public static final class SaveExtendedProperty extends EventStep {
        public final String name;
        public final String value;
        public final boolean insert;

        public SaveExtendedProperty(long eventId, InsertEvent eventRef, String name, String value, boolean insert, boolean search) {
            super(eventId, eventRef);
            this.name = name;
            this.value = value;
            this.insert = insert;
        }
    }

    public static final class DeleteExtendedProperty extends EventStep {
        public final String name;

        public DeleteExtendedProperty(long eventId, String name) {
            super(eventId, null);
            this.name = name;
        }
    }

    /** Adds an attachment row (insert = true) or updates the event's attachment of the same location, adding it when none. */
    public static final class SaveAttachment extends EventStep {
        public final AttachmentEntity attachment;
        public final boolean insert;
        public final boolean search;

        public SaveAttachment(long eventId, InsertEvent eventRef, AttachmentEntity attachment, boolean insert, boolean search) {
            super(eventId, eventRef);
            this.attachment = attachment;
            this.insert = insert;
            this.search = search;
        }
    }

    /** Server answer to an added event: stores server id, client id / UID, etag and conference data. */
    public static final class UpdateResponseAdd extends EventStep {
        public final String serverId;
        public final String clientId;
        public final String etag;
        public final Integer conferenceFlag;
        public final String conferenceLink;
        public final String conferenceJson;

        public UpdateResponseAdd(long eventId, String serverId, String clientId, int status, String etag,
                                 Integer conferenceFlag, String conferenceLink, String conferenceJson) {
            super(eventId, null);
            this.serverId = serverId;
            this.clientId = clientId;
            this.etag = etag;
            this.conferenceFlag = conferenceFlag;
            this.conferenceLink = conferenceLink;
            this.conferenceJson = conferenceJson;
        }
    }

    /** Server answer to a changed event: stores extend data (schedule tag), etag and conference data. */
    public static final class UpdateResponseUpdate extends EventStep {
        public final String extendEventJson;
        public final String etag;
        public final Integer conferenceFlag;
        public final String conferenceLink;
        public final String conferenceJson;

        public UpdateResponseUpdate(long eventId, String serverId, String extendEventJson, String etag,
                                    Integer conferenceFlag, String conferenceLink, String conferenceJson) {
            super(eventId, null);
            this.extendEventJson = extendEventJson;
            this.etag = etag;
            this.conferenceFlag = conferenceFlag;
            this.conferenceLink = conferenceLink;
            this.conferenceJson = conferenceJson;
        }
    }

    /** Stores the server's file reference (and EWS attachment id) on an attachment row. */
    public static final class UpdateAttachment extends BatchEventOperation {
        public final long attachmentRowId;
        public final String fileReference;
        public final String ewsAttachmentId;

        public UpdateAttachment(long attachmentRowId, String fileReference, String ewsAttachmentId) {
            this.attachmentRowId = attachmentRowId;
            this.fileReference = fileReference;
            this.ewsAttachmentId = ewsAttachmentId;
        }
    }

    /** Removes an attachment (by file reference) that was deleted on the server side of an event. */
    public static final class DeleteFile extends BatchEventOperation {
        public final long eventId;
        public final String fileReference;

        public DeleteFile(long eventId, String fileReference) {
            this.eventId = eventId;
            this.fileReference = fileReference;
        }
    }

    public static final class CalendarAdd extends BatchEventOperation {
        public final CalendarEntity calendar;

        public CalendarAdd(CalendarEntity calendar) {
            this.calendar = calendar;
        }
    }

    public static final class DeleteCalendar extends BatchEventOperation {
        public final long mailboxId;

        public DeleteCalendar(long mailboxId, String folderServerId, int type) {
            this.mailboxId = mailboxId;
        }
    }

    public static final class UpdateAll extends BatchEventOperation {
        public final long mailboxId;
        public final String serverId;
        public final boolean isDefaultFolder;
        public final String displayName;
        public final NxFolderPermission permission;
        public final int color;

        public UpdateAll(long mailboxId, String serverId, String parentId, boolean isDefaultFolder,
                         String displayName, NxFolderPermission permission, int color) {
            this.mailboxId = mailboxId;
            this.serverId = serverId;
            this.isDefaultFolder = isDefaultFolder;
            this.displayName = displayName;
            this.permission = permission;
            this.color = color;
        }
    }

    public static final class UpdateAccessLevelByServerId extends BatchEventOperation {
        public final String folderServerId;
        public final int accessLevel;
        public final long accountId;

        public UpdateAccessLevelByServerId(String folderServerId, int accessLevel, long accountId) {
            this.folderServerId = folderServerId;
            this.accessLevel = accessLevel;
            this.accountId = accountId;
        }
    }
}

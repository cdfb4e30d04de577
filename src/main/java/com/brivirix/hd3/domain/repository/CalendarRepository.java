package com.brivirix.hd3.domain.repository;

import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.text.TextUtils;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.CalendarEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.ExtendedPropertiesEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.RemindersEntity;
import com.brivirix.hd3.domain.entity.schema.LocationPackedString;
import com.brivirix.hd3.domain.model.BodyType;
import com.brivirix.hd3.domain.model.CalendarWipeOption;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.event.BatchEventOperation;
import com.brivirix.hd3.domain.model.event.CalendarOperations;
import com.brivirix.hd3.domain.model.event.EventInfo;
import com.brivirix.hd3.domain.model.event.EventWithSub;
import com.brivirix.hd3.domain.status.calendar.CalendarAccessLevel;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Calendars (one per calendar mailbox) and their events with attendees, reminders and extended
 * properties, keyed by id; event attachments are kept by the AttachmentRepository. The adapters' batches
 * ({@link CalendarOperations}, {@link BatchEventOperation}) are applied here. Local changes are marked on
 * the events (dirty, deleted); the sync mark of an event is kept here.
 */
public class CalendarRepository {
    public static final int CAPABILITY_MEETINGS = 0x1;
    public static final int CAPABILITY_ONLINE_MEETING = 0x2;
    public static final int CAPABILITY_ATTACHMENTS = 0x4;

    private static final int MESSAGE_CANCEL = 32;
    private static final int MESSAGE_ACCEPT = 64;
    private static final int MESSAGE_DECLINE = 128;
    private static final int MESSAGE_TENTATIVE = 256;
    private static final Pattern DURATION = Pattern.compile(
            "([+-])?P(?:(\\d+)W)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private static final class Calendar {
        final CalendarEntity entity;
        String displayName;
        String ownerEmail;
        String accountType;
        int color;
        boolean isDefault;
        NxFolderPermission permission;
        int accessLevel;

        Calendar(CalendarEntity entity) {
            this.entity = entity;
        }
    }

    private static final class Event {
        final EventEntity event;
        final List<AttendeeEntity> attendees = new ArrayList<>();
        final List<RemindersEntity> reminders = new ArrayList<>();
        final List<ExtendedPropertiesEntity> properties = new ArrayList<>();
        int syncMark;
        String syncedSyncId;
        long syncedCalendarId;

        Event(EventEntity event) {
            this.event = event;
        }

        boolean isDirtyOrMarked() {
            return (event.getDirty() != null && event.getDirty() >= 1) || syncMark != 0;
        }

        boolean isDeleted() {
            return event.getDeleted() != null && event.getDeleted() == 1;
        }

        boolean isException() {
            return event.getOriginalSyncId() != null;
        }
    }

    private final DomainFactory mFactory;
    private final Map<Long, Calendar> mCalendars = new LinkedHashMap<>();
    private final Map<CalendarEntity, Calendar> mPrepared = new IdentityHashMap<>();
    private final Map<Long, Event> mEvents = new LinkedHashMap<>();
    private long mNextCalendarId;
    private long mNextEventId;
    private long mNextRowId;

    /** firstId: where this repository's ids start, so that two calendar stores never share an id. */
    public CalendarRepository(DomainFactory factory, long firstId) {
        mFactory = factory;
        mNextCalendarId = firstId;
        mNextEventId = firstId;
        mNextRowId = firstId;
    }

    private AttachmentRepository attachments() {
        return mFactory.getAttachmentRepository();
    }

    // ---- calendars

    /** The calendar of the mailbox, created (owned by the account) when the mailbox has none yet. */
    public synchronized long getCalendarId(String email, String accountManagerType, MailboxEntity mailbox) {
        Calendar c = calendarOfMailbox(mailbox.getId());
        if (c == null) {
            CalendarEntity entity = new CalendarEntity();
            entity.setAccountKey(mailbox.getAccountKey());
            entity.setMailboxKey(mailbox.getId());
            entity.setSyncId(mailbox.getServerId());
            c = new Calendar(entity);
            c.displayName = mailbox.getDisplayName();
            c.ownerEmail = email;
            c.accountType = accountManagerType;
            c.isDefault = mailbox.getType() == MailboxEntity.TYPE_CALENDAR;
            c.accessLevel = Calendars.CAL_ACCESS_OWNER;
            addCalendar(c);
        }
        return c.entity.getId();
    }

    /** Gives every calendar mailbox of the account its calendar. */
    public void addOtherCalendars(AccountEntity account) {
        for (MailboxEntity m : mFactory.getMailboxRepository().getMailboxes(account.getId())) {
            if (MailboxEntity.getKindMailbox(m.getType()) == MailboxEntity.KIND_CALENDAR) {
                getCalendarId(account.getEmailAddress(), account.getAccountManagerType(), m);
            }
        }
    }

    public synchronized int getCalendarAccessLevel(MailboxEntity mailbox) {
        Calendar c = calendarOfMailbox(mailbox.getId());
        return c == null ? Calendars.CAL_ACCESS_NONE : c.accessLevel;
    }

    public int getCapabilities(AccountEntity account, boolean isOffice365OAuth) {
        int capabilities = CAPABILITY_MEETINGS;
        if (isOffice365OAuth) {
            capabilities |= CAPABILITY_ONLINE_MEETING;
        }
        double version = 0;
        try {
            version = account.getProtocolVersion() == null ? 0 : Double.parseDouble(account.getProtocolVersion());
        } catch (NumberFormatException ignored) {
        }
        if (!account.isExchangeProtocolType() || version >= 16.0) {
            capabilities |= CAPABILITY_ATTACHMENTS;
        }
        return capabilities;
    }

    public synchronized CalendarEntity prepareCalendarFolderCreation(String displayName, String serverId, String parentId,
                                                                     String email, String accountManagerType, long accountId,
                                                                     int color, boolean isDefault, int visible,
                                                                     NxFolderPermission permission, String protocolVersion,
                                                                     int protocolType, int extraFlags, int shareFlags) {
        int access = shareFlags != 0 && permission != null
                ? CalendarAccessLevel.convertToCalendarAccessLevel(permission) : Calendars.CAL_ACCESS_OWNER;
        Calendar c = prepare(displayName, serverId, email, accountManagerType, color, permission, access);
        c.entity.setAccountKey(accountId);
        c.isDefault = isDefault;
        return c.entity;
    }

    public synchronized CalendarEntity prepareEWSSharedCalendarFolderCreation(String displayName, String folderServerId,
                                                                              String mailboxSInfo, String email,
                                                                              String accountManagerType, int color, int canEdit,
                                                                              String protocolVersion, NxFolderPermission permission,
                                                                              boolean isInteresting, String ownerEmail, String sharer) {
        int access = canEdit == 1 ? Calendars.CAL_ACCESS_EDITOR : CalendarAccessLevel.convertToCalendarAccessLevel(permission);
        return prepare(displayName, folderServerId, email, accountManagerType, color, permission, access).entity;
    }

    public synchronized CalendarEntity prepareOtherCalendarFolderCreation(String displayName, String folderServerId, String email,
                                                                          String accountManagerType, int color, int extraFlag) {
        return prepare(displayName, folderServerId, email, accountManagerType, color, null, Calendars.CAL_ACCESS_READ).entity;
    }

    private Calendar prepare(String displayName, String serverId, String email, String accountType, int color,
                             NxFolderPermission permission, int accessLevel) {
        CalendarEntity entity = new CalendarEntity();
        entity.setSyncId(serverId);
        Calendar c = new Calendar(entity);
        c.displayName = displayName;
        c.ownerEmail = email;
        c.accountType = accountType;
        c.color = color;
        c.permission = permission;
        c.accessLevel = accessLevel;
        mPrepared.put(entity, c);
        return c;
    }

    private void addCalendar(Calendar c) {
        Calendar existing = calendarOfMailbox(c.entity.getMailboxKey());
        if (existing != null && existing != c) {
            mCalendars.remove(existing.entity.getId());
            c.entity.setId(existing.entity.getId());
        } else if (c.entity.getId() <= 0) {
            c.entity.setId(mNextCalendarId++);
        }
        mCalendars.put(c.entity.getId(), c);
    }

    private Calendar calendarOfMailbox(long mailboxId) {
        for (Calendar c : mCalendars.values()) {
            if (c.entity.getMailboxKey() == mailboxId) {
                return c;
            }
        }
        return null;
    }

    private void deleteCalendar(Calendar c) {
        mCalendars.remove(c.entity.getId());
        deleteEvents(e -> e.event.getCalendarId() == c.entity.getId());
    }

    // ---- batches

    public void safeBatchExecute(CalendarOperations operations) {
        safeBatchExecute(operations.getOperations());
    }

    /** Applies the steps in order; a step that fails is logged and skipped. */
    public synchronized void safeBatchExecute(List<? extends BatchEventOperation> operations) {
        for (BatchEventOperation op : new ArrayList<>(operations)) {
            try {
                apply(op);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void apply(BatchEventOperation op) {
        if (op instanceof BatchEventOperation.InsertEvent) {
            insertEvent((BatchEventOperation.InsertEvent) op);
        } else if (op instanceof BatchEventOperation.CalendarAdd) {
            CalendarEntity entity = ((BatchEventOperation.CalendarAdd) op).calendar;
            Calendar c = mPrepared.remove(entity);
            addCalendar(c != null ? c : new Calendar(entity));
        } else if (op instanceof BatchEventOperation.DeleteCalendar) {
            BatchEventOperation.DeleteCalendar d = (BatchEventOperation.DeleteCalendar) op;
            for (Calendar c : new ArrayList<>(mCalendars.values())) {
                if (c.entity.getMailboxKey() == d.mailboxId) {
                    deleteCalendar(c);
                }
            }
        } else if (op instanceof BatchEventOperation.UpdateAll) {
            BatchEventOperation.UpdateAll u = (BatchEventOperation.UpdateAll) op;
            Calendar c = calendarOfMailbox(u.mailboxId);
            if (c != null) {
                c.entity.setSyncId(u.serverId);
                c.displayName = u.displayName;
                c.isDefault = u.isDefaultFolder;
                c.color = u.color;
                if (u.permission != null) {
                    c.permission = u.permission;
                    if (!c.isDefault) {
                        c.accessLevel = CalendarAccessLevel.convertToCalendarAccessLevel(u.permission);
                    }
                }
            }
        } else if (op instanceof BatchEventOperation.UpdateAccessLevelByServerId) {
            BatchEventOperation.UpdateAccessLevelByServerId u = (BatchEventOperation.UpdateAccessLevelByServerId) op;
            for (Calendar c : mCalendars.values()) {
                if (c.entity.getAccountKey() == u.accountId && TextUtils.equals(c.entity.getSyncId(), u.folderServerId)) {
                    c.accessLevel = u.accessLevel;
                }
            }
        } else if (op instanceof BatchEventOperation.UpdateAttachment) {
            BatchEventOperation.UpdateAttachment u = (BatchEventOperation.UpdateAttachment) op;
            AttachmentEntity a = attachments().getAttachment(u.attachmentRowId);
            if (a != null) {
                a.setLocation(u.fileReference);
                if (u.ewsAttachmentId != null) {
                    a.setEwsAttachmentId(u.ewsAttachmentId);
                }
            }
        } else if (op instanceof BatchEventOperation.DeleteFile) {
            BatchEventOperation.DeleteFile d = (BatchEventOperation.DeleteFile) op;
            deleteAttachmentByReference(d.eventId, d.fileReference);
        } else if (op instanceof BatchEventOperation.EventStep) {
            applyEventStep((BatchEventOperation.EventStep) op);
        }
    }

    private void insertEvent(BatchEventOperation.InsertEvent op) {
        EventEntity event = op.event;
        if (op.parent != null && op.parent.event != null) {
            EventEntity parent = op.parent.event;
            if (event.getCalendarId() <= 0) {
                event.setCalendarId(parent.getCalendarId());
            }
            if (event.getOriginalSyncId() == null) {
                event.setOriginalSyncId(parent.getSyncId());
            }
        }
        if (event.getId() <= 0) {
            event.setId(mNextEventId++);
        } else {
            mNextEventId = Math.max(mNextEventId, event.getId() + 1);
        }
        if (event.getDirty() == null) {
            event.setDirty(0);
        }
        if (event.getDeleted() == null) {
            event.setDeleted(0);
        }
        Event e = new Event(event);
        e.syncedSyncId = event.getSyncId();
        e.syncedCalendarId = event.getCalendarId();
        mEvents.put(event.getId(), e);
    }

    private void applyEventStep(BatchEventOperation.EventStep op) {
        long eventId = op.resolveEventId();
        if (op instanceof BatchEventOperation.DeleteEvent) {
            BatchEventOperation.DeleteEvent d = (BatchEventOperation.DeleteEvent) op;
            deleteEvent(eventId);
            if (d.serverId != null) {
                deleteEvents(e -> e.event.getCalendarId() == d.calendarId && d.serverId.equals(e.event.getOriginalSyncId()));
            }
            return;
        }
        Event e = mEvents.get(eventId);
        if (e == null) {
            return;
        }
        EventEntity event = e.event;
        if (op instanceof BatchEventOperation.UpdateRemove) {
            event.setDeleted(1);
            event.setDirty(1);
        } else if (op instanceof BatchEventOperation.DeleteAttendeesExceptOrganizer) {
            e.attendees.removeIf(a -> a.getAttendeeRelationship() == null
                    || a.getAttendeeRelationship() != Attendees.RELATIONSHIP_ORGANIZER);
        } else if (op instanceof BatchEventOperation.UpdateCategories) {
            event.setCategories(((BatchEventOperation.UpdateCategories) op).categories);
        } else if (op instanceof BatchEventOperation.UpdateAccessLevel) {
            event.setAccessLevel(((BatchEventOperation.UpdateAccessLevel) op).accessLevel);
        } else if (op instanceof BatchEventOperation.SaveAttendee) {
            BatchEventOperation.SaveAttendee s = (BatchEventOperation.SaveAttendee) op;
            AttendeeEntity same = s.insert ? null : attendeeOf(e, s.attendee.getAttendeeEmail());
            if (same != null) {
                e.attendees.remove(same);
                s.attendee.setId(same.getId());
            } else {
                s.attendee.setId(mNextRowId++);
            }
            e.attendees.add(s.attendee);
        } else if (op instanceof BatchEventOperation.InsertReminder) {
            BatchEventOperation.InsertReminder r = (BatchEventOperation.InsertReminder) op;
            RemindersEntity reminder = new RemindersEntity();
            reminder.setId(mNextRowId++);
            reminder.setMinutes(r.minutes);
            reminder.setMethod(r.method.getValue());
            e.reminders.add(reminder);
        } else if (op instanceof BatchEventOperation.SaveExtendedProperty) {
            BatchEventOperation.SaveExtendedProperty p = (BatchEventOperation.SaveExtendedProperty) op;
            ExtendedPropertiesEntity same = p.insert ? null : propertyOf(e, p.name);
            if (same != null) {
                same.setValue(p.value);
            } else {
                addProperty(e, p.name, p.value);
            }
        } else if (op instanceof BatchEventOperation.DeleteExtendedProperty) {
            String name = ((BatchEventOperation.DeleteExtendedProperty) op).name;
            e.properties.removeIf(p -> TextUtils.equals(p.getName(), name));
        } else if (op instanceof BatchEventOperation.SaveAttachment) {
            BatchEventOperation.SaveAttachment s = (BatchEventOperation.SaveAttachment) op;
            if (!s.insert) {
                for (AttachmentEntity a : attachments().getAttachmentWithEventId(eventId, s.search)) {
                    if (TextUtils.equals(a.getLocation(), s.attachment.getLocation())) {
                        s.attachment.setId(a.getId());
                    }
                }
            }
            attachments().saveEventAttachment(eventId, mailboxOf(event), s.attachment);
        } else if (op instanceof BatchEventOperation.UpdateResponseAdd) {
            BatchEventOperation.UpdateResponseAdd r = (BatchEventOperation.UpdateResponseAdd) op;
            event.setSyncId(r.serverId);
            e.syncedSyncId = r.serverId;
            e.syncedCalendarId = event.getCalendarId();
            if (r.clientId != null) {
                event.setCustomUid(r.clientId);
            }
            applyResponse(event, r.etag, r.conferenceFlag, r.conferenceLink, r.conferenceJson);
        } else if (op instanceof BatchEventOperation.UpdateResponseUpdate) {
            BatchEventOperation.UpdateResponseUpdate r = (BatchEventOperation.UpdateResponseUpdate) op;
            if (r.extendEventJson != null) {
                event.setExtendJsonData(r.extendEventJson);
            }
            applyResponse(event, r.etag, r.conferenceFlag, r.conferenceLink, r.conferenceJson);
        }
    }

    private static void applyResponse(EventEntity event, String etag, Integer conferenceFlag, String link, String json) {
        if (etag != null) {
            event.setEtag(etag);
        }
        if (conferenceFlag != null) {
            event.setOnlineMeetingFlags(conferenceFlag.longValue());
            event.setOnlineMeetingConfLink(link);
            event.setOnlineMeetingConfExtraData(json);
        }
    }

    private long mailboxOf(EventEntity event) {
        Calendar c = mCalendars.get(event.getCalendarId());
        return c == null ? -1 : c.entity.getMailboxKey();
    }

    private static AttendeeEntity attendeeOf(Event e, String email) {
        for (AttendeeEntity a : e.attendees) {
            if (a.getAttendeeEmail() != null && a.getAttendeeEmail().equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private static ExtendedPropertiesEntity propertyOf(Event e, String name) {
        for (ExtendedPropertiesEntity p : e.properties) {
            if (TextUtils.equals(p.getName(), name)) {
                return p;
            }
        }
        return null;
    }

    private void addProperty(Event e, String name, String value) {
        ExtendedPropertiesEntity p = new ExtendedPropertiesEntity();
        p.setId(mNextRowId++);
        p.setName(name);
        p.setValue(value);
        e.properties.add(p);
    }

    // ---- empty entities

    public EventEntity createEmptyEvent() {
        return new EventEntity();
    }

    public AttendeeEntity createEmptyAttendee() {
        return new AttendeeEntity();
    }

    // ---- event lookups

    private EventInfo info(Event e) {
        return e == null ? null : new EventInfo(e.event.getId(), e.event.getOrganizer(), e.event.getReconcileId(),
                e.event.getExtendJsonData());
    }

    private Event find(Predicate<Event> predicate) {
        for (Event e : mEvents.values()) {
            if (predicate.test(e)) {
                return e;
            }
        }
        return null;
    }

    private List<Event> findAll(Predicate<Event> predicate) {
        List<Event> result = new ArrayList<>();
        for (Event e : mEvents.values()) {
            if (predicate.test(e)) {
                result.add(e);
            }
        }
        return result;
    }

    private EventWithSub withSub(Event e) {
        return new EventWithSub(e.event, new ArrayList<>(e.attendees), new ArrayList<>(e.reminders), new ArrayList<>(e.properties));
    }

    private List<EventWithSub> withSub(List<Event> events) {
        List<EventWithSub> result = new ArrayList<>();
        for (Event e : events) {
            result.add(withSub(e));
        }
        return result;
    }

    private Event topLevel(long calendarId, String serverId) {
        return serverId == null ? null : find(e -> e.event.getCalendarId() == calendarId && !e.isException()
                && serverId.equals(e.event.getSyncId()));
    }

    public synchronized EventInfo getEventInfo(long calendarId, String serverId, MailboxEntity mailbox) {
        return info(topLevel(calendarId, serverId));
    }

    public synchronized EventInfo getClientIdCursor(long calendarId, String clientId) {
        return clientId == null ? null : info(find(e -> e.event.getCalendarId() == calendarId
                && clientId.equals(e.event.getCustomUid())));
    }

    public synchronized boolean isExistEvent(long calendarId, String serverId) {
        return topLevel(calendarId, serverId) != null;
    }

    public synchronized String getEventServerId(long eventId) {
        Event e = mEvents.get(eventId);
        return e == null ? null : e.event.getSyncId();
    }

    public synchronized String getUidOriginalEvent(long calendarId, String originalSyncId) {
        Event e = topLevel(calendarId, originalSyncId);
        return e == null ? null : e.event.getCustomUid();
    }

    public synchronized List<EventWithSub> getOriginalEventAndCalendar(long calendarId, String serverId) {
        return withSub(findAll(e -> e.event.getCalendarId() == calendarId && serverId != null
                && serverId.equals(e.event.getOriginalSyncId())));
    }

    /** The calendar's events, exceptions included, in the order they were stored. */
    public synchronized List<EventEntity> getEvents(long calendarId) {
        List<EventEntity> result = new ArrayList<>();
        for (Event e : findAll(e -> e.event.getCalendarId() == calendarId)) {
            result.add(e.event);
        }
        return result;
    }

    public synchronized List<EventEntity> getEventDirtyExceptionInCalendar(long calendarId) {
        List<EventEntity> result = new ArrayList<>();
        for (Event e : findAll(e -> e.event.getCalendarId() == calendarId && e.isException()
                && e.event.getDirty() != null && e.event.getDirty() >= 1)) {
            result.add(e.event);
        }
        return result;
    }

    public synchronized List<EventWithSub> getDirtyOrMarkedRecurrenceExceptionInCalendar(long calendarId) {
        return withSub(findAll(e -> e.event.getCalendarId() == calendarId && e.isException() && e.isDirtyOrMarked()));
    }

    public synchronized List<EventWithSub> getDirtyOrMarkedTopLevelInCalendarNewEvent(long calendarId) {
        return withSub(findAll(e -> e.event.getCalendarId() == calendarId && !e.isException() && e.isDirtyOrMarked()
                && !e.isDeleted() && e.event.getSyncId() == null));
    }

    public synchronized List<EventWithSub> getDirtyOrMarkedTopLevelInCalendarChangeEvent(long calendarId) {
        return withSub(findAll(e -> e.event.getCalendarId() == calendarId && !e.isException() && e.isDirtyOrMarked()
                && !e.isDeleted() && e.event.getSyncId() != null));
    }

    public synchronized List<EventWithSub> getDirtyOrMarkedTopLevelInCalendarDeleteEvent(long calendarId) {
        return withSub(findAll(e -> e.event.getCalendarId() == calendarId && !e.isException() && e.isDirtyOrMarked()
                && e.isDeleted()));
    }

    public synchronized List<AttendeeEntity> getAttendeesByEventIdAndRelationShip(long eventId, int relationship) {
        List<AttendeeEntity> result = new ArrayList<>();
        Event e = mEvents.get(eventId);
        if (e != null) {
            for (AttendeeEntity a : e.attendees) {
                if (a.getAttendeeRelationship() != null && a.getAttendeeRelationship() == relationship) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    public synchronized Integer getAttendeeStatusAndEmail(Long eventId, String email) {
        Event e = mEvents.get(eventId);
        AttendeeEntity a = e == null ? null : attendeeOf(e, email);
        return a == null ? null : a.getAttendeeStatus();
    }

    /** The EAS busy status (0 free, 1 tentative, 2 busy, 3 away) that the attendee's answer gives. */
    public synchronized Integer getAttendeeStatusToBusyStatus(long eventId, int availability, String email) {
        Integer status = getAttendeeStatusAndEmail(eventId, email);
        if (status == null) {
            return null;
        }
        switch (status) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                return availability == 1 ? 0 : availability == 2 ? 1 : 2;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                return 0;
            default:
                return 1;
        }
    }

    public synchronized List<String> getAttachmentFileReferences(long eventId) {
        List<String> result = new ArrayList<>();
        for (AttachmentEntity a : attachments().getAttachmentWithEventId(eventId, false)) {
            if (!TextUtils.isEmpty(a.getLocation())) {
                result.add(a.getLocation());
            }
        }
        return result;
    }

    /** What to answer to the meeting: the user's own attendee status, comment and whether to send it. */
    public synchronized MeetingResponseInfo getMeetingResponseInfo(Long eventId) {
        Event e = mEvents.get(eventId);
        if (e == null) {
            return null;
        }
        int status = e.event.getSelfAttendeeStatus();
        ExtendedPropertiesEntity userStatus = propertyOf(e, "userAttendeeStatus");
        if (userStatus != null && userStatus.getValue() != null) {
            try {
                status = Integer.parseInt(userStatus.getValue());
            } catch (NumberFormatException ignored) {
            }
        }
        int response;
        switch (status) {
            case Attendees.ATTENDEE_STATUS_ACCEPTED:
                response = 1;
                break;
            case Attendees.ATTENDEE_STATUS_TENTATIVE:
                response = 2;
                break;
            case Attendees.ATTENDEE_STATUS_DECLINED:
                response = 3;
                break;
            default:
                return null;
        }
        ExtendedPropertiesEntity comment = propertyOf(e, "response_description");
        ExtendedPropertiesEntity noMail = propertyOf(e, "do_not_send_mail");
        ExtendedPropertiesEntity start = propertyOf(e, "proposed_start_time");
        ExtendedPropertiesEntity end = propertyOf(e, "proposed_end_time");
        String serverId = e.event.getSyncId() != null ? e.event.getSyncId() : e.event.getOriginalSyncId();
        return new MeetingResponseInfo(eventId, serverId, response, comment == null ? null : comment.getValue(),
                start == null ? null : start.getValue(), end == null ? null : end.getValue(),
                noMail == null || !"1".equals(noMail.getValue()));
    }

    // ---- event updates

    public synchronized void updateCid(long eventId, String clientId) {
        Event e = mEvents.get(eventId);
        if (e != null) {
            e.event.setCustomUid(clientId);
        }
    }

    public synchronized void updateSyncId(long eventId, String syncId) {
        Event e = mEvents.get(eventId);
        if (e != null) {
            e.event.setSyncId(syncId);
            e.syncedSyncId = syncId;
            e.syncedCalendarId = e.event.getCalendarId();
        }
    }

    public synchronized void updateEventStatus(int status, long eventId) {
        Event e = mEvents.get(eventId);
        if (e != null) {
            e.event.setStatus((long) status);
        }
    }

    /** Marks the calendar's changed events (value) so that a server change can't overwrite them during the sync. */
    public synchronized void updateEventDirty(long calendarId, int value) {
        for (Event e : findAll(e -> e.event.getCalendarId() == calendarId && e.event.getDirty() != null
                && e.event.getDirty() >= 1)) {
            e.syncMark = value;
        }
    }

    /** Marks the original event of a changed exception; false when there is no such original. */
    public synchronized boolean updateEventSyncMark(String originalSyncId, long calendarId, int mark) {
        if (TextUtils.isEmpty(originalSyncId)) {
            throw new IllegalArgumentException("no original sync id");
        }
        Event e = topLevel(calendarId, originalSyncId);
        if (e == null) {
            return false;
        }
        e.syncMark = mark;
        return true;
    }

    public synchronized void clearDirtyAndMarkFlags(ArrayList<Long> eventIds, long accountId) {
        for (Long id : eventIds) {
            Event e = mEvents.get(id);
            if (e != null) {
                e.event.setDirty(0);
                e.syncMark = 0;
            }
        }
    }

    public synchronized void insertExtendedProperties(String name, String value, long eventId) {
        Event e = mEvents.get(eventId);
        if (e != null) {
            addProperty(e, name, value);
        }
    }

    public synchronized void updateExtendedProperties(String value, long extendedPropertyId) {
        for (Event e : mEvents.values()) {
            for (ExtendedPropertiesEntity p : e.properties) {
                if (p.getId() == extendedPropertyId) {
                    p.setValue(value);
                    return;
                }
            }
        }
    }

    /**
     * Clears the calendar: removes events deleted here that never reached the server, and turns events moved
     * to another calendar into a deletion here plus a new event there. True when moves need another sync.
     */
    public synchronized boolean cleanUpAndHasMoreSync(long calendarId) {
        deleteEvents(e -> e.event.getCalendarId() == calendarId && e.isDeleted() && e.event.getSyncId() == null);
        boolean moved = false;
        for (Event e : findAll(e -> e.syncedCalendarId == calendarId && e.event.getCalendarId() != calendarId
                && e.syncedSyncId != null && !e.isException())) {
            EventEntity gone = new EventEntity();
            gone.setId(mNextEventId++);
            gone.setCalendarId(calendarId);
            gone.setSyncId(e.syncedSyncId);
            gone.setCustomUid(e.event.getCustomUid());
            gone.setOrganizer(e.event.getOrganizer());
            gone.setTitle(e.event.getTitle());
            gone.setDeleted(1);
            gone.setDirty(1);
            Event tombstone = new Event(gone);
            tombstone.syncedSyncId = e.syncedSyncId;
            tombstone.syncedCalendarId = calendarId;
            mEvents.put(gone.getId(), tombstone);

            e.event.setSyncId(null);
            e.event.setDirty(1);
            e.syncedSyncId = null;
            e.syncedCalendarId = e.event.getCalendarId();
            moved = true;
        }
        return moved;
    }

    // ---- delete

    private void deleteEvent(long eventId) {
        Event e = mEvents.remove(eventId);
        if (e != null) {
            for (AttachmentEntity a : attachments().getAttachmentWithEventId(eventId, false)) {
                attachments().delete(a.getId());
            }
        }
    }

    private void deleteEvents(Predicate<Event> predicate) {
        for (Event e : findAll(predicate)) {
            deleteEvent(e.event.getId());
        }
    }

    public synchronized void deleteEventById(long eventId) {
        deleteEvent(eventId);
    }

    public synchronized void deleteEvents(ArrayList<Long> eventIds, AccountEntity account) {
        for (Long id : eventIds) {
            deleteEvent(id);
        }
    }

    public synchronized void deleteEventByCalendarId(MailboxEntity mailbox, long calendarId) {
        deleteEvents(e -> e.event.getCalendarId() == calendarId);
    }

    public synchronized void deleteBatchFileReferences(ArrayList<BatchEventOperation.DeleteFile> files) {
        for (BatchEventOperation.DeleteFile f : files) {
            deleteAttachmentByReference(f.eventId, f.fileReference);
        }
    }

    private void deleteAttachmentByReference(long eventId, String fileReference) {
        for (AttachmentEntity a : attachments().getAttachmentWithEventId(eventId, false)) {
            if (TextUtils.equals(a.getLocation(), fileReference)) {
                attachments().delete(a.getId());
            }
        }
    }

    public synchronized void wipeAll(long accountId, String email, String accountType, CalendarWipeOption option) {
        for (Calendar c : new ArrayList<>(mCalendars.values())) {
            if (c.entity.getAccountKey() != accountId) {
                continue;
            }
            if (option.isRemoveCalendars()) {
                deleteCalendar(c);
            } else if (option.isRemoveEvents()) {
                deleteEvents(e -> e.event.getCalendarId() == c.entity.getId());
            }
        }
    }

    // ---- text helpers

    public String extractSnippetText(String text, BodyType type) {
        if (text == null) {
            return null;
        }
        return type == BodyType.Html ? MessageRepository.getSnippet(null, text) : MessageRepository.getSnippet(text, null);
    }

    /** Milliseconds of an RFC 2445 duration (P1W, P1D, PT30M, -PT15M, P1DT2H3M4S). */
    public long getDuration(String duration) {
        Matcher m = DURATION.matcher(duration == null ? "" : duration.trim());
        if (!m.matches() || duration.trim().equals("P") || duration.trim().endsWith("T")) {
            throw new IllegalArgumentException("bad duration: " + duration);
        }
        long seconds = num(m.group(2)) * 7 * 86400 + num(m.group(3)) * 86400 + num(m.group(4)) * 3600
                + num(m.group(5)) * 60 + num(m.group(6));
        return ("-".equals(m.group(1)) ? -seconds : seconds) * 1000L;
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    // ---- meeting mail

    public MessageEntity createMessageForEventId(long eventId, int messageFlag, String clientId, AccountEntity account) {
        return createMessageForEventId(eventId, messageFlag, clientId, account, null, null);
    }

    public synchronized MessageEntity createMessageForEventId(long eventId, int messageFlag, String clientId, AccountEntity account,
                                                              String toEmail, String extraText) {
        Event e = mEvents.get(eventId);
        return e == null ? null : createMessage(withSub(e), messageFlag, true, clientId, account, toEmail, extraText);
    }

    public MessageEntity createMessageForEntity(EventWithSub entity, int messageFlag, boolean withDetails, String clientId,
                                                AccountEntity account) {
        return createMessage(entity, messageFlag, withDetails, clientId, account, null, null);
    }

    /**
     * A meeting mail with an iCalendar part: an invitation (16) or cancellation (32) to the attendees (or
     * to toEmail), or an answer (64 accept, 128 decline, 256 tentative) to the organizer. Null when it has
     * nobody to go to.
     */
    private MessageEntity createMessage(EventWithSub entity, int messageFlag, boolean withDetails, String clientId,
                                        AccountEntity account, String toEmail, String extraText) {
        EventEntity event = entity.getEvent();
        if (event == null) {
            return null;
        }
        boolean reply = messageFlag == MESSAGE_ACCEPT || messageFlag == MESSAGE_DECLINE || messageFlag == MESSAGE_TENTATIVE;
        List<String> to = new ArrayList<>();
        if (toEmail != null) {
            to.add(toEmail);
        } else if (reply) {
            if (event.getOrganizer() != null) {
                to.add(event.getOrganizer());
            }
        } else {
            for (AttendeeEntity a : entity.getAttendeeList()) {
                if (a.getAttendeeEmail() != null && !a.getAttendeeEmail().equalsIgnoreCase(account.getEmailAddress())
                        && !a.getAttendeeEmail().equalsIgnoreCase(event.getOrganizer())) {
                    to.add(a.getAttendeeEmail());
                }
            }
        }
        if (to.isEmpty()) {
            return null;
        }

        String title = event.getTitle() == null ? "" : event.getTitle();
        String prefix;
        String method;
        String partStat = null;
        switch (messageFlag) {
            case MESSAGE_CANCEL:
                prefix = "Canceled: ";
                method = "CANCEL";
                break;
            case MESSAGE_ACCEPT:
                prefix = "Accepted: ";
                method = "REPLY";
                partStat = "ACCEPTED";
                break;
            case MESSAGE_DECLINE:
                prefix = "Declined: ";
                method = "REPLY";
                partStat = "DECLINED";
                break;
            case MESSAGE_TENTATIVE:
                prefix = "Tentative: ";
                method = "REPLY";
                partStat = "TENTATIVE";
                break;
            default:
                prefix = "";
                method = "REQUEST";
                break;
        }
        String location = event.getEventLocation() == null ? null : LocationPackedString.getDisplayName(event.getEventLocation());

        StringBuilder text = new StringBuilder();
        if (withDetails && event.getDtStart() != null) {
            text.append("When: ").append(new Date(event.getDtStart())).append('\n');
            if (!TextUtils.isEmpty(location)) {
                text.append("Where: ").append(location).append('\n');
            }
            text.append('\n');
        }
        if (!TextUtils.isEmpty(extraText)) {
            text.append(extraText).append('\n');
        }

        MessageEntity message = new MessageEntity();
        message.setAccountKey(account.getId());
        message.setFrom(account.getEmailAddress());
        message.setTo(Address.pack(Address.parse(TextUtils.join(", ", to))));
        message.setSubject(prefix + title);
        message.setTimeStamp(System.currentTimeMillis());
        message.setText(text.toString());
        message.setFlagRead(true);

        AttachmentEntity ics = new AttachmentEntity();
        ics.setAccountKey(account.getId());
        ics.setFileName("invite.ics");
        ics.setMimeType("text/calendar; method=" + method);
        byte[] bytes = ics(event, entity.getAttendeeList(), method, partStat, clientId, account, location, title)
                .getBytes(StandardCharsets.UTF_8);
        ics.setContentBytes(bytes);
        ics.setSize(bytes.length);
        List<AttachmentEntity> list = new ArrayList<>();
        list.add(ics);
        message.setAttachments(list);
        return message;
    }

    private static String ics(EventEntity event, List<AttendeeEntity> attendees, String method, String partStat,
                              String clientId, AccountEntity account, String location, String title) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String uid = clientId != null ? clientId : event.getCustomUid() != null ? event.getCustomUid() : event.getSyncId();
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//brivirix//hd3//EN\r\nMETHOD:").append(method).append("\r\n");
        sb.append("BEGIN:VEVENT\r\n");
        if (uid != null) {
            sb.append("UID:").append(uid).append("\r\n");
        }
        sb.append("DTSTAMP:").append(utc.format(new Date())).append("\r\n");
        if (event.getOriginalInstanceTime() != null) {
            sb.append("RECURRENCE-ID:").append(utc.format(new Date(event.getOriginalInstanceTime()))).append("\r\n");
        }
        if (event.getDtStart() != null) {
            sb.append("DTSTART:").append(utc.format(new Date(event.getDtStart()))).append("\r\n");
        }
        if (event.getDtEnd() != null) {
            sb.append("DTEND:").append(utc.format(new Date(event.getDtEnd()))).append("\r\n");
        } else if (event.getDuration() != null) {
            sb.append("DURATION:").append(event.getDuration()).append("\r\n");
        }
        if (event.getRrule() != null) {
            sb.append("RRULE:").append(event.getRrule()).append("\r\n");
        }
        sb.append("SUMMARY:").append(icsText(title)).append("\r\n");
        if (!TextUtils.isEmpty(location)) {
            sb.append("LOCATION:").append(icsText(location)).append("\r\n");
        }
        if (event.getOrganizer() != null) {
            sb.append("ORGANIZER:mailto:").append(event.getOrganizer()).append("\r\n");
        }
        if (partStat != null) {
            sb.append("ATTENDEE;PARTSTAT=").append(partStat).append(":mailto:").append(account.getEmailAddress()).append("\r\n");
        } else {
            for (AttendeeEntity a : attendees) {
                if (a.getAttendeeEmail() != null && !a.getAttendeeEmail().equalsIgnoreCase(event.getOrganizer())) {
                    sb.append("ATTENDEE;RSVP=TRUE:mailto:").append(a.getAttendeeEmail()).append("\r\n");
                }
            }
        }
        if ("CANCEL".equals(method)) {
            sb.append("STATUS:CANCELLED\r\n");
        }
        sb.append("END:VEVENT\r\nEND:VCALENDAR\r\n");
        return sb.toString();
    }

    /** An iCalendar TEXT value: backslash, semicolon, comma and line breaks escaped. */
    private static String icsText(String value) {
        return value.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }
}

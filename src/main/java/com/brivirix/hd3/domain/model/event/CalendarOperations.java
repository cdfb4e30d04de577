package com.brivirix.hd3.domain.model.event;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.model.event.BatchEventOperation.InsertEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Calendar changes collected while a sync response is parsed, applied at once by
 * CalendarRepository.safeBatchExecute(ops) through {@link #getOperations()}.
 *
 * The steps of an event that is being built (newAttendee, newReminder, newExtendedProperty, newAttachment
 * without an event id, newException and the *OnException steps) are kept aside until
 * {@link #setEvent(EventEntity)} + {@link #addSeparator()} add them behind the event's insert, or
 * {@link #removeEventBuilder()} drops them.
 */
public class CalendarOperations {
    private final AccountEntity mAccount;
    private final List<BatchEventOperation> mOperations = new ArrayList<>();

    private final List<BatchEventOperation> mBuilder = new ArrayList<>();
    private InsertEvent mBuilderEvent;
    private InsertEvent mBuilderException;

    public CalendarOperations(AccountEntity account) {
        mAccount = account;
    }

    /** The steps to apply, in order. */
    public List<BatchEventOperation> getOperations() {
        return Collections.unmodifiableList(mOperations);
    }

    public boolean isEmpty() {
        return mOperations.isEmpty();
    }

    public void clear() {
        mOperations.clear();
        removeEventBuilder();
    }

    // ---- the event being built

    private InsertEvent builderEvent() {
        if (mBuilderEvent == null) {
            mBuilderEvent = new InsertEvent(null, null, false);
            mBuilder.add(0, mBuilderEvent);
        }
        return mBuilderEvent;
    }

    private InsertEvent builderException() {
        if (mBuilderException == null) {
            throw new IllegalStateException("no exception is being built");
        }
        return mBuilderException;
    }

    public void setEvent(EventEntity event) {
        builderEvent().event = event;
    }

    public void addSeparator() {
        if (mBuilderEvent != null && mBuilderEvent.event != null) {
            mOperations.addAll(mBuilder);
        }
        removeEventBuilder();
    }

    public void removeEventBuilder() {
        mBuilder.clear();
        mBuilderEvent = null;
        mBuilderException = null;
    }

    public void newAttendee(AttendeeEntity attendee, boolean search) {
        mBuilder.add(new BatchEventOperation.SaveAttendee(-1, builderEvent(), attendee, true, search));
    }

    public void newReminder(int minutes, boolean search) {
        newReminder(minutes, null, search);
    }

    public void newReminder(int minutes, EventReminderMethod method, boolean search) {
        mBuilder.add(new BatchEventOperation.InsertReminder(-1, builderEvent(), minutes, method, search));
    }

    public void newExtendedProperty(String name, String value, boolean search) {
        mBuilder.add(new BatchEventOperation.SaveExtendedProperty(-1, builderEvent(), name, value, true, search));
    }

    public void newAttachment(AttachmentEntity attachment, boolean search) {
        mBuilder.add(new BatchEventOperation.SaveAttachment(-1, builderEvent(), attachment, true, search));
    }

    public void newException(EventEntity exception, boolean search) {
        mBuilderException = new InsertEvent(exception, builderEvent(), search);
        mBuilder.add(mBuilderException);
    }

    public void newAttendeeOnException(AttendeeEntity attendee, boolean search) {
        mBuilder.add(new BatchEventOperation.SaveAttendee(-1, builderException(), attendee, true, search));
    }

    public void newReminderOnException(int minutes, boolean search) {
        newReminderOnException(minutes, null, search);
    }

    public void newReminderOnException(int minutes, EventReminderMethod method, boolean search) {
        mBuilder.add(new BatchEventOperation.InsertReminder(-1, builderException(), minutes, method, search));
    }

    public void newExtendedPropertyOnException(String name, String value, boolean search) {
        mBuilder.add(new BatchEventOperation.SaveExtendedProperty(-1, builderException(), name, value, true, search));
    }

    public void newAttachmentOnException(AttachmentEntity attachment) {
        mBuilder.add(new BatchEventOperation.SaveAttachment(-1, builderException(), attachment, true, false));
    }

    // ---- stored events

    /** Adds an extended property to a stored event, or to the event being built when eventId < 0. */
    public void newExtendedProperty(long eventId, String name, String value, boolean search) {
        if (eventId < 0) {
            newExtendedProperty(name, value, search);
        } else {
            mOperations.add(new BatchEventOperation.SaveExtendedProperty(eventId, null, name, value, true, search));
        }
    }

    public void updatedExtendedProperty(String name, String value, long eventId, boolean search) {
        mOperations.add(new BatchEventOperation.SaveExtendedProperty(eventId, null, name, value, false, search));
    }

    public void deleteExtendedProperty(long eventId, String name) {
        mOperations.add(new BatchEventOperation.DeleteExtendedProperty(eventId, name));
    }

    public void updatedAttendee(AttendeeEntity attendee, long eventId, boolean search) {
        mOperations.add(new BatchEventOperation.SaveAttendee(eventId, null, attendee, false, search));
    }

    public void addDeleteAttendeeExceptOrganizer(long eventId) {
        mOperations.add(new BatchEventOperation.DeleteAttendeesExceptOrganizer(eventId));
    }

    public void updatedAttachment(AttachmentEntity attachment, long eventId) {
        mOperations.add(new BatchEventOperation.SaveAttachment(eventId, null, attachment, false, false));
    }

    public void updatedAttachmentWithAttachmentId(BatchEventOperation.UpdateAttachment operation) {
        mOperations.add(operation);
    }

    public void updateCategories(String categories, long eventId) {
        mOperations.add(new BatchEventOperation.UpdateCategories(eventId, categories));
    }

    public void updateAccessLevel(int accessLevel, long eventId) {
        mOperations.add(new BatchEventOperation.UpdateAccessLevel(eventId, accessLevel));
    }

    /** Deletes a stored event with its exceptions before it is added again from the server's data. */
    public void addDelete(long eventId, long calendarId, String serverId) {
        mOperations.add(new BatchEventOperation.DeleteEvent(eventId, calendarId, serverId));
    }

    /** Deletes a stored event with its exceptions. */
    public void delete(long eventId, long calendarId, String serverId) {
        mOperations.add(new BatchEventOperation.DeleteEvent(eventId, calendarId, serverId));
    }

    /** Deletes one stored event row. */
    public void delete(long eventId) {
        mOperations.add(new BatchEventOperation.DeleteEvent(eventId, -1, null));
    }

    public void updateRemove(long eventId) {
        mOperations.add(new BatchEventOperation.UpdateRemove(eventId));
    }

    public void addResponse(BatchEventOperation.UpdateResponseAdd operation) {
        mOperations.add(operation);
    }

    public void updateEvent(BatchEventOperation.UpdateResponseAdd operation) {
        mOperations.add(operation);
    }

    public void updateEvent(BatchEventOperation.UpdateResponseUpdate operation) {
        mOperations.add(operation);
    }
}

package com.brivirix.hd3.domain.model.event;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AttendeeEntity;
import com.brivirix.hd3.domain.entity.EventEntity;
import com.brivirix.hd3.domain.entity.ExtendedPropertiesEntity;
import com.brivirix.hd3.domain.entity.RemindersEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** A stored event with its attendee, reminder and extended property rows. */
public final class EventWithSub {
    private final EventEntity mEvent;
    private final List<AttendeeEntity> mAttendeeList;
    private final List<RemindersEntity> mReminders;
    private final List<ExtendedPropertiesEntity> mExtendedProperties;

    public EventWithSub(EventEntity event, List<AttendeeEntity> attendees, List<RemindersEntity> reminders,
                        List<ExtendedPropertiesEntity> extendedProperties) {
        mEvent = event;
        mAttendeeList = attendees == null ? new ArrayList<>() : attendees;
        mReminders = reminders == null ? new ArrayList<>() : reminders;
        mExtendedProperties = extendedProperties == null ? new ArrayList<>() : extendedProperties;
    }

    public EventEntity getEvent() {
        return mEvent;
    }

    public List<AttendeeEntity> getAttendeeList() {
        return mAttendeeList;
    }

    public List<RemindersEntity> getReminders() {
        return mReminders;
    }

    public List<ExtendedPropertiesEntity> getExtendedProperties() {
        return mExtendedProperties;
    }

    /**
     * This event (an exception) with the rows of parent that it does not have itself: attendees by email,
     * reminders by minutes and method, extended properties by name.
     */
    public EventWithSub addSubValue(EventWithSub parent) {
        List<AttendeeEntity> attendees = new ArrayList<>(mAttendeeList);
        for (AttendeeEntity a : parent.mAttendeeList) {
            boolean found = false;
            for (AttendeeEntity own : mAttendeeList) {
                if (own.getAttendeeEmail() != null && own.getAttendeeEmail().equalsIgnoreCase(a.getAttendeeEmail())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                attendees.add(a);
            }
        }

        List<RemindersEntity> reminders = new ArrayList<>(mReminders);
        for (RemindersEntity r : parent.mReminders) {
            boolean found = false;
            for (RemindersEntity own : mReminders) {
                if (Objects.equals(own.getMinutes(), r.getMinutes()) && Objects.equals(own.getMethod(), r.getMethod())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                reminders.add(r);
            }
        }

        List<ExtendedPropertiesEntity> properties = new ArrayList<>(mExtendedProperties);
        for (ExtendedPropertiesEntity p : parent.mExtendedProperties) {
            boolean found = false;
            for (ExtendedPropertiesEntity own : mExtendedProperties) {
                if (TextUtils.equals(own.getName(), p.getName())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                properties.add(p);
            }
        }
        return new EventWithSub(mEvent, attendees, reminders, properties);
    }

    @Override
    public String toString() {
        return "EventWithSub(event=" + mEvent + ", attendees=" + mAttendeeList.size()
                + ", reminders=" + mReminders.size() + ", extendedProperties=" + mExtendedProperties.size() + ")";
    }
}

package com.brivirix.hd3.domain.entity;

/**
 * An attendee of an event (values as in CalendarContract.Attendees).
 */
public class AttendeeEntity {
    private long mId = -1;
    private String mAttendeeName;
    private String mAttendeeEmail;
    private Integer mAttendeeRelationship;
    private Integer mAttendeeStatus;
    private Integer mAttendeeType;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getAttendeeName() {
        return mAttendeeName;
    }

    public void setAttendeeName(String attendeeName) {
        mAttendeeName = attendeeName;
    }

    public String getAttendeeEmail() {
        return mAttendeeEmail;
    }

    public void setAttendeeEmail(String attendeeEmail) {
        mAttendeeEmail = attendeeEmail;
    }

    public Integer getAttendeeRelationship() {
        return mAttendeeRelationship;
    }

    public void setAttendeeRelationship(Integer attendeeRelationship) {
        mAttendeeRelationship = attendeeRelationship;
    }

    public Integer getAttendeeStatus() {
        return mAttendeeStatus;
    }

    public void setAttendeeStatus(Integer attendeeStatus) {
        mAttendeeStatus = attendeeStatus;
    }

    public Integer getAttendeeType() {
        return mAttendeeType;
    }

    public void setAttendeeType(Integer attendeeType) {
        mAttendeeType = attendeeType;
    }

    @Override
    public String toString() {
        return "AttendeeEntity{name=" + mAttendeeName + ", email=" + mAttendeeEmail + ", relationship="
                + mAttendeeRelationship + ", status=" + mAttendeeStatus + ", type=" + mAttendeeType + "}";
    }
}

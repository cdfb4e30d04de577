package com.brivirix.hd3.domain.model.event;

/** What the calendar adapters look up about a stored event by its server or client id. */
public final class EventInfo {
    private final long mId;
    private final String mOrganizerEmail;
    private final String mReconcileId;
    private final String mExtendEventData;

    public EventInfo(long id, String organizerEmail, String reconcileId, String extendEventData) {
        mId = id;
        mOrganizerEmail = organizerEmail;
        mReconcileId = reconcileId;
        mExtendEventData = extendEventData;
    }

    public long getId() {
        return mId;
    }

    public String getOrganizerEmail() {
        return mOrganizerEmail;
    }

    public String getReconcileId() {
        return mReconcileId;
    }

    public String getExtendEventData() {
        return mExtendEventData;
    }

    @Override
    public String toString() {
        return "EventInfo(id=" + mId + ", organizer=" + mOrganizerEmail + ", reconcileId=" + mReconcileId + ")";
    }
}

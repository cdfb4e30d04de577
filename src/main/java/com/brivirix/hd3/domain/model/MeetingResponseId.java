package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** A meeting response waiting to be sent: event, the sync id of the meeting mail, the response flag. */
public final class MeetingResponseId {
    private final Long mEventId;
    private final String mSyncId;
    private final Integer mMessageFlag;

    public MeetingResponseId(Long eventId, String syncId, Integer messageFlag) {
        mEventId = eventId;
        mSyncId = syncId;
        mMessageFlag = messageFlag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MeetingResponseId)) return false;
        MeetingResponseId that = (MeetingResponseId) o;
        return Objects.equals(mEventId, that.mEventId)
                && Objects.equals(mSyncId, that.mSyncId)
                && Objects.equals(mMessageFlag, that.mMessageFlag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEventId, mSyncId, mMessageFlag);
    }

    @Override
    public String toString() {
        return "MeetingResponseId(" + "eventId=" + mEventId + ", syncId=" + mSyncId + ", messageFlag=" + mMessageFlag + ")";
    }
}

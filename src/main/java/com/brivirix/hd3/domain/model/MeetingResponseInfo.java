package com.brivirix.hd3.domain.model;

/**
 * A meeting response to send for an event: the meeting request's server id, the EAS user response
 * (1 accepted, 2 tentative, 3 declined), a comment and an optional proposed new time (EAS date-times).
 */
public final class MeetingResponseInfo {
    public final long eventId;
    public final String serverId;
    public final int response;
    public final String description;
    public final String proposedStartTime;
    public final String proposedEndTime;
    public final boolean sendResponse;

    public MeetingResponseInfo(long eventId, String serverId, int response, String description,
                               String proposedStartTime, String proposedEndTime, boolean sendResponse) {
        this.eventId = eventId;
        this.serverId = serverId;
        this.response = response;
        this.description = description;
        this.proposedStartTime = proposedStartTime;
        this.proposedEndTime = proposedEndTime;
        this.sendResponse = sendResponse;
    }

    /**
     * EAS 16.0 MeetingResponse cannot carry a proposed time (16.1 can): the same response without it;
     * the proposal goes by mail instead.
     */
    public MeetingResponseInfo rebuildV160Compatible(MeetingResponseInfo info) {
        return new MeetingResponseInfo(info.eventId, info.serverId, info.response, info.description,
                null, null, info.sendResponse);
    }

    @Override
    public String toString() {
        return "MeetingResponseInfo(event=" + eventId + ", serverId=" + serverId + ", response=" + response
                + ", proposed=" + proposedStartTime + "~" + proposedEndTime + ", send=" + sendResponse + ")";
    }
}

package com.brivirix.hd3.domain.model;

/** One occurrence of a recurring event on the server: its start time (EAS InstanceId) and its sync id. */
public final class InstanceId {
    private final String mInstanceId;
    private final String mSyncId;

    public InstanceId(String instanceId, String syncId) {
        mInstanceId = instanceId;
        mSyncId = syncId;
    }

    public String getInstanceId() {
        return mInstanceId;
    }

    @Override
    public String toString() {
        return mInstanceId;
    }
}

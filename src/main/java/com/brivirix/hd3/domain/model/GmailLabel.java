package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** A Gmail label of a message; changeType says whether it is added or removed when sent up (null down sync). */
public final class GmailLabel {
    private final String mId;
    private final String mName;
    private final ChangeType mChangeType;

    public GmailLabel(String id, String name, ChangeType changeType) {
        mId = id;
        mName = name;
        mChangeType = changeType;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public ChangeType getChangeType() {
        return mChangeType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GmailLabel)) return false;
        GmailLabel that = (GmailLabel) o;
        return Objects.equals(mId, that.mId)
                && Objects.equals(mName, that.mName)
                && Objects.equals(mChangeType, that.mChangeType);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mName, mChangeType);
    }

    @Override
    public String toString() {
        return "GmailLabel(" + "id=" + mId + ", name=" + mName + ", changeType=" + mChangeType + ")";
    }
}

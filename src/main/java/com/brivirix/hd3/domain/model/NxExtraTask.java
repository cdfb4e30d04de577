package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** Google Tasks values that EAS tasks have no place for. */
public final class NxExtraTask {
    private final String mEtag;
    private final String mParent;
    private final String mPosition;

    public NxExtraTask(String etag, String parent, String position) {
        mEtag = etag;
        mParent = parent;
        mPosition = position;
    }

    public String getEtag() {
        return mEtag;
    }

    public String getParent() {
        return mParent;
    }

    public String getPosition() {
        return mPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NxExtraTask)) return false;
        NxExtraTask that = (NxExtraTask) o;
        return Objects.equals(mEtag, that.mEtag)
                && Objects.equals(mParent, that.mParent)
                && Objects.equals(mPosition, that.mPosition);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEtag, mParent, mPosition);
    }

    @Override
    public String toString() {
        return "NxExtraTask(" + "etag=" + mEtag + ", parent=" + mParent + ", position=" + mPosition + ")";
    }
}

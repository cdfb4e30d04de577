package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** The server's MoreAvailable of the last Sync answer, with the token and count of the next page. */
public final class MoreAvailable {
    private final boolean mMoreAvailable;
    private final String mNextPageToken;
    private final int mCount;

    public MoreAvailable(boolean moreAvailable, String nextPageToken, int count) {
        mMoreAvailable = moreAvailable;
        mNextPageToken = nextPageToken;
        mCount = count;
    }

    public boolean getMoreAvailable() {
        return mMoreAvailable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MoreAvailable)) return false;
        MoreAvailable that = (MoreAvailable) o;
        return mMoreAvailable == that.mMoreAvailable
                && Objects.equals(mNextPageToken, that.mNextPageToken)
                && mCount == that.mCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mMoreAvailable, mNextPageToken, mCount);
    }

    @Override
    public String toString() {
        return "MoreAvailable(" + "moreAvailable=" + mMoreAvailable + ", nextPageToken=" + mNextPageToken + ", count=" + mCount + ")";
    }
}

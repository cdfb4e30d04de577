package com.brivirix.hd3.domain.model;

import java.util.Objects;

/** A Google contact group (People API contactGroups/...) a contact belongs to. */
public final class GoogleContactGroup {
    private final String mResourceName;
    private final String mName;

    public GoogleContactGroup(String resourceName, String name) {
        mResourceName = resourceName;
        mName = name;
    }

    public String getResourceName() {
        return mResourceName;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GoogleContactGroup)) return false;
        GoogleContactGroup that = (GoogleContactGroup) o;
        return Objects.equals(mResourceName, that.mResourceName)
                && Objects.equals(mName, that.mName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mResourceName, mName);
    }

    @Override
    public String toString() {
        return "GoogleContactGroup(" + "resourceName=" + mResourceName + ", name=" + mName + ")";
    }
}

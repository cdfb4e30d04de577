package com.brivirix.hd3.engine.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * An ordered, fixed mapping of value keys to the column names they are stored under.
 */
public final class ContentValueKeyMap {
    private final Map<String, String> mColumns;

    private ContentValueKeyMap(Map<String, String> columns) {
        mColumns = Collections.unmodifiableMap(new LinkedHashMap<>(columns));
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The keys, in the order they were added. */
    public Set<String> keySet() {
        return mColumns.keySet();
    }

    /** The column name of a key; null when the key is not mapped. */
    public String get(String key) {
        return mColumns.get(key);
    }

    public static final class Builder {
        private final Map<String, String> mColumns = new LinkedHashMap<>();

        private Builder() {
        }

        public Builder add(String key, String columnName) {
            mColumns.put(key, columnName);
            return this;
        }

        public ContentValueKeyMap build() {
            return new ContentValueKeyMap(mColumns);
        }
    }
}

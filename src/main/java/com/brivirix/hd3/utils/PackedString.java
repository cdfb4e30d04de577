package com.brivirix.hd3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs packed into one string: {@code value\2key\1value\2key...}.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\1';
    private static final char DELIMITER_TAG = '\2';

    private final Map<String, String> mValues = new LinkedHashMap<>();

    /** Unpacks a packed string (null or empty = no pairs). */
    public PackedString(String packed) {
        if (packed == null || packed.isEmpty()) {
            return;
        }
        for (String element : packed.split(String.valueOf(DELIMITER_ELEMENT))) {
            final int tagDelimiter = element.lastIndexOf(DELIMITER_TAG);
            if (tagDelimiter >= 0) {
                mValues.put(element.substring(tagDelimiter + 1), element.substring(0, tagDelimiter));
            }
        }
    }

    /** The value of a key; null when absent. */
    public String get(String key) {
        return mValues.get(key);
    }

    /** Packs pairs into a string that {@link PackedString#PackedString(String)} reads back. */
    public static final class Builder {
        private final StringBuilder mPacked = new StringBuilder();

        public Builder put(String key, String value) {
            if (mPacked.length() > 0) {
                mPacked.append(DELIMITER_ELEMENT);
            }
            mPacked.append(value == null ? "" : value).append(DELIMITER_TAG).append(key);
            return this;
        }

        @Override
        public String toString() {
            return mPacked.toString();
        }
    }
}

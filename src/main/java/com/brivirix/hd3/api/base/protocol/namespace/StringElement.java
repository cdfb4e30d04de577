package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.ArrayList;
import java.util.List;

/**
 * A leaf element holding text (null for an empty element). Numeric and boolean EAS values
 * ("1"/"0", codes, sizes) are read through {@link #intValue()} and friends.
 */
public class StringElement extends Element {
    private String mValue;

    public StringElement(String namespace, String tag) {
        super(namespace, tag);
    }

    public StringElement(String namespace, String tag, String value) {
        super(namespace, tag);
        mValue = value;
    }

    public String value() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    /** The text as an integer; 0 for an empty element. */
    public int intValue() {
        if (mValue == null || mValue.trim().isEmpty()) {
            return 0;
        }
        return Integer.parseInt(mValue.trim());
    }

    /** Same as {@link #intValue()}, for Kotlin callers. */
    public int toInt() {
        return intValue();
    }

    /** The text as a coded value (status, type, importance, ...). */
    public int enumValue() {
        return intValue();
    }

    /** EAS booleans are "1"/"0"; "true" is accepted too. */
    public boolean booleanValue() {
        if (mValue == null) {
            return false;
        }
        String v = mValue.trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    static List<String> toStringList(StringElement[] elements) {
        List<String> list = new ArrayList<>();
        if (elements != null) {
            for (StringElement element : elements) {
                if (element != null && element.value() != null) {
                    list.add(element.value());
                }
            }
        }
        return list;
    }

    @Override
    String contentString() {
        return mValue;
    }
}

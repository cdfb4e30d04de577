package com.brivirix.hd3.domain.model;

/** Body format, valued as the EAS AirSyncBase body type (1 plain text, 2 HTML). */
public enum BodyType {
    Text(1), Html(2);

    private final int mValue;

    BodyType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /** The type of value; plain text for any other value. */
    public static BodyType of(int value) {
        return value == Html.mValue ? Html : Text;
    }
}

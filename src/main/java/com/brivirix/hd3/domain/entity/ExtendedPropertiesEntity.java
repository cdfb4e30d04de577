package com.brivirix.hd3.domain.entity;

/**
 * A name/value property stored with an event.
 */
public class ExtendedPropertiesEntity {
    private long mId = -1;
    private String mName;
    private String mValue;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}

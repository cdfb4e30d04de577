package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * A client-side annotation on an element; never part of the WBXML itself. Known names:
 * "NxDataType" (the element's text is a "FilePath", "EncryptFilePath" or "ContentUri" whose bytes are
 * the real content), "NxDataSize" (content size in bytes), "NxRequestedBodyType"/"NxRequestedBodySize"
 * (on a Sync response: the body type and size that were asked for).
 */
public class NxAttribute {
    private final String mName;
    private final String mValue;

    public NxAttribute(String name, String value) {
        mName = name;
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mName + "=\"" + mValue + "\"";
    }
}

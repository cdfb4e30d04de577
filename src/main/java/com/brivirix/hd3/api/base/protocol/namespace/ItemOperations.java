package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The ItemOperations code page (MS-ASWBXML page 20): the typed parts of a Fetch answer.
 */
public final class ItemOperations {
    public static final String NAMESPACE = "ItemOperations";

    private ItemOperations() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Properties", PropertiesElement::new);
    }

    /**
     * The properties of a fetched item, read as the ApplicationData of a synced one (email properties,
     * AirSyncBase:Body, :Attachments); for a fetched attachment, its base64 Data.
     */
    public static class PropertiesElement extends AirSync.ApplicationDataElement {
        public StringElement mData;

        public PropertiesElement() {
            super(NAMESPACE, "Properties");
        }
    }
}

package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 18 (Settings).
 */
public final class Settings {
    public static final String NAMESPACE = "Settings";

    private Settings() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Settings", SettingsElement::new);
    }

    /** Settings request or response: its status and the DeviceInformation / UserInformation parts. */
    public static class SettingsElement extends TopLevelElement {
        public StringElement mStatus;
        public ContainerElement mDeviceInformation;
        public ContainerElement mUserInformation;

        public SettingsElement() {
            super(NAMESPACE, "Settings");
        }
    }
}

package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 13 (Ping).
 */
public final class Ping {
    public static final String NAMESPACE = "Ping";

    private Ping() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Ping", PingElement::new);
    }

    /**
     * Ping request (heartbeat and the folders to watch, each an Id and Class) or response (status, the changed
     * folders' ids, or the heartbeat / folder count the server allows).
     */
    public static class PingElement extends TopLevelElement {
        public StringElement mStatus;
        public StringElement mHeartbeatInterval;
        public ContainerElement mFolders;
        public StringElement mMaxFolders;

        public PingElement() {
            super(NAMESPACE, "Ping");
        }
    }
}

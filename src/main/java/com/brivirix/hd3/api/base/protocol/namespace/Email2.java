package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 22 (Email2).
 */
public final class Email2 {
    public static final String NAMESPACE = "Email2";

    private Email2() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "Bcc", () -> new BccElement(null));
        Element.register(types, NAMESPACE, "ConversationId", () -> new HexStringElement(NAMESPACE, "ConversationId"));
        Element.register(types, NAMESPACE, "ConversationIndex", () -> new HexStringElement(NAMESPACE, "ConversationIndex"));
    }

    public static class BccElement extends StringElement {
        public BccElement(String bcc) {
            super(NAMESPACE, "Bcc", bcc);
        }
    }
}

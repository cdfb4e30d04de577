package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Code page 8 (MeetingResponse).
 */
public final class MeetingResponse {
    public static final String NAMESPACE = "MeetingResponse";

    private MeetingResponse() {
    }

    static void register(Map<String, Supplier<? extends Element>> types) {
        Element.register(types, NAMESPACE, "UserResponse", () -> new UserResponseElement(null));
    }

    /** The user's answer to a meeting request (MS-ASCMD): 1 accepted, 2 tentatively accepted, 3 declined. */
    public static class UserResponseElement extends StringElement {
        public static final UserResponseElement ACCEPTED = new UserResponseElement("1");
        public static final UserResponseElement TENTATIVELY_ACCEPTED = new UserResponseElement("2");
        public static final UserResponseElement DECLINED = new UserResponseElement("3");

        private UserResponseElement(String value) {
            super(NAMESPACE, "UserResponse", value);
        }
    }
}

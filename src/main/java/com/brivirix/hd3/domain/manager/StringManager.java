package com.brivirix.hd3.domain.manager;

/** User-visible texts that the engine writes into stored items. */
public class StringManager {
    private static final String ENCRYPTED_TEXT =
            "This message is protected and can't be shown here. Open it in an app that supports protected messages.";

    /** Shown instead of a message body whose content is protected. */
    public String getEncryptedString() {
        return ENCRYPTED_TEXT;
    }
}

package com.brivirix.hd3.domain.utils;

import java.util.Locale;

/**
 * Inline (cid:) images of HTML bodies.
 */
public final class InlineUtilities {
    private InlineUtilities() {
    }

    /** Whether the HTML body refers to the content id as an inline image ({@code cid:<contentId>}). */
    public static boolean checkIsInlineImage(String contentId, String description) {
        if (contentId == null || contentId.isEmpty() || description == null) {
            return false;
        }
        return description.toLowerCase(Locale.ROOT).contains("cid:" + contentId.toLowerCase(Locale.ROOT));
    }
}

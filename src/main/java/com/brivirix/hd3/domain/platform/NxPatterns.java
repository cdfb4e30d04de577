package com.brivirix.hd3.domain.platform;

import java.util.regex.Pattern;

/**
 * Regular expressions over message bodies.
 */
public final class NxPatterns {
    private NxPatterns() {
    }

    /**
     * A regex matching an HTML {@code src="cid:<contentId>"} attribute (with its leading
     * whitespace), for replacing an inline image reference by a local URI.
     */
    public static String createInlineCidPatternString(String contentId) {
        return "(?i)\\s+src\\s*=\\s*([\"'])cid:" + Pattern.quote(contentId) + "\\1";
    }
}

// Small stand-in for com.google.android.mail.common.base (Android mail common library), which no
// registry serves: only the members this project calls.
package com.google.android.mail.common.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** String helpers. */
public final class Strings {
    /**
     * A link target in angle brackets right after its text, as plain-text bodies from Exchange
     * carry hyperlinks: {@code text<http://url>} or {@code a@b.com<mailto:a@b.com>}.
     */
    private static final Pattern BRACKETED_LINK =
            Pattern.compile("(\\S*)<((?:https?|mailto|tel|ftp):[^<>\\s]+)>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BARE_LF = Pattern.compile("(?<!\\r)\\n");

    private Strings() {
    }

    /** Null-safe, case-insensitive equality (two nulls are equal). */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** The value, or the fallback when the value is null or empty. */
    public static String getStingIfEmpty(String value, String fallback) {
        return com.google.common.base.Strings.isNullOrEmpty(value) ? fallback : value;
    }

    /** The value, or when it is null or empty {@code ifTrue} or {@code ifFalse} as the flag says. */
    public static String getStingIfEmpty(String value, boolean flag, String ifTrue, String ifFalse) {
        return getStingIfEmpty(value, flag ? ifTrue : ifFalse);
    }

    /** Replaces each line feed not preceded by a carriage return with CRLF. */
    public static String replaceBareLfWithCrlf(String text) {
        return text == null ? null : BARE_LF.matcher(text).replaceAll("\r\n");
    }

    /**
     * Cleans hyperlinks of a plain-text body: a bracketed target equal to its text
     * ({@code a@b.com<mailto:a@b.com>}) is dropped, any other is set apart from its text by a
     * space so the text and the URL are recognised separately.
     */
    public static String sanitizeLinkText(String text) {
        if (text == null || text.indexOf('<') < 0) {
            return text;
        }
        final Matcher m = BRACKETED_LINK.matcher(text);
        final StringBuffer out = new StringBuffer(text.length());
        while (m.find()) {
            final String label = m.group(1);
            final String target = m.group(2);
            final String bareTarget = target.substring(target.indexOf(':') + 1);
            final String replacement;
            if (label.equalsIgnoreCase(target) || label.equalsIgnoreCase(bareTarget)) {
                replacement = label;
            } else if (label.isEmpty()) {
                replacement = target;
            } else {
                replacement = label + " " + target;
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(out);
        return out.toString();
    }
}

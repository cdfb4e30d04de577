// Small stand-in for com.google.android.mail.common.base (Android mail common library), which no
// registry serves: only the members this project calls.
package com.google.android.mail.common.base;

import com.google.common.base.Strings;

/** String helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    /** Whether the text is null or empty. */
    public static boolean isEmpty(String text) {
        return Strings.isNullOrEmpty(text);
    }
}

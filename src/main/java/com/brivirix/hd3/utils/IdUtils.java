package com.brivirix.hd3.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

/**
 * Stable ids derived from text.
 */
public final class IdUtils {
    private IdUtils() {
    }

    /** A 64-bit id of the text; the same text always gives the same id. */
    public static long hashString64Bit(String text) {
        return Hashing.farmHashFingerprint64().hashString(text, StandardCharsets.UTF_8).asLong();
    }
}

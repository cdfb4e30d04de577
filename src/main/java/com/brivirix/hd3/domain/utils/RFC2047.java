package com.brivirix.hd3.domain.utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decoding of RFC 2047 encoded words ({@code =?charset?B|Q?text?=}) in header text.
 */
public final class RFC2047 {
    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?\\s]+)\\?([bBqQ])\\?([^?\\s]*)\\?=");
    private static final Pattern FOLDING = Pattern.compile("\\r?\\n(?=[ \\t])");

    private RFC2047() {
    }

    /** Unfolds and decodes header text; null for null. */
    public static String decodeText(String text) {
        return decodeText(text, true);
    }

    /**
     * Decodes the encoded words of header text. Adjacent encoded words (separated only by white
     * space) join without that space; a word of an unknown charset stays as it is.
     *
     * @param unfold first remove header folding (line breaks before white space)
     */
    public static String decodeText(String text, boolean unfold) {
        if (text == null) {
            return null;
        }
        if (unfold) {
            text = FOLDING.matcher(text).replaceAll("");
        }
        if (!text.contains("=?")) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length());
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        Charset pendingCharset = null;
        int last = 0;
        final Matcher m = ENCODED_WORD.matcher(text);
        while (m.find()) {
            final String between = text.substring(last, m.start());
            final Charset charset = charset(m.group(1));
            final byte[] bytes = charset == null ? null : decodeWord(m.group(2), m.group(3));
            if (bytes == null) {
                flush(out, pending, pendingCharset);
                pendingCharset = null;
                out.append(between).append(m.group());
            } else {
                final boolean adjacent = pendingCharset != null && between.trim().isEmpty();
                if (!adjacent || !charset.equals(pendingCharset)) {
                    flush(out, pending, pendingCharset);
                    if (!adjacent) {
                        out.append(between);
                    }
                }
                pending.write(bytes, 0, bytes.length);
                pendingCharset = charset;
            }
            last = m.end();
        }
        flush(out, pending, pendingCharset);
        return out.append(text, last, text.length()).toString();
    }

    private static void flush(StringBuilder out, ByteArrayOutputStream pending, Charset charset) {
        if (charset != null && pending.size() > 0) {
            out.append(new String(pending.toByteArray(), charset));
        }
        pending.reset();
    }

    private static Charset charset(String name) {
        final int language = name.indexOf('*');
        try {
            return Charset.forName(language < 0 ? name : name.substring(0, language));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] decodeWord(String encoding, String text) {
        if (encoding.toUpperCase(Locale.ROOT).equals("B")) {
            try {
                return Base64.getMimeDecoder().decode(text);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '_') {
                bytes.write(' ');
            } else if (c == '=' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                final byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(raw, 0, raw.length);
            }
        }
        return bytes.toByteArray();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}

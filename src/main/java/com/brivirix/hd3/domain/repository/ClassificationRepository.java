package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the classification marks that classification tools put into an HTML body as meta tags:
 * {@code <meta name="x-classification-id" content="...">} and
 * {@code <meta name="x-secure-security" content="Signed|Signed and Encrypted">}.
 */
public class ClassificationRepository {
    private static final Pattern CLASSIFICATION = meta("x-classification-id");
    private static final Pattern SECURE_SECURITY = meta("x-secure-security");

    private static Pattern meta(String name) {
        return Pattern.compile("<meta\\s+name\\s*=\\s*[\"']" + name + "[\"']\\s+content\\s*=\\s*[\"']([^\"']*)[\"']",
                Pattern.CASE_INSENSITIVE);
    }

    private static String find(Pattern pattern, String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }
        Matcher m = pattern.matcher(html);
        return m.find() ? m.group(1).trim() : null;
    }

    public String retrieveClassificationId(MessageEntity message) {
        return find(CLASSIFICATION, message.getHtml());
    }

    public String retrieveSecureSecurity(MessageEntity message) {
        String value = find(SECURE_SECURITY, message.getHtml());
        return value == null ? "" : value;
    }
}

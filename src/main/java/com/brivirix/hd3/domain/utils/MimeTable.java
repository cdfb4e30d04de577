package com.brivirix.hd3.domain.utils;

import com.google.common.collect.ImmutableMap;

import java.util.Locale;
import java.util.Map;

/**
 * MIME types of file name extensions.
 */
public final class MimeTable {
    private static final Map<String, String> TYPES = ImmutableMap.<String, String>builder()
            .put("txt", "text/plain").put("htm", "text/html").put("html", "text/html")
            .put("csv", "text/csv").put("xml", "text/xml").put("ics", "text/calendar")
            .put("vcf", "text/x-vcard").put("eml", "message/rfc822").put("msg", "application/vnd.ms-outlook")
            .put("jpg", "image/jpeg").put("jpeg", "image/jpeg").put("png", "image/png").put("gif", "image/gif")
            .put("bmp", "image/bmp").put("webp", "image/webp").put("heic", "image/heic")
            .put("tif", "image/tiff").put("tiff", "image/tiff").put("svg", "image/svg+xml")
            .put("pdf", "application/pdf").put("rtf", "application/rtf").put("zip", "application/zip")
            .put("7z", "application/x-7z-compressed").put("gz", "application/gzip").put("json", "application/json")
            .put("doc", "application/msword")
            .put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            .put("xls", "application/vnd.ms-excel")
            .put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            .put("ppt", "application/vnd.ms-powerpoint")
            .put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation")
            .put("hwp", "application/x-hwp").put("p7m", "application/pkcs7-mime").put("p7s", "application/pkcs7-signature")
            .put("mp3", "audio/mpeg").put("wav", "audio/wav").put("m4a", "audio/mp4")
            .put("mp4", "video/mp4").put("mov", "video/quicktime").put("avi", "video/x-msvideo")
            .build();

    private MimeTable() {
    }

    /** MIME type of a file name by its extension; null when unknown. */
    public static String getMimeType(String fileName) {
        final int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return getMimeTypeByExt(fileName.substring(dot + 1));
    }

    /** MIME type of an extension (without the dot); null when unknown. */
    public static String getMimeTypeByExt(String ext) {
        return ext == null ? null : TYPES.get(ext.toLowerCase(Locale.ROOT));
    }
}

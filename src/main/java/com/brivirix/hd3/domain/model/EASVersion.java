package com.brivirix.hd3.domain.model;

import android.text.TextUtils;

import com.brivirix.hd3.domain.exception.EASVersionException;

/** Exchange ActiveSync protocol versions (MS-ASProtocolVersion values). */
public enum EASVersion {
    EAS_2_5("2.5"),
    EAS_12_0("12.0"),
    EAS_12_1("12.1"),
    EAS_14_0("14.0"),
    EAS_14_1("14.1"),
    EAS_16_0("16.0"),
    EAS_16_1("16.1");

    /** Assumed when no version is known yet. */
    private static final double DEFAULT_VERSION = 2.5;

    private final String mVersion;

    EASVersion(String version) {
        mVersion = version;
    }

    public static EASVersion getInstance(String version) throws EASVersionException {
        if (!TextUtils.isEmpty(version)) {
            for (EASVersion v : values()) {
                if (v.mVersion.equals(version.trim())) {
                    return v;
                }
            }
        }
        throw new EASVersionException("unknown EAS protocol version: " + version);
    }

    /** The version as a number ("14.1" -> 14.1); 2.5 when empty or not a number. */
    public static double getProtocolVersionDouble(String version) {
        if (TextUtils.isEmpty(version)) {
            return DEFAULT_VERSION;
        }
        try {
            return Double.parseDouble(version.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_VERSION;
        }
    }
}

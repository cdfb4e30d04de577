package com.brivirix.hd3.domain;

/**
 * Constants shared by the domain layer (the file facade of DomainConsts.kt).
 */
public final class DomainConstsKt {
    /** Content authority of the mail provider; the authority the email sync is registered under. */
    private static final String DEFAULT_PROVIDER = "so.rework.app.provider";

    private DomainConstsKt() {
    }

    public static String getDefaultProvider() {
        return DEFAULT_PROVIDER;
    }
}

package com.brivirix.hd3.domain.manager;

import android.os.Build;

/** The User-Agent sent to mail servers when the account sets none: the app name with the device and OS release. */
public class UserAgentManager {
    private static final String APP_NAME = "HD3-Mail";

    public String getDefaultUserAgent() {
        return APP_NAME + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + ")";
    }
}

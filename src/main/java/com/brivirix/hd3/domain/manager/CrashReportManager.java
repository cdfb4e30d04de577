// Stand-in for the crash report service: reports are written to the Android log instead of being uploaded.
package com.brivirix.hd3.domain.manager;

import android.util.Log;

public class CrashReportManager {
    private static final String TAG = "CrashReport";

    public void sendException(Exception e) {
        Log.e(TAG, "reported exception", e);
    }

    public void sendException(Exception e, String tag) {
        Log.e(TAG, "reported exception [" + tag + "]", e);
    }
}

package com.brivirix.hd3.domain;

import so.rework.app.desktop.BuildConfig;

/**
 * Exchange ActiveSync constants.
 */
public final class EasConstants {
    public static final boolean LOGD = BuildConfig.DEBUG;
    public static final boolean LOGV = BuildConfig.DEBUG;
    /** Very verbose logging; off even in debug builds. */
    public static final boolean LOGVV = false;

    private EasConstants() {
    }

    /** Values of the calendar AttendeeType element (MS-ASCAL). */
    public static final class AttendeeType {
        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;
        public static final int TYPE_RESOURCE = 3;

        private AttendeeType() {
        }
    }

    /** Values of the calendar AttendeeStatus element (MS-ASCAL). */
    public static final class AttendeeStatus {
        public static final int TENTATIVE = 2;
        public static final int ACCEPT = 3;
        public static final int DECLINE = 4;

        private AttendeeStatus() {
        }
    }
}

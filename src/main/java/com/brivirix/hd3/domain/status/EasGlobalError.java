package com.brivirix.hd3.domain.status;

/**
 * Classes of the ActiveSync global status codes (MS-ASCMD common status codes, 101-177).
 */
public final class EasGlobalError {
    private static final int SERVER_ERROR_RETRY_LATER = 111;
    private static final int MAILBOX_SERVER_OFFLINE = 114;
    private static final int USER_DISABLED_FOR_SYNC = 126;
    private static final int USER_ON_NEW_MAILBOX_CANNOT_SYNC = 127;
    private static final int USER_ON_LEGACY_MAILBOX_CANNOT_SYNC = 128;
    private static final int DEVICE_IS_BLOCKED_FOR_THIS_USER = 129;
    private static final int ACCESS_DENIED = 130;
    private static final int ACCOUNT_DISABLED = 131;
    private static final int SYNC_STATE_NOT_FOUND = 132;
    private static final int SYNC_STATE_LOCKED = 133;
    private static final int DEVICE_NOT_FULLY_PROVISIONABLE = 139;
    private static final int REMOTE_WIPE_REQUESTED = 140;
    private static final int LEGACY_DEVICE_ON_STRICT_POLICY = 141;
    private static final int DEVICE_NOT_PROVISIONED = 142;
    private static final int POLICY_REFRESH = 143;
    private static final int INVALID_POLICY_KEY = 144;
    private static final int MAXIMUM_DEVICES_REACHED = 177;
    /** HTTP status of EAS 12.x servers asking for a Provision command. */
    private static final int HTTP_NEEDS_PROVISIONING = 449;

    private EasGlobalError() {
    }

    /** The server wants the device to (re)run the Provision command. */
    public static boolean isNeedsProvisioning(int status) {
        switch (status) {
            case REMOTE_WIPE_REQUESTED:
            case DEVICE_NOT_PROVISIONED:
            case POLICY_REFRESH:
            case INVALID_POLICY_KEY:
            case HTTP_NEEDS_PROVISIONING:
                return true;
            default:
                return false;
        }
    }

    /** The user or device may not sync at all. */
    public static boolean isDeniedAccess(int status) {
        switch (status) {
            case USER_DISABLED_FOR_SYNC:
            case USER_ON_NEW_MAILBOX_CANNOT_SYNC:
            case USER_ON_LEGACY_MAILBOX_CANNOT_SYNC:
            case DEVICE_IS_BLOCKED_FOR_THIS_USER:
            case ACCESS_DENIED:
            case ACCOUNT_DISABLED:
            case DEVICE_NOT_FULLY_PROVISIONABLE:
            case LEGACY_DEVICE_ON_STRICT_POLICY:
            case MAXIMUM_DEVICES_REACHED:
                return true;
            default:
                return false;
        }
    }

    /** The request may succeed when retried later. */
    public static boolean isTransientError(int status) {
        switch (status) {
            case SERVER_ERROR_RETRY_LATER:
            case MAILBOX_SERVER_OFFLINE:
            case SYNC_STATE_NOT_FOUND:
            case SYNC_STATE_LOCKED:
                return true;
            default:
                return false;
        }
    }
}

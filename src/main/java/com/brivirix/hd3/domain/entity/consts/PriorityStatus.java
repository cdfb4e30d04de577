package com.brivirix.hd3.domain.entity.consts;

import android.text.TextUtils;

/**
 * Priority of an item: the UI value ("1" high, "3" normal, "5" low, X-Priority style) and the
 * EAS Importance value (0 low, 1 normal, 2 high).
 */
public final class PriorityStatus {
    public static final String UI_HIGH = "1";
    public static final String UI_NORMAL = "3";
    public static final String UI_LOW = "5";

    public static final int SERVER_LOW = 0;
    public static final int SERVER_NORMAL = 1;
    public static final int SERVER_HIGH = 2;

    private PriorityStatus() {
    }

    /** UI priority to EAS importance; empty or unknown = normal. */
    public static int toServerValue(String uiPriority) {
        if (TextUtils.isEmpty(uiPriority)) {
            return SERVER_NORMAL;
        }
        try {
            final int value = Integer.parseInt(uiPriority.trim());
            if (value < 3) {
                return SERVER_HIGH;
            }
            if (value > 3) {
                return SERVER_LOW;
            }
        } catch (NumberFormatException e) {
            // not a number: normal
        }
        return SERVER_NORMAL;
    }

    /** EAS importance to UI priority; unknown = normal. */
    public static String toUiValue(int importance) {
        switch (importance) {
            case SERVER_LOW:
                return UI_LOW;
            case SERVER_HIGH:
                return UI_HIGH;
            default:
                return UI_NORMAL;
        }
    }
}

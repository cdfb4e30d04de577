package com.brivirix.hd3.domain.model;

/**
 * Which parts of an event the user changed since the last up sync (EventEntity.localChangeFlags):
 * bit REMINDER = the reminder, any other bit = another part.
 */
public final class EasLocalChange {
    public static final int REMINDER = 0x01;

    private final int mFlags;

    public EasLocalChange(Integer flags) {
        mFlags = flags == null ? 0 : flags;
    }

    /** True when the reminder is the only change, so only the reminder needs to be sent. */
    public boolean isOnlyReminderChanged() {
        return mFlags == REMINDER;
    }
}

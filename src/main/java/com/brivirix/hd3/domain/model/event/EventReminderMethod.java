package com.brivirix.hd3.domain.model.event;

/** Reminder methods, valued as CalendarContract.Reminders.METHOD_*. */
public enum EventReminderMethod {
    Default(0), Alert(1), Email(2), Sms(3), Alarm(4);

    private final int mValue;

    EventReminderMethod(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static EventReminderMethod of(Integer method) {
        if (method != null) {
            for (EventReminderMethod m : values()) {
                if (m.mValue == method) {
                    return m;
                }
            }
        }
        return Default;
    }
}

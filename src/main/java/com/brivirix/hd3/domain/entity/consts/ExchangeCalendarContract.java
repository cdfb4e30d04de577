package com.brivirix.hd3.domain.entity.consts;

/**
 * Values the calendar stores on events for Exchange sync.
 */
public final class ExchangeCalendarContract {
    private ExchangeCalendarContract() {
    }

    public static final class Events {
        private Events() {
        }

        /** Action the user chose for an event change (stored as its number). */
        public enum ExtraAction {
            None(0),
            DontSendMail(1);

            private final int mValue;

            ExtraAction(int value) {
                mValue = value;
            }

            /** The action of a stored number; None when unknown. */
            public static ExtraAction of(int value) {
                for (ExtraAction action : values()) {
                    if (action.mValue == value) {
                        return action;
                    }
                }
                return None;
            }
        }
    }
}

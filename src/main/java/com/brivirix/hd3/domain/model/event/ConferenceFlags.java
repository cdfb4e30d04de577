package com.brivirix.hd3.domain.model.event;

/** Online meeting state of an event; the ordinal is what EventEntity.onlineMeetingFlags stores. */
public enum ConferenceFlags {
    None, UseConference;

    public static ConferenceFlags of(Long flags) {
        if (flags == null || flags < 0 || flags >= values().length) {
            return None;
        }
        return values()[flags.intValue()];
    }
}

package com.brivirix.hd3.domain.model;

/** Server's classification of a message for the focused / priority inbox. */
public enum PriorityFocusInbox {
    None, Focused, Other
}

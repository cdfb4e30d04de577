package com.brivirix.hd3.domain.model;

/** Whether a label is added to or removed from a message. */
public enum ChangeType {
    Create, Delete
}

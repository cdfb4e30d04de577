package com.brivirix.hd3.domain.model.event;

/** Whether an up-synced calendar item is the master event or one of its exceptions. */
public enum EventChangeTracking {
    Master, Exception
}

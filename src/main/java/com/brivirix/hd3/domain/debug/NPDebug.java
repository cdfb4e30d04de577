package com.brivirix.hd3.domain.debug;

/**
 * Debug helpers for code paths that must never run.
 */
public final class NPDebug {
    private NPDebug() {
    }

    /** The error to throw from a branch that must be unreachable. */
    public static RuntimeException shouldNotBeHere() {
        return new IllegalStateException("Should not be here");
    }
}

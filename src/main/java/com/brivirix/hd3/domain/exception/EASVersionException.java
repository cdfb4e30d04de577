package com.brivirix.hd3.domain.exception;

/**
 * Thrown when a protocol version string names no supported ActiveSync version.
 */
public class EASVersionException extends Exception {
    public EASVersionException(String message) {
        super(message);
    }
}

package com.brivirix.hd3.api.base.protocol.command;

/**
 * Lets a running command ask its owner whether it should stop early.
 */
public interface CommandInterruptStatus {
    boolean isInterrupted();
}

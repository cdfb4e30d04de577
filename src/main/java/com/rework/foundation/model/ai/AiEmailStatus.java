package com.rework.foundation.model.ai;

/**
 * State of the AI processing of an email.
 */
public enum AiEmailStatus {
    Unknown
}

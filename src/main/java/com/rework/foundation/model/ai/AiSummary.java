package com.rework.foundation.model.ai;

/**
 * The AI-made summary of an email.
 */
public class AiSummary {
    private final String mSummary;

    public AiSummary(String summary) {
        mSummary = summary;
    }
}

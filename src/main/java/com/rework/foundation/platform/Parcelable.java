package com.rework.foundation.platform;

/**
 * Marks a type whose instances can be passed between components of the app.
 */
public interface Parcelable {
}

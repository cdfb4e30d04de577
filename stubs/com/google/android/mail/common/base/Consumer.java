// Small stand-in for com.google.android.mail.common.base (Android mail common library), which no
// registry serves: only the members this project calls.
package com.google.android.mail.common.base;

/** An operation on one value. */
@FunctionalInterface
public interface Consumer<T> {
    void accept(T value);
}

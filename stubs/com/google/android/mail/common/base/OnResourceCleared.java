// Small stand-in for com.google.android.mail.common.base (Android mail common library), which no
// registry serves: only the members this project calls.
package com.google.android.mail.common.base;

/** Called when a resource held for an operation has been released. */
public interface OnResourceCleared {
    void onCleared();
}

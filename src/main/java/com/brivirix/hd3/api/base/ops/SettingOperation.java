package com.brivirix.hd3.api.base.ops;

import android.os.Bundle;

/** Reads or writes the account's settings on the server. */
public interface SettingOperation {
    enum Method {
        GET,
        SET
    }

    /** Sends (SET) or reads (GET) the device information; returns the protocol status. */
    int doDeviceInformation(Method method, boolean syncSms);

    /** Reads (GET) or writes (SET, from values) the user information. */
    Bundle doUserInformation(Method method, Bundle values);
}

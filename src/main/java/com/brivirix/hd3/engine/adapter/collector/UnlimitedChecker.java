/*
 * Implements LimitChecker by reporting that no maximum is ever reached.
 */
package com.brivirix.hd3.engine.adapter.collector;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;

public class UnlimitedChecker
        implements LimitChecker {

    @Override
    public boolean isMaximumReached(ApplicationDataElement applicationDataElement) {
        // The element is never read, so any argument, null included, gives false.
        return false;
    }
}

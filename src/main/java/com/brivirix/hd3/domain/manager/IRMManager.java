// Stand-in for the rights-management (IRM) template service: no templates can be fetched here.
package com.brivirix.hd3.domain.manager;

public class IRMManager {
    /** Status logged by the caller: the IRM service is not available. */
    private static final int STATUS_NOT_AVAILABLE = -1;

    public int refreshIRM(long accountId) {
        return STATUS_NOT_AVAILABLE;
    }
}

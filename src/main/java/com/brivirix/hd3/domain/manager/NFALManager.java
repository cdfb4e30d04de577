// Stand-in for the NFAL licence service: its server refuses activation and registration, so this install answers as unlicensed.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.NFALException;
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult;

public class NFALManager {

    public boolean isActive() {
        return LicenseManager.LicenseServer.grants("nfal");
    }

    /** The token the NFAL server issues for the account; null, as the server issues none to this install. */
    public NFALTokenResult registerNFALIfNeed(long accountId, String ewsUrl, HostAuthEntity hostAuth) throws NFALException {
        return null;
    }
}

// Stand-in for the EWS account-extra service: no EWS extras are kept for ActiveSync accounts here, so there is nothing to update.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.restriction.ICompliance;

public class EWSManager {

    public void updateAccountExtraIfNeed(AccountEntity account, Double protocolVersion, HostAuthEntity hostAuth,
                                         ICompliance compliance) {
    }
}

// Stand-in for the device-management compliance service: no policy is pushed to this install, so nothing is restricted or overridden.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;
import com.brivirix.nfm.NFMVeritas;

public class ComplianceManager {
    /** No policy lookback: negative keeps the account's own email lookback. */
    private static final int NO_LOOKBACK_OVERRIDE = -1;

    public AllowSyncOption getAllowSyncOption(AccountEntity account) {
        return new AllowSyncOption();
    }

    /** JSON array of folder names that a policy marks as favourites; empty without a policy. */
    public String getFavoriteFolders() {
        return "";
    }

    /** Enterprise Vault support is off without a policy: no flag bits. */
    public NFMVeritas getVeritas(AccountEntity account) {
        return new NFMVeritas(0);
    }

    public int getPolicyMaxEmailLookback() {
        return NO_LOOKBACK_OVERRIDE;
    }

    public void runLdapSearchContactServiceIfNeed(AccountEntity account) {
    }

    public void updateAccountFlags(AccountEntity account) {
    }
}

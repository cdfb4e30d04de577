package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.api.ews.ops.EWSSharedFolder;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

/** EWS settings of Exchange accounts: the EWS URL, shared folders and folder permissions. */
public class EWSRepository {
    private final DomainFactory mFactory;

    public EWSRepository(DomainFactory factory) {
        mFactory = factory;
    }

    /**
     * Makes sure the account has an EWS URL, deriving it from the server address when it has none.
     * Returns -1 when the account has a usable URL, 0 when none can be had.
     */
    public int validateEWSUrlIfNeed(AccountEntity account, CommandAlarm alarm) {
        if (!TextUtils.isEmpty(account.getEwsUrl())) {
            return -1;
        }
        HostAuthEntity hostAuth = mFactory.getHostAuthRepository().getHostAuthWithId(account.getHostAuthKeyRecv());
        if (hostAuth == null || TextUtils.isEmpty(hostAuth.getAddress())) {
            return 0;
        }
        String scheme = hostAuth.shouldUseSsl() ? "https://" : "http://";
        String port = hostAuth.getPort() > 0 ? ":" + hostAuth.getPort() : "";
        account.setEwsUrl(scheme + hostAuth.getAddress() + port + "/EWS/Exchange.asmx");
        return -1;
    }

    /** Syncs the folders other users share with the account, as on its first sync. */
    public void addSharedFolderWhenInitAccountSync(AccountEntity account, CommandAlarm alarm) {
        HostAuthEntity hostAuth = mFactory.getAccountRepository().getOrCreateHostAuthRecv(account);
        new EWSSharedFolder(mFactory.getContext(), account, alarm, mFactory)
                .syncFolderHierarchy(EWSClassType.ALL_SHARED_FOLDERS, null, account, hostAuth, null);
    }

    /** The owner of a (non-public) folder has every right on it; otherwise the permission read from the server. */
    public NxFolderPermission checkLimitedPermission(int mailboxKind, NxFolderPermission permission, boolean isPublicFolder) {
        if (permission != null && !isPublicFolder && permission.getFolderOwner()) {
            return new NxFolderPermission(2, 2, 2, true, true);
        }
        return permission;
    }
}

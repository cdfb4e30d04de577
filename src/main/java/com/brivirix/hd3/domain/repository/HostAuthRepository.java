package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;

import java.util.HashMap;
import java.util.Map;

/** Server settings and credentials, keyed by id. */
public class HostAuthRepository {
    private final Map<Long, HostAuthEntity> mHostAuths = new HashMap<>();
    private long mNextId = 1;

    /** Stores the host auth, giving it an id when it has none. */
    public synchronized long save(HostAuthEntity hostAuth) {
        if (hostAuth.getId() <= 0) {
            hostAuth.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, hostAuth.getId() + 1);
        }
        mHostAuths.put(hostAuth.getId(), hostAuth);
        return hostAuth.getId();
    }

    public synchronized HostAuthEntity getHostAuthWithId(long id) {
        return mHostAuths.get(id);
    }

    /** True when the account signs in with OAuth and holds no access token. */
    public boolean isEmptyOAuthInfo(AccountEntity account) {
        HostAuthEntity hostAuth = getHostAuthWithId(account.getHostAuthKeyRecv());
        return hostAuth != null && hostAuth.isOAuthType() && TextUtils.isEmpty(hostAuth.getExtra1());
    }
}

package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.model.AccountExtraInfo;
import com.brivirix.hd3.domain.model.FocusedServiceType;
import com.brivirix.hd3.domain.model.SendMailAs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Accounts keyed by id, with their extension values (key/value pairs per account). The entity handed out
 * is the stored one, so changes made to it by the engine (sync key, device id, ...) are kept.
 */
public class AccountRepository {
    public static final String EXT_SECURITY_KEY = "securityKey";
    public static final String EXT_HOST_AUTH_EXTRA3 = "hostAuthExtra3";
    public static final String EXT_FILE_AS_OPTION = "fileAsOption";
    public static final String EXT_SYNC_MARK = "syncMark";
    public static final String EXT_SETUP_DONE = "setupDone";

    /** Send-as identities and connected accounts of an account. */
    private static final class Aliases {
        final String primaryEmail;
        final List<SendMailAs.Internal> sendAs;
        final String[] connectedAccounts;

        Aliases(String primaryEmail, List<SendMailAs.Internal> sendAs, String[] connectedAccounts) {
            this.primaryEmail = primaryEmail;
            this.sendAs = sendAs;
            this.connectedAccounts = connectedAccounts;
        }
    }

    private final HostAuthRepository mHostAuthRepository;
    private final Map<Long, AccountEntity> mAccounts = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> mExt = new HashMap<>();
    private final Map<Long, AccountExtraInfo> mExtraInfo = new HashMap<>();
    private final Map<Long, Aliases> mAliases = new HashMap<>();
    private long mNextId = 1;

    public AccountRepository(HostAuthRepository hostAuthRepository) {
        mHostAuthRepository = hostAuthRepository;
    }

    /** Stores the account, giving it an id when it has none. */
    public synchronized long save(AccountEntity account) {
        if (account.getId() <= 0) {
            account.setId(mNextId++);
        } else {
            mNextId = Math.max(mNextId, account.getId() + 1);
        }
        mAccounts.put(account.getId(), account);
        return account.getId();
    }

    public synchronized AccountEntity getAccount(long accountId) {
        return mAccounts.get(accountId);
    }

    public synchronized AccountEntity getAccount(String emailAddress) {
        for (AccountEntity account : mAccounts.values()) {
            if (emailAddress != null && emailAddress.equalsIgnoreCase(account.getEmailAddress())) {
                return account;
            }
        }
        return null;
    }

    public AccountEntity refresh(AccountEntity account) {
        AccountEntity stored = getAccount(account.getId());
        return stored == null ? account : stored;
    }

    /** Accounts here own their folders themselves: the owner is the stored account. */
    public AccountEntity findOwnerAccount(AccountEntity account) {
        return refresh(account);
    }

    /** The device id already used by an account of this install, null when none has one. */
    public synchronized String getDefaultDeviceId() {
        for (AccountEntity account : mAccounts.values()) {
            if (!TextUtils.isEmpty(account.getDeviceId())) {
                return account.getDeviceId();
            }
        }
        return null;
    }

    public synchronized void insertOrUpdateExt(long accountId, String key, String value) {
        Map<String, String> ext = mExt.get(accountId);
        if (ext == null) {
            ext = new HashMap<>();
            mExt.put(accountId, ext);
        }
        ext.put(key, value);
    }

    private synchronized String getExt(long accountId, String key) {
        Map<String, String> ext = mExt.get(accountId);
        return ext == null ? null : ext.get(key);
    }

    public String getSecurityKey(long accountId) {
        return getExt(accountId, EXT_SECURITY_KEY);
    }

    public String getHostAuthExtra3(Long accountId) {
        return getExt(accountId, EXT_HOST_AUTH_EXTRA3);
    }

    public int getFileAsOption(AccountEntity account) {
        String value = getExt(account.getId(), EXT_FILE_AS_OPTION);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized HostAuthEntity getOrCreateHostAuthRecv(AccountEntity account) {
        HostAuthEntity hostAuth = mHostAuthRepository.getHostAuthWithId(account.getHostAuthKeyRecv());
        if (hostAuth == null) {
            hostAuth = new HostAuthEntity();
            mHostAuthRepository.save(hostAuth);
            account.setHostAuthKeyRecv(hostAuth.getId());
        }
        return hostAuth;
    }

    public void onAccountSetupDone(AccountEntity account) {
        insertOrUpdateExt(account.getId(), EXT_SETUP_DONE, "1");
    }

    /** True while the account's folder hierarchy is being synced. */
    public void updateSyncMark(AccountEntity account, boolean syncing) {
        insertOrUpdateExt(account.getId(), EXT_SYNC_MARK, syncing ? "1" : "0");
    }

    public void updateFlags(int flags, long accountId) {
        AccountEntity account = getAccount(accountId);
        if (account != null) {
            account.setFlags(flags);
        }
    }

    public void updateAccountExtraFlags(AccountEntity account, int extraFlags) {
        account.setExtraFlags(extraFlags);
        refresh(account).setExtraFlags(extraFlags);
    }

    public void updateFocusedInbox(long accountId, FocusedServiceType type) {
        AccountEntity account = getAccount(accountId);
        if (account != null) {
            account.setFocusedServiceType(type);
        }
    }

    public void updateUsePlainQuery(AccountEntity account, boolean usePlainQuery) {
        account.setUsePlainQuery(usePlainQuery);
        refresh(account).setUsePlainQuery(usePlainQuery);
    }

    public synchronized void updateAccountExtra(AccountEntity account, AccountExtraInfo extraInfo) {
        mExtraInfo.put(account.getId(), extraInfo);
        // the signature learnt becomes the account's own
        for (AccountEntity a : new AccountEntity[]{account, refresh(account)}) {
            if (extraInfo.getNewSignatureKey() > 0) {
                a.setNewSignatureKey(extraInfo.getNewSignatureKey());
            }
            if (extraInfo.getReplySignatureKey() > 0) {
                a.setReplySignatureKey(extraInfo.getReplySignatureKey());
            }
        }
    }

    public synchronized void updateAliasAndConnectedAccount(AccountEntity account, String primaryEmail,
                                                            List<SendMailAs.Internal> sendAs, String[] connectedAccounts) {
        mAliases.put(account.getId(), new Aliases(primaryEmail, new ArrayList<>(sendAs), connectedAccounts));
    }
}

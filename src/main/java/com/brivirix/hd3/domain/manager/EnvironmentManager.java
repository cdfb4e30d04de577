package com.brivirix.hd3.domain.manager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.brivirix.hd3.domain.DomainConstsKt;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.NoteEntity;
import com.brivirix.hd3.domain.entity.TaskEntity;
import com.brivirix.hd3.domain.restriction.AllowSyncOption;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The phone's account and sync settings (AccountManager, ContentResolver) and the folder-hierarchy broadcasts. */
public class EnvironmentManager {
    public static final String ACTION_HIERARCHY_START = "com.brivirix.hd3.action.FOLDER_HIERARCHY_START";
    public static final String ACTION_HIERARCHY_DONE = "com.brivirix.hd3.action.FOLDER_HIERARCHY_DONE";
    public static final String EXTRA_ACCOUNT = "account";

    private final Context mContext;
    private final ComplianceManager mComplianceManager = new ComplianceManager();

    public EnvironmentManager(Context context) {
        mContext = context;
    }

    public void broadcastHierarchyStart(Account account) {
        broadcast(ACTION_HIERARCHY_START, account);
    }

    public void broadcastHierarchyDone(Account account) {
        broadcast(ACTION_HIERARCHY_DONE, account);
    }

    /**
     * The content authorities that the user lets sync automatically for this account. Empty when the account
     * is no longer registered with the AccountManager.
     */
    public Set<String> getAuthsToSync(Account amAccount, AccountEntity account, AllowSyncOption allowSyncOption) {
        Set<String> auths = new HashSet<>();
        if (!Arrays.asList(AccountManager.get(mContext).getAccountsByType(amAccount.type)).contains(amAccount)) {
            return auths;
        }
        for (String authority : authorities()) {
            if (ContentResolver.getSyncAutomatically(amAccount, authority)) {
                auths.add(authority);
            }
        }
        return auths;
    }

    public Set<String> getAuthsToSyncWithCompliance(Account amAccount, AccountEntity account) {
        return getAuthsToSync(amAccount, account, mComplianceManager.getAllowSyncOption(account));
    }

    private static List<String> authorities() {
        return Arrays.asList(DomainConstsKt.getDefaultProvider(), ContactsContract.AUTHORITY,
                CalendarContract.AUTHORITY, NoteEntity.getAuthority(), TaskEntity.getAuthority());
    }

    private void broadcast(String action, Account account) {
        mContext.sendBroadcast(new Intent(action)
                .setPackage(mContext.getPackageName())
                .putExtra(EXTRA_ACCOUNT, account));
    }
}

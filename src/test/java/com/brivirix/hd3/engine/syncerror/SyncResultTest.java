package com.brivirix.hd3.engine.syncerror;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.manager.AppNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncResultTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records, in order, which notification each raised error asks for. */
    private static class Recorder extends AppNotificationManager {
        final List<String> calls = new ArrayList<>();

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void notifySyncErrorAuthentication(String tag, long accountId, String name, boolean expired, int code) {
            calls.add(tag + (expired ? " expired" : ""));
        }

        @Override
        public void notifySyncErrorKeyStore(String tag, long accountId, String name) {
            calls.add(tag);
        }

        @Override
        public void notificationServerMigration(AccountEntity account) {
            calls.add("MigrationError_" + account.getId());
        }
    }

    private static AccountEntity account(long id) {
        AccountEntity account = new AccountEntity();
        account.setId(id);
        account.setEmailAddress("user" + id + "@example.com");
        return account;
    }

    @Test
    public void registerKeepsErrorsAsTheirEqualsRulesSay() {
        Recorder rec = new Recorder(context);
        SyncResult result = new SyncResult();
        result.register(new SyncErrorAuthentication(rec, 1, "a", false));
        result.register(new SyncErrorAuthentication(rec, 1, "a", true)); // same account: later one wins
        result.register(new SyncErrorAuthentication(rec, 2, "b"));
        result.register(new SyncErrorKeyStore(rec, 1, "a"));
        result.register(new SyncErrorKeyStore(rec, 1, "a"));             // same account: kept once
        result.register(new SyncErrorServerMigration(rec, account(3)));
        result.register(new SyncErrorAuthentication(rec, 3, "c"));       // replaces the migration error
        result.register(new SyncErrorAuthentication(rec, 4, "d"));
        result.register(new SyncErrorServerMigration(rec, account(4)));  // does not replace the auth error

        result.raiseNotifications();
        assertEquals(Arrays.asList("AuthError_1 expired", "AuthError_2", "KeyStoreError_1",
                "AuthError_3", "AuthError_4", "MigrationError_4"), rec.calls);

        rec.calls.clear();
        result.raiseNotifications(); // the list was cleared
        assertTrue(rec.calls.isEmpty());
    }

    @Test
    public void hasAuthErrorCountsOnlyAuthenticationErrors() {
        AppNotificationManager manager = new DomainFactory(context).getNotificationManager();
        SyncResult result = new SyncResult();
        assertFalse(result.hasAuthError());
        result.register(new SyncErrorServerMigration(manager, account(1)));
        result.register(new SyncErrorKeyStore(manager, 1, "a"));
        result.register(new SyncErrorAccessDenied(manager, 1, "a"));
        assertFalse(result.hasAuthError());
        result.register(new SyncErrorAuthentication(manager, 2, "b"));
        assertTrue(result.hasAuthError());
        result.raiseNotifications();
        assertFalse(result.hasAuthError());
    }
}

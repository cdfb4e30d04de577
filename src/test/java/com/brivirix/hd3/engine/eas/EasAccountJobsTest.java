package com.brivirix.hd3.engine.eas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.api.activesync.ops.EasPing;
import com.brivirix.hd3.api.activesync.ops.EasSettings;
import com.brivirix.hd3.api.base.ops.SettingOperation;
import com.brivirix.hd3.domain.DomainConstsKt;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.SecretString;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.model.ValidateResult;
import com.brivirix.hd3.engine.eas.handler.EasValidateHandler;
import com.brivirix.hd3.engine.eas.handler.EasVerifyAccountHandler;
import com.brivirix.hd3.engine.eas.schedule.PingTask;
import com.brivirix.hd3.engine.service.EngineJobWorkerManager;
import com.brivirix.hd3.engine.service.RequestCommandHandler;
import com.brivirix.hd3.stub.eas.EasServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The EAS account jobs the mail app calls against the EAS server stand-in: validation
 * (EasValidateHandler), verification (EasVerifyAccountHandler) and push (PingTask).
 */
@RunWith(RobolectricTestRunner.class)
public class EasAccountJobsTest {
    private static final String EMAIL = "me@example.com";
    private static final String INBOX = "2";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EasServerStub stub = new EasServerStub(EMAIL, "secret");
    private final CountDownLatch pingSent = new CountDownLatch(1);
    /** A permit when a ping task ended; with holdStop, PingTask.stop returns only then. */
    private final Semaphore pingEnded = new Semaphore(0);
    private boolean holdStop;
    private final CommandAlarm alarm = new CommandAlarm() {
        @Override
        public void setAlarm(long id, NxCommonRequest request, long alarmTimeMs) {
            pingSent.countDown();
        }

        @Override
        public void clearAlarm(NxCommonRequest request) {
        }

        @Override
        public boolean isUrgencyStop() {
            return false;
        }

        @Override
        public void acquirePushWakeLock(long accountId) {
        }

        @Override
        public void releasePushWakeLock(long accountId) {
            pingEnded.release();
        }
    };
    private AccountEntity account;

    @Before
    public void setUp() throws Exception {
        stub.start();
        stub.addFolder(INBOX, null, "Inbox", 2);
        stub.addFolder("9", null, "Contacts", 9);
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    private HostAuthEntity hostAuth(String password) {
        HostAuthEntity auth = new HostAuthEntity();
        auth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        auth.setPort(stub.getPort());
        auth.setLoginId(EMAIL);
        auth.setPassword(new SecretString(password));
        factory.getHostAuthRepository().save(auth);
        return auth;
    }

    /** A new EAS account (no protocol version yet) pointing at the stand-in. */
    private void createAccount() {
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setDeviceId("device1");
        account.setHostAuthKeyRecv(hostAuth("secret").getId());
        factory.getAccountRepository().save(account);
    }

    private MailboxEntity mailbox(String serverId) {
        return factory.getMailboxRepository().getMailbox(
                factory.getMailboxRepository().findMailBoxKey(account.getId(), serverId));
    }

    private void folderSync() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("extra_folder_sync", true);
        new RequestCommandHandler(new Account(EMAIL, account.getAccountManagerType()), 0, 0, factory)
                .beginProcessing(extras, MailboxEntity.KIND_EMAIL);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    @Test
    public void validateAcceptsTheCredentialsAndGivesTheAuthErrorForAWrongPassword() {
        ValidateResult ok = new EasValidateHandler(context, hostAuth("secret"), alarm, factory).validate(EMAIL, -1);
        assertEquals(-1, (int) ok.getResultCode());
        assertEquals("16.1", ok.getProtocolVersion());

        ValidateResult wrong = new EasValidateHandler(context, hostAuth("wrong"), alarm, factory).validate(EMAIL, -1);
        assertEquals(5, (int) wrong.getResultCode());
        assertEquals(401, (int) wrong.getErrorCode());
    }

    @Test
    public void validateAgainstAServerWithAPolicySaysThatSecurityPoliciesAreRequired() {
        stub.settings().setPolicy(Map.of("AttachmentsEnabled", "0"));
        ValidateResult result = new EasValidateHandler(context, hostAuth("secret"), alarm, factory).validate(EMAIL, -1);
        assertEquals(7, (int) result.getResultCode());
    }

    @Test
    public void verifyProvisionsTheAccountStoresItsPolicyKeyAndReadsTheUserAddresses() throws Exception {
        stub.settings().setPolicy(Map.of("AllowHTMLEmail", "0", "MaxEmailAgeFilter", "3"));
        stub.settings().setUser(EMAIL, "alias@example.com");
        createAccount();

        assertEquals(0, new EasVerifyAccountHandler(context, account, alarm, factory).perform());
        assertEquals("16.1", account.getProtocolVersion());
        assertNotNull(factory.getAccountRepository().getSecurityKey(account.getId()));
        assertTrue(factory.getPolicyRepository().restorePolicyWithIdProxy(account.getPolicyKey()).getDontAllowHtml());
        assertEquals(3, factory.getPolicyRepository().restorePolicyWithIdProxy(account.getPolicyKey()).getMaxEmailLookback());
        // the stand-in takes the stored policy key: the folder sync passes
        folderSync();
        assertNotNull(mailbox(INBOX));

        Bundle user = new EasSettings(context, account, factory.getHostAuthRepository().getHostAuthWithId(
                account.getHostAuthKeyRecv()), alarm, factory).doUserInformation(SettingOperation.Method.GET, null);
        assertEquals(1, user.getInt("STATUS_CODE"));
        assertEquals(EMAIL, user.getString("account_primary_email_address"));
        assertArrayEquals(new String[]{"alias@example.com"}, user.getStringArray("account_additional_email_address"));
    }

    /** Starts push for the account's mail folders; the returned array gets the ping status at its end. */
    private PingTask startPing(int[] status, CountDownLatch done) {
        Account amAccount = new Account(EMAIL, account.getAccountManagerType());
        Shadows.shadowOf(AccountManager.get(context)).addAccount(amAccount);
        ContentResolver.setSyncAutomatically(amAccount, DomainConstsKt.getDefaultProvider(), true);
        PingTask task = new PingTask(context, account, amAccount, new PingTask.PingCallback() {
            @Override
            public void pingSuccess(long accountId) {
            }

            @Override
            public void pingComplete(EasPing instance, int pingStatus) {
                status[0] = pingStatus;
                done.countDown();
            }
        }, alarm, factory) {
            @Override
            public void stop() {
                super.stop();
                if (holdStop) { // as if the caller's thread were held here: the ping thread ends first
                    pingEnded.acquireUninterruptibly();
                }
            }
        };
        task.start();
        return task;
    }

    @Test
    public void aServerChangeDuringAPingGetsTheChangedFolderSyncedAndAGoneFolderAFolderSync() throws Exception {
        createAccount();
        account.setProtocolVersion("14.1");
        folderSync();
        int[] status = new int[1];
        CountDownLatch done = new CountDownLatch(1);
        startPing(status, done);
        assertTrue(pingSent.await(10, TimeUnit.SECONDS));

        stub.addItem(INBOX, EasServerStub.content().put("Email:Subject", "Pushed").put("Email:From", "ann@example.com")
                .put("Email:DateReceived", "2024-05-01T10:00:00.000Z").body("text"));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(EasPing.STATUS_CHANGES_FOUND, status[0]);
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
        List<String> subjects = factory.getMessageRepository().getMessages(mailbox(INBOX).getId()).stream()
                .map(MessageEntity::getSubject).collect(Collectors.toList());
        assertEquals(List.of("Pushed"), subjects);

        // a watched folder gone from the server ends the next ping with 7, and the folder sync removes it
        stub.deleteFolder(INBOX);
        CountDownLatch again = new CountDownLatch(1);
        startPing(status, again);
        assertTrue(again.await(10, TimeUnit.SECONDS));
        assertEquals(EasPing.STATUS_FOLDER_SYNC_NEEDED, status[0]);
        assertEquals(-1L, factory.getMailboxRepository().findMailBoxKey(account.getId(), INBOX));
    }

    @Test
    public void stopEndsTheHeldPing() throws Exception {
        createAccount();
        account.setProtocolVersion("14.1");
        folderSync();
        int[] status = new int[1];
        CountDownLatch done = new CountDownLatch(1);
        PingTask task = startPing(status, done);
        assertTrue(pingSent.await(10, TimeUnit.SECONDS));
        folderSync(); // served while the ping is held

        task.stop();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(EasPing.STATUS_STOPPED, status[0]);
    }

    @Test
    public void forceEndEndsTheHeldPingWithoutReportingItsEnd() throws Exception {
        createAccount();
        account.setProtocolVersion("14.1");
        folderSync();
        CountDownLatch done = new CountDownLatch(1);
        holdStop = true;
        PingTask task = startPing(new int[1], done);
        assertTrue(pingSent.await(10, TimeUnit.SECONDS));
        task.forceEnd(context);
        assertEquals(1, done.getCount()); // pingComplete was not called
    }
}

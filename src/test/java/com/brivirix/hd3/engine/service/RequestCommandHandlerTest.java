package com.brivirix.hd3.engine.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.EasCommandRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * RequestCommandHandler queues the requested mailboxes and the service's sync job takes them to the
 * EAS mailbox sync handler; here the account's server is an unused loopback port, so that sync fails to connect.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCommandHandlerTest {
    private static final String EMAIL = "user@example.com";

    private final Context context = RuntimeEnvironment.getApplication();
    private final DomainFactory factory = new DomainFactory(context);
    private final EasCommandRepository commands = factory.getEasCommandRepository();
    private AccountEntity account;
    private MailboxEntity mailbox;
    private RequestCommandHandler handler;

    @Before
    public void setUp() throws IOException {
        HostAuthEntity hostAuth = new HostAuthEntity();
        hostAuth.setAddress(InetAddress.getLoopbackAddress().getHostAddress());
        try (ServerSocket unused = new ServerSocket(0)) {
            hostAuth.setPort(unused.getLocalPort());
        }
        hostAuth.setLoginId(EMAIL);
        factory.getHostAuthRepository().save(hostAuth);
        account = new AccountEntity();
        account.setEmailAddress(EMAIL);
        account.setProtocolType(AccountEntity.PROTOCOL_EAS);
        account.setProtocolVersion("14.1");
        account.setSyncKey("1");
        account.setHostAuthKeyRecv(hostAuth.getId());
        factory.getAccountRepository().save(account);
        mailbox = new MailboxEntity();
        mailbox.setAccountKey(account.getId());
        mailbox.setType(MailboxEntity.TYPE_MAIL);
        mailbox.setServerId("5");
        factory.getMailboxRepository().save(mailbox);
        handler = new RequestCommandHandler(new Account(EMAIL, "com.brivirix.hd3"), 0, 0, factory);
    }

    private void awaitSyncJob() throws Exception {
        ((EngineJobWorkerManager) factory.getJobWorkerManager()).awaitIdle();
    }

    @Test
    public void implicitRequestIsIgnoredOnceTheAccountHasSynced() throws Exception {
        handler.enqueueSyncItems(new long[]{mailbox.getId()}, EasCommandRepository.SYNC_FROM_USER, false, 0);

        assertFalse(handler.beginProcessing(new Bundle(), MailboxEntity.KIND_EMAIL));
        awaitSyncJob();
        assertEquals(1, commands.takePending(account.getId()).size()); // no sync job ran

        // before the account's first folder sync the same request starts the job: folder sync, then the queue
        handler.enqueueSyncItems(new long[]{mailbox.getId()}, EasCommandRepository.SYNC_FROM_USER, false, 0);
        account.setSyncKey(null);
        assertTrue(handler.beginProcessing(new Bundle(), MailboxEntity.KIND_EMAIL));
        awaitSyncJob();
        assertEquals("0", account.getSyncKey());
        assertTrue(commands.takePending(account.getId()).isEmpty());
    }
}

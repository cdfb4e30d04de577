package com.brivirix.hd3.domain.repository;

import static org.junit.Assert.assertEquals;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MailboxRepositoryTest {
    /** AbstractSyncHandler.sendMessage and FolderInitHandler create the outbox when this finds none. */
    @Test
    public void findMailboxOfTypeIsMinusOneUntilTheSystemMailboxIsSaved() {
        MailboxRepository repo = new DomainFactory(RuntimeEnvironment.getApplication()).getMailboxRepository();
        assertEquals(-1L, repo.findMailboxOfType(1, MailboxEntity.TYPE_OUTBOX));

        MailboxEntity outbox = repo.newSystemMailbox(1, MailboxEntity.TYPE_OUTBOX);
        assertEquals(-1L, repo.findMailboxOfType(1, MailboxEntity.TYPE_OUTBOX)); // not stored until saved
        long id = repo.save(outbox);
        assertEquals(id, outbox.getId());
        assertEquals(id, repo.findMailboxOfType(1, MailboxEntity.TYPE_OUTBOX));
        assertEquals(-1L, repo.findMailboxOfType(2, MailboxEntity.TYPE_OUTBOX)); // another account
        assertEquals(-1L, repo.findMailboxOfType(1, MailboxEntity.TYPE_INBOX)); // another type

        long other = repo.save(repo.newSystemMailbox(2, MailboxEntity.TYPE_OUTBOX));
        assertEquals(other, repo.findMailboxOfType(2, MailboxEntity.TYPE_OUTBOX));
        assertEquals(id, repo.findMailboxOfType(1, MailboxEntity.TYPE_OUTBOX));
    }
}

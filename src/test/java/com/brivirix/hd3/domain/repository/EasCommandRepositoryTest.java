package com.brivirix.hd3.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.domain.DomainFactory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EasCommandRepositoryTest {
    @Test
    public void enqueueReplacesSameMailboxAndTakePendingTakesOneAccount() {
        EasCommandRepository repo = new DomainFactory(RuntimeEnvironment.getApplication()).getEasCommandRepository();
        repo.enqueue(10, 1, 0, null, 0, "false");
        repo.enqueue(20, 2, 0, null, 0, "false");
        repo.enqueue(11, 1, 0, null, 0, "false");
        repo.enqueue(10, 1, 0, null, 0, "true"); // replaces the queued sync of mailbox 10
        assertFalse(repo.isUrgencyStop());

        List<EasCommandRepository.Command> taken = repo.takePending(1);
        assertEquals(2, taken.size());
        assertEquals(11, taken.get(0).mailboxId);
        assertEquals(10, taken.get(1).mailboxId);
        assertTrue(taken.get(1).loadMore);
        assertTrue(repo.takePending(1).isEmpty());

        repo.enqueue(30, 3, 0, EasCommandRepository.SYNC_FROM_USER, 0, null);
        assertTrue(repo.isUrgencyStop()); // a user request waits
        assertEquals(1, repo.takePending(3).size());
        assertFalse(repo.isUrgencyStop());

        taken = repo.takePending(2);
        assertEquals(1, taken.size());
        assertEquals(20, taken.get(0).mailboxId);
    }
}

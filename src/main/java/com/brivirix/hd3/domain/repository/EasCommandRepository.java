package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The queue of sync commands. RequestCommandHandler and the calendar adapters add commands; the sync
 * service takes an account's pending commands with {@link #takePending(long)}. A user-requested sync or
 * a meeting response that waits in the queue asks the running sync to stop ({@link #isUrgencyStop()}).
 */
public class EasCommandRepository {
    public static final int TYPE_SYNC_ITEMS = 1;
    public static final int TYPE_MEETING_RESPONSE = 2;
    public static final String SYNC_FROM_USER = "SYNC_FROM_USER";

    public static final class Command {
        public final int type;
        public final long accountId;
        public final long mailboxId;
        public final int mailboxType;
        public final String syncFrom;
        public final int extraType;
        public final boolean loadMore;
        public final String serverId;
        public final Long eventId;
        public final int response;

        Command(int type, long accountId, long mailboxId, int mailboxType, String syncFrom, int extraType,
                boolean loadMore, String serverId, Long eventId, int response) {
            this.type = type;
            this.accountId = accountId;
            this.mailboxId = mailboxId;
            this.mailboxType = mailboxType;
            this.syncFrom = syncFrom;
            this.extraType = extraType;
            this.loadMore = loadMore;
            this.serverId = serverId;
            this.eventId = eventId;
            this.response = response;
        }

        boolean isUrgent() {
            return type == TYPE_MEETING_RESPONSE || SYNC_FROM_USER.equals(syncFrom);
        }
    }

    private final List<Command> mPending = new ArrayList<>();

    public synchronized void enqueue(long mailboxId, long accountKey, int mailboxType, String syncFrom, int extraType, String loadMore) {
        for (Iterator<Command> it = mPending.iterator(); it.hasNext(); ) {
            Command c = it.next();
            if (c.type == TYPE_SYNC_ITEMS && c.mailboxId == mailboxId) {
                it.remove();
            }
        }
        mPending.add(new Command(TYPE_SYNC_ITEMS, accountKey, mailboxId, mailboxType, syncFrom, extraType,
                Boolean.parseBoolean(loadMore), null, null, 0));
    }

    public synchronized void enqueueToMeetingResponse(MailboxEntity mailbox, String serverId, Long eventId, int response) {
        mPending.add(new Command(TYPE_MEETING_RESPONSE, mailbox.getAccountKey(), mailbox.getId(), mailbox.getType(),
                null, 0, false, serverId, eventId, response));
    }

    public synchronized boolean isUrgencyStop() {
        for (Command c : mPending) {
            if (c.isUrgent()) {
                return true;
            }
        }
        return false;
    }

    /** Removes and returns the account's pending commands, oldest first. */
    public synchronized List<Command> takePending(long accountId) {
        List<Command> taken = new ArrayList<>();
        for (Iterator<Command> it = mPending.iterator(); it.hasNext(); ) {
            Command c = it.next();
            if (c.accountId == accountId) {
                taken.add(c);
                it.remove();
            }
        }
        return taken;
    }
}

package com.brivirix.hd3.domain.model;

/**
 * Gmail keeps each message once, in "All Mail"; its messages are stored under a pseudo-mailbox whose
 * id is derived from the account id, below the ids the repositories give (which are positive).
 */
public final class GmailAllMailId {
    private static final long BASE = -1_000_000L;

    private GmailAllMailId() {
    }

    public static long createMailboxId(long accountId) {
        return BASE - accountId;
    }
}

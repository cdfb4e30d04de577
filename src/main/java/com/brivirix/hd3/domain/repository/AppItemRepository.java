package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The apps (mailbox kinds) that each account shows, in order. */
public class AppItemRepository {
    private static final List<Integer> DEFAULT_ITEMS = Arrays.asList(MailboxEntity.KIND_EMAIL, MailboxEntity.KIND_CALENDAR,
            MailboxEntity.KIND_CONTACTS, MailboxEntity.KIND_TASKS, MailboxEntity.KIND_NOTES);

    private final Map<Long, List<Integer>> mItems = new HashMap<>();

    public synchronized void initializeAppItems(AccountEntity account) {
        if (!mItems.containsKey(account.getId())) {
            mItems.put(account.getId(), DEFAULT_ITEMS);
        }
    }
}

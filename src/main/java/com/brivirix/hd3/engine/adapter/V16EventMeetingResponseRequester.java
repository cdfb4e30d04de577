/*
 * Batches meeting responses for one account and mailbox and sends them together. Callers queue
 * responses with add(), then call execute(), which turns each queued response into a
 * meeting-response command in the command repository and then asks the sync handler to send them
 * for the account. The list is emptied after each execute(), so a later call only handles entries
 * added since.
 */
package com.brivirix.hd3.engine.adapter;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.engine.SyncHandler;

import java.util.List;

public class V16EventMeetingResponseRequester {
    static final String TAG = V16EventMeetingResponseRequester.class.getSimpleName();

    private final DomainFactory domainFactory;
    private final EasCommandRepository easCommandRepo;
    final SyncHandler syncHandler;
    final AccountEntity account;
    final MailboxEntity mailbox;
    final List<MeetingResponseInfo> todoList = Lists.newArrayList();

    public V16EventMeetingResponseRequester(DomainFactory domainFactory, SyncHandler syncHandler, AccountEntity account, MailboxEntity mailbox) {
        this.domainFactory = domainFactory;
        this.easCommandRepo = domainFactory.getEasCommandRepository();
        this.syncHandler = syncHandler;
        this.account = account;
        this.mailbox = mailbox;
    }

    /**
     * Null entries are dropped, so execute() never reads fields of a null.
     */
    public void add(MeetingResponseInfo entity) {
        if (entity != null) {
            todoList.add(entity);
        }
    }

    public void execute() {
        for (MeetingResponseInfo entity : todoList) {
            LogTimber.tag(TAG).v("prepare a response of event. %s", entity.toString());
            easCommandRepo.enqueueToMeetingResponse(mailbox, entity.serverId, entity.eventId, entity.response);
        }

        // The send runs once per batch and is skipped when nothing was queued.
        if (!todoList.isEmpty()) {
            syncHandler.sendV16CalendarMeetingResponse(account);
        }
        // If enqueueing or sending throws, this line is not reached and the entries stay queued.
        todoList.clear();
    }
}

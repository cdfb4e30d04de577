package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;

import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.collector.IPostProcess;
import com.brivirix.hd3.domain.repository.MessageRepository;

public class PostProcessUpdateDraft implements IPostProcess {
    final String category;
    final String serverId;
    private final MessageRepository messageRepo;
    private long messageId;

    public PostProcessUpdateDraft(MessageRepository messageRepo, String category, String serverId) {
        this.category = category;
        this.serverId = serverId;
        this.messageRepo = messageRepo;
    }

    @Override
    public boolean process(Context context, MailboxEntity mailbox) {

        messageId = messageRepo.getMessageIdByServerId(mailbox, serverId);
        if (messageId == -1) {
            return false;
        }

        return messageRepo.updateDraftCategory(messageId, category);
    }

    @Override
    public long getId() {
        return messageId;
    }

    @Override
    public int getCommand() {
        return 0;
    }
}

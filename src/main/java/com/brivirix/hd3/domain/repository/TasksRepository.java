package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.TaskEntity;

public class TasksRepository extends SyncRelatedRepository {
    public TasksRepository(SyncStateRepository syncStateRepository, MailboxRepository mailboxRepository) {
        super(syncStateRepository, mailboxRepository, TaskEntity.getAuthority());
    }

    public TaskEntity createEmptyTask() {
        return new TaskEntity();
    }
}

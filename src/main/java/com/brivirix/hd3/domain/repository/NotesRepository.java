package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.NoteEntity;

public class NotesRepository extends SyncRelatedRepository {
    public NotesRepository(SyncStateRepository syncStateRepository, MailboxRepository mailboxRepository) {
        super(syncStateRepository, mailboxRepository, NoteEntity.getAuthority());
    }

    public NoteEntity createEmptyNote() {
        return new NoteEntity();
    }
}

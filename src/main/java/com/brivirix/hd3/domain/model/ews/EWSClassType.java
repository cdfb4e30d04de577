package com.brivirix.hd3.domain.model.ews;

import com.brivirix.hd3.domain.entity.MailboxEntity;

/** EWS folder classes by mailbox kind, and all shared folders at once. */
public enum EWSClassType {
    MAIL,
    CALENDAR,
    CONTACTS,
    TASKS,
    NOTES,
    ALL_SHARED_FOLDERS;

    /** The class of a mailbox kind (MailboxEntity.getKindMailbox: 1 mail .. 5 notes), or null. */
    public static EWSClassType ofMailboxKind(int mailboxKind) {
        switch (mailboxKind) {
            case MailboxEntity.KIND_EMAIL:
                return MAIL;
            case MailboxEntity.KIND_CALENDAR:
                return CALENDAR;
            case MailboxEntity.KIND_CONTACTS:
                return CONTACTS;
            case MailboxEntity.KIND_TASKS:
                return TASKS;
            case MailboxEntity.KIND_NOTES:
                return NOTES;
            default:
                return null;
        }
    }
}

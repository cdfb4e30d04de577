package com.brivirix.hd3.domain.model.ews;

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
            case 1:
                return MAIL;
            case 2:
                return CALENDAR;
            case 3:
                return CONTACTS;
            case 4:
                return TASKS;
            case 5:
                return NOTES;
            default:
                return null;
        }
    }
}

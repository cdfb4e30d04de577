package com.brivirix.hd3.domain.model.ews;

/** EWS folder classes by mailbox kind, and all shared folders at once. */
public enum EWSClassType {
    MAIL("IPF.Note"),
    CALENDAR("IPF.Appointment"),
    CONTACTS("IPF.Contact"),
    TASKS("IPF.Task"),
    NOTES("IPF.StickyNote"),
    ALL_SHARED_FOLDERS(null);

    private final String mFolderClass;

    EWSClassType(String folderClass) {
        mFolderClass = folderClass;
    }

    /** The EWS FolderClass; null for ALL_SHARED_FOLDERS. */
    public String getFolderClass() {
        return mFolderClass;
    }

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

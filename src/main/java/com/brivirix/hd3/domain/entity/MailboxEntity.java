package com.brivirix.hd3.domain.entity;

import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;

/**
 * A folder of an account (mail folder, calendar, contacts, tasks or notes).
 */
public class MailboxEntity implements Cloneable {
    // Mailbox types (the engine compares these numbers literally).
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_PARENT = 2;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;
    public static final int TYPE_NOT_EMAIL = 64;
    public static final int TYPE_CALENDAR = 65;
    public static final int TYPE_CONTACTS = 66;
    public static final int TYPE_TASKS = 67;
    public static final int TYPE_NOTES = 72;

    // Folder kinds, as returned by getKindMailbox.
    public static final int KIND_UNKNOWN = 0;
    public static final int KIND_EMAIL = 1;
    public static final int KIND_CALENDAR = 2;
    public static final int KIND_CONTACTS = 3;
    public static final int KIND_TASKS = 4;
    public static final int KIND_NOTES = 5;

    // Bits of flags.
    /** A server-side drafts folder (or a mail folder below it) whose drafts are synced. */
    public static final int FLAG_REMOTE_DRAFTS = 0x80;
    /** The outbox exists on the server (EAS SMS sync). */
    public static final int FLAG_REMOTE_OUTBOX = 0x100;
    /** A Gmail label folder (messages live in the account's All Mail pseudo-mailbox). */
    public static final int FLAG_GMAIL = 0x200;
    /** A CalDAV/CardDAV folder. */
    public static final int FLAG_WEBDAV = 0x400;
    /** A folder that holds LDAP directory contacts. */
    public static final int FLAG_LDAP = 0x800;

    // Bits of shareFlags (0 = not shared).
    /** The owner's trash folder seen through a shared (delegate) mailbox. */
    public static final int SHARE_FLAG_OWNER_TRASH = 0x4;

    // Sync request extras (android.content.ContentResolver.requestSync bundle).
    public static final String SYNC_EXTRA_ACCOUNT_ONLY = "__account_only__";
    public static final String SYNC_EXTRA_PUSH_ONLY = "__push_only__";
    public static final String SYNC_EXTRA_MAILBOX_COUNT = "__mailboxCount__";
    public static final String SYNC_EXTRA_MAILBOX_ID = "__mailboxId__";

    private long mId = -1;
    private long mAccountKey;
    private String mServerId;
    private String mDisplayName;
    private int mType;
    private int mFlags;
    private int mShareFlags;
    private String mSyncKey;
    private int mSyncLookback;
    private int mSyncInterval;
    private long mSyncTime;
    private String mSyncResult;
    private EWSMailboxInfo mEwsInfo;
    private NxFolderPermission mPermission;

    public MailboxEntity() {
    }

    /**
     * Folder kind of a mailbox type: 1 email, 2 calendar, 3 contacts, 4 tasks, 5 notes, 0 none.
     */
    public static int getKindMailbox(int type) {
        switch (type) {
            case TYPE_CALENDAR:
                return KIND_CALENDAR;
            case TYPE_CONTACTS:
                return KIND_CONTACTS;
            case TYPE_TASKS:
                return KIND_TASKS;
            case TYPE_NOTES:
                return KIND_NOTES;
            default:
                return (type >= 0 && type < TYPE_NOT_EMAIL) ? KIND_EMAIL : KIND_UNKNOWN;
        }
    }

    /**
     * EAS collection class of a mailbox type ("Email", "Calendar", ...), null when it has none.
     */
    public static String getFolderClass(int type) {
        switch (getKindMailbox(type)) {
            case KIND_EMAIL:
                return "Email";
            case KIND_CALENDAR:
                return "Calendar";
            case KIND_CONTACTS:
                return "Contacts";
            case KIND_TASKS:
                return "Tasks";
            case KIND_NOTES:
                return "Notes";
            default:
                return null;
        }
    }

    public static boolean isAccountOnlyExtras(Bundle bundle) {
        return bundle.getBoolean(SYNC_EXTRA_ACCOUNT_ONLY, false);
    }

    public static boolean isPushOnlyExtras(Bundle bundle) {
        return bundle.getBoolean(SYNC_EXTRA_PUSH_ONLY, false);
    }

    /**
     * Mailbox ids of a sync request: {@link #SYNC_EXTRA_MAILBOX_COUNT} ids stored under
     * {@link #SYNC_EXTRA_MAILBOX_ID} + index; null when the request names none.
     */
    public static long[] getMailboxIdsFromBundle(Bundle bundle) {
        final int count = bundle.getInt(SYNC_EXTRA_MAILBOX_COUNT, 0);
        if (count <= 0) {
            return null;
        }
        final long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = bundle.getLong(SYNC_EXTRA_MAILBOX_ID + i, 0);
        }
        return ids;
    }

    public boolean isRemoteDrafts() {
        return (mFlags & FLAG_REMOTE_DRAFTS) != 0;
    }

    public boolean isRootRemoteDrafts() {
        return mType == TYPE_DRAFTS && isRemoteDrafts();
    }

    public boolean isRemoteOutbox() {
        return mType == TYPE_OUTBOX && (mFlags & FLAG_REMOTE_OUTBOX) != 0;
    }

    public boolean isGmailFolder() {
        return (mFlags & FLAG_GMAIL) != 0;
    }

    public boolean isWebDavFolder() {
        return (mFlags & FLAG_WEBDAV) != 0;
    }

    /** Calendar synced the Exchange way (EAS/EWS), not through CalDAV or Google. */
    public boolean isExchangeMethodCalendarSync() {
        return !isWebDavFolder() && !isGmailFolder();
    }

    public boolean isEWSSharedFolder() {
        return mShareFlags != 0;
    }

    public boolean hasOwnerSharedTrashFlag() {
        return (mShareFlags & SHARE_FLAG_OWNER_TRASH) != 0;
    }

    /**
     * Whether the folder exists only on the device for an account of the given protocol type
     * (no server id, a search folder, or an outbox the server doesn't hold).
     */
    public boolean isLocalFolder(int protocolType) {
        if (TextUtils.isEmpty(mServerId) || mType == TYPE_SEARCH) {
            return true;
        }
        return mType == TYPE_OUTBOX && !(protocolType == AccountEntity.PROTOCOL_EAS && isRemoteOutbox());
    }

    public boolean isLocalCalendarFolder() {
        return mType == TYPE_CALENDAR && TextUtils.isEmpty(mServerId);
    }

    public boolean isLocalContactFolder() {
        return mType == TYPE_CONTACTS && TextUtils.isEmpty(mServerId);
    }

    public boolean isLocalLDAPContactsFolder() {
        return mType == TYPE_CONTACTS && (mFlags & FLAG_LDAP) != 0;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAccountKey() {
        return mAccountKey;
    }

    public void setAccountKey(long accountKey) {
        mAccountKey = accountKey;
    }

    public String getServerId() {
        return mServerId;
    }

    public void setServerId(String serverId) {
        mServerId = serverId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getShareFlags() {
        return mShareFlags;
    }

    public void setShareFlags(int shareFlags) {
        mShareFlags = shareFlags;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public void setSyncKey(String syncKey) {
        mSyncKey = syncKey;
    }

    public int getSyncLookback() {
        return mSyncLookback;
    }

    public void setSyncLookback(int syncLookback) {
        mSyncLookback = syncLookback;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    public void setSyncInterval(int syncInterval) {
        mSyncInterval = syncInterval;
    }

    public long getSyncTime() {
        return mSyncTime;
    }

    public void setSyncTime(long syncTime) {
        mSyncTime = syncTime;
    }

    public String getSyncResult() {
        return mSyncResult;
    }

    public void setSyncResult(String syncResult) {
        mSyncResult = syncResult;
    }

    public EWSMailboxInfo getEwsInfo() {
        return mEwsInfo;
    }

    public void setEwsInfo(EWSMailboxInfo ewsInfo) {
        mEwsInfo = ewsInfo;
    }

    public NxFolderPermission getPermission() {
        return mPermission;
    }

    public void setPermission(NxFolderPermission permission) {
        mPermission = permission;
    }

    @Override
    public MailboxEntity clone() {
        try {
            return (MailboxEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        return "MailboxEntity{id=" + mId + ", accountKey=" + mAccountKey + ", serverId=" + mServerId
                + ", type=" + mType + ", displayName=" + mDisplayName + "}";
    }
}

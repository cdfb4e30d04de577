package com.brivirix.hd3.domain.repository;

import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.CommonSyncEntity;
import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.contact.ContactField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsRepository extends SyncRelatedRepository {
    private final List<Long> mPendingDeletes = new ArrayList<>();
    private final Set<String> mDisplayGroups = new HashSet<>();

    public ContactsRepository(SyncStateRepository syncStateRepository, MailboxRepository mailboxRepository) {
        super(syncStateRepository, mailboxRepository, ContactsContract.AUTHORITY);
    }

    public ContactEntity createEmptyContact() {
        return new ContactEntity();
    }

    /** Row ids of the folder's items with the given server ids (they are about to be deleted). */
    public List<Long> commitDeleteIdServerList(MailboxEntity mailbox, ArrayList<String> serverIds) {
        return rowIdsOf(mailbox.getId(), serverIds);
    }

    public synchronized void stateEnqueueToItemDelete(AccountEntity account, MailboxEntity mailbox, ArrayList<Long> rowIds) {
        mPendingDeletes.addAll(rowIds);
    }

    /** Removes the contacts queued by {@link #stateEnqueueToItemDelete} that are still stored. */
    public synchronized void stateRunPending(boolean notify, boolean force) {
        removeRows(new ArrayList<>(mPendingDeletes));
        mPendingDeletes.clear();
    }

    public void cleanUpLocalDeleteItems(MailboxEntity mailbox) {
        removeLocalDeletes(mailbox.getId());
    }

    /** Makes the account's contact group visible in the phone's contact list. */
    public synchronized void contactSettingForDisplayGroup(String emailAddress, String accountManagerType) {
        mDisplayGroups.add(accountManagerType + "/" + emailAddress);
    }

    public synchronized void wipeAllOtherData(long accountId, String emailAddress, String protocol) {
        mDisplayGroups.removeIf(group -> group.endsWith("/" + emailAddress));
    }

    /** The display name of the contact that has the phone number, the number itself when none has it. */
    public String lookupPerson(String phoneNumber) {
        for (CommonSyncEntity item : allItems()) {
            ContactEntity contact = (ContactEntity) item;
            List<ContactField.PhoneNumber> phones = contact.getPhones();
            if (phones == null) {
                continue;
            }
            for (ContactField.PhoneNumber phone : phones) {
                if (phone != null && PhoneNumberUtils.compare(phone.getPhoneNumber(), phoneNumber)) {
                    return displayName(contact, phoneNumber);
                }
            }
        }
        return phoneNumber;
    }

    private static String displayName(ContactEntity contact, String fallback) {
        if (!TextUtils.isEmpty(contact.getFileAs())) {
            return contact.getFileAs();
        }
        ContactField.StructureName name = contact.getName();
        if (name != null) {
            String full = ((name.getFirstName() == null ? "" : name.getFirstName()) + " "
                    + (name.getLastName() == null ? "" : name.getLastName())).trim();
            if (!full.isEmpty()) {
                return full;
            }
        }
        return fallback;
    }
}

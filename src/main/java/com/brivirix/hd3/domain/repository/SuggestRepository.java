package com.brivirix.hd3.domain.repository;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Addresses seen in synced mail, offered as suggestions when composing. */
public class SuggestRepository {
    private final Map<Long, Set<Address>> mContacts = new HashMap<>();

    /** Adds the sender of the message, and its recipients when includeRecipients is set. */
    public void addItems(HashSet<Address> items, MessageEntity message, boolean includeRecipients) {
        add(items, message.getFrom());
        if (includeRecipients) {
            add(items, message.getTo());
            add(items, message.getCc());
        }
    }

    private static void add(HashSet<Address> items, String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return;
        }
        Address[] parsed = Address.parse(addresses);
        if (parsed != null) {
            Collections.addAll(items, parsed);
        }
    }

    public synchronized void insertSuggestContacts(long accountKey, HashSet<Address> addresses) {
        Set<Address> contacts = mContacts.get(accountKey);
        if (contacts == null) {
            contacts = new LinkedHashSet<>();
            mContacts.put(accountKey, contacts);
        }
        contacts.addAll(addresses);
    }
}

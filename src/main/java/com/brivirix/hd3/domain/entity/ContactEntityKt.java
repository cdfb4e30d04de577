package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.contact.ContactField;
import com.brivirix.hd3.domain.model.contact.DataContactField;

import java.util.List;

/**
 * Lookups in a contact's field lists by field type. All but findDate give an empty field of
 * that type when the list has none, so callers can read it directly.
 */
public final class ContactEntityKt {
    private ContactEntityKt() {
    }

    public static ContactField.ContactAddress findAddress(List<ContactField.ContactAddress> list,
                                                          DataContactField.AddressType type) {
        if (list != null) {
            for (ContactField.ContactAddress item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return new ContactField.ContactAddress(-1, type, null, null, null, null, null, null, null,
                null, null, null, null);
    }

    /** The date of that type, or null. */
    public static ContactField.EventDate findDate(List<ContactField.EventDate> list,
                                                  DataContactField.EventDateType type) {
        if (list != null) {
            for (ContactField.EventDate item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return null;
    }

    public static ContactField.EmailAddress findEmail(List<ContactField.EmailAddress> list,
                                                      DataContactField.EmailType type) {
        if (list != null) {
            for (ContactField.EmailAddress item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return new ContactField.EmailAddress(-1, type, null, null, null, false);
    }

    public static ContactField.ImAddress findImAddress(List<ContactField.ImAddress> list,
                                                       DataContactField.ImAddressType type) {
        if (list != null) {
            for (ContactField.ImAddress item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return new ContactField.ImAddress(-1, type, null, null, null);
    }

    public static ContactField.PhoneNumber findPhone(List<ContactField.PhoneNumber> list,
                                                     DataContactField.PhoneType type) {
        if (list != null) {
            for (ContactField.PhoneNumber item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return new ContactField.PhoneNumber(-1, type, null, null);
    }

    public static ContactField.Relation findRelation(List<ContactField.Relation> list,
                                                     DataContactField.RelationType type) {
        if (list != null) {
            for (ContactField.Relation item : list) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return new ContactField.Relation(-1, type, null, null);
    }
}

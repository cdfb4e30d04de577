package com.brivirix.hd3.domain.manager;

import android.text.TextUtils;

import com.brivirix.hd3.domain.entity.ContactEntity;
import com.brivirix.hd3.domain.model.contact.ContactField;

import java.util.List;

/**
 * Builds a contact's display name from its parts, as the phone's contacts provider does: the structured name
 * (family name first and unspaced for Chinese, Japanese and Korean names), else the nickname, the company,
 * the first email address, the first phone number.
 */
public class ContactNameSplitter {

    public void setDisplayNameAndSortKey(ContactEntity contact) {
        contact.setDisplayName(buildDisplayName(contact));
    }

    private static String buildDisplayName(ContactEntity contact) {
        ContactField.StructureName name = contact.getName();
        if (name != null) {
            String structured = joinName(name);
            if (!TextUtils.isEmpty(structured)) {
                return structured;
            }
            if (!TextUtils.isEmpty(trim(name.getNickName()))) {
                return trim(name.getNickName());
            }
        }
        ContactField.Organization organization = contact.getOrganization();
        if (organization != null && !TextUtils.isEmpty(trim(organization.getCompany()))) {
            return trim(organization.getCompany());
        }
        List<ContactField.EmailAddress> emails = contact.getEmails();
        if (emails != null) {
            for (ContactField.EmailAddress email : emails) {
                String full = trim(email.getFullEmailAddress());
                if (!TextUtils.isEmpty(full)) {
                    String address = ContactEntity.getEmailAddress(full);
                    return TextUtils.isEmpty(address) ? full : address;
                }
            }
        }
        List<ContactField.PhoneNumber> phones = contact.getPhones();
        if (phones != null) {
            for (ContactField.PhoneNumber phone : phones) {
                if (!TextUtils.isEmpty(trim(phone.getPhoneNumber()))) {
                    return trim(phone.getPhoneNumber());
                }
            }
        }
        return null;
    }

    private static String joinName(ContactField.StructureName name) {
        String title = trim(name.getTitle());
        String first = trim(name.getFirstName());
        String middle = trim(name.getMiddleName());
        String last = trim(name.getLastName());
        String suffix = trim(name.getSuffix());

        if (isCjk(last) || isCjk(first) || isCjk(middle)) {
            return concat("", last, middle, first);
        }
        String joined = concat(" ", title, first, middle, last);
        if (!TextUtils.isEmpty(suffix) && !joined.isEmpty()) {
            return joined + ", " + suffix;
        }
        return joined;
    }

    private static String concat(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static boolean isCjk(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(cp);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}

package com.brivirix.hd3.api.gsuite.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.ContactsProperties;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.gsuite.GoogleApiRequest;
import com.brivirix.hd3.domain.model.GoogleContactGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's contacts (People API v1 connections, with a sync token); the contact groups a contact belongs
 * to go with it, named as {@link #setGroups} lists them.
 */
class GoogleContacts extends GoogleItems {
    static final String GROUPS_PATH = "/v1/contactGroups?pageSize=1000";
    private static final String FIELDS = "names,emailAddresses,phoneNumbers,organizations,biographies,memberships,photos";
    /** People API phone types and the contact properties that hold them. */
    private static final String[][] PHONES = {{"mobile", "MobilePhoneNumber"}, {"home", "HomePhoneNumber"},
            {"work", "BusinessPhoneNumber"}};

    private final Map<String, String> mGroupNames = new HashMap<>();

    /** The names of the contact groups, from a contactGroups.list answer. */
    void setGroups(JSONObject answer) {
        final JSONArray groups = answer.optJSONArray("contactGroups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            mGroupNames.put(groups.optJSONObject(i).optString("resourceName"), groups.optJSONObject(i).optString("name"));
        }
    }

    @Override
    String host() {
        return GoogleApiRequest.PEOPLE_HOST;
    }

    @Override
    String listPath(String state) {
        return "/v1/people/me/connections?personFields=" + FIELDS + "&requestSyncToken=true&pageSize=100"
                + (state == null ? "" : "&syncToken=" + GoogleApiRequest.encode(state));
    }

    @Override
    String itemsKey() {
        return "connections";
    }

    @Override
    String nextState(JSONObject page, String state) {
        return page.optString("nextSyncToken", state);
    }

    /** An expired sync token is refused as a failed precondition. */
    @Override
    int expiredStatus() {
        return 400;
    }

    @Override
    String id(JSONObject person) {
        return person.optString("resourceName");
    }

    @Override
    boolean isDeleted(JSONObject person) {
        final JSONObject metadata = person.optJSONObject("metadata");
        return metadata != null && metadata.optBoolean("deleted");
    }

    @Override
    ApplicationDataElement toData(JSONObject person) {
        final ApplicationDataElement data = new ApplicationDataElement();
        final String c = Contacts.NAMESPACE;
        final JSONObject name = first(person, "names");
        data.addString(c, "FileAs", name.optString("displayName", ""));
        data.addString(c, "FirstName", name.optString("givenName", null));
        data.addString(c, "LastName", name.optString("familyName", null));
        data.addString(c, "MiddleName", name.optString("middleName", null));
        final JSONArray emails = person.optJSONArray("emailAddresses");
        for (int i = 0; emails != null && i < Math.min(3, emails.length()); i++) {
            data.addString(c, "Email" + (i + 1) + "Address", emails.optJSONObject(i).optString("value"));
        }
        final JSONArray phones = person.optJSONArray("phoneNumbers");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            for (String[] phone : PHONES) {
                if (phone[0].equals(phones.optJSONObject(i).optString("type"))) {
                    data.addString(c, phone[1], phones.optJSONObject(i).optString("value"));
                }
            }
        }
        data.addString(c, "CompanyName", first(person, "organizations").optString("name", null));
        data.addString(c, "JobTitle", first(person, "organizations").optString("title", null));
        data.addString(c, "Body", first(person, "biographies").optString("value", null));
        final ContactsProperties contacts = data.mContacts;
        contacts.mDisplayName = name.optString("displayName", null);
        contacts.mEtag = person.optString("etag", null);
        contacts.mPhotoUrl = first(person, "photos").optString("url", null);
        contacts.mExtraData = person.toString(); // kept with the contact: what it has no place for goes back on an update
        final List<GoogleContactGroup> groups = new ArrayList<>();
        final JSONArray memberships = person.optJSONArray("memberships");
        for (int i = 0; memberships != null && i < memberships.length(); i++) {
            final JSONObject group = memberships.optJSONObject(i).optJSONObject("contactGroupMembership");
            if (group != null) {
                final String resourceName = group.optString("contactGroupResourceName");
                groups.add(new GoogleContactGroup(resourceName, mGroupNames.get(resourceName)));
            }
        }
        contacts.mContactGroups = groups;
        return data;
    }

    private static JSONObject first(JSONObject person, String field) {
        final JSONArray values = person.optJSONArray(field);
        final JSONObject value = values == null ? null : values.optJSONObject(0);
        return value == null ? new JSONObject() : value;
    }

    @Override
    JSONObject toJson(ApplicationDataElement data) {
        final ContactsProperties contacts = data.mContacts;
        final JSONObject server = serverPerson(contacts.mExtraData);
        final JSONArray emails = new JSONArray();
        for (StringElement email : new StringElement[]{contacts.mEmail1Address, contacts.mEmail2Address, contacts.mEmail3Address}) {
            if (email != null) {
                emails.put(GoogleApiRequest.json("value", email.value()));
            }
        }
        final JSONArray serverEmails = server.optJSONArray("emailAddresses");
        for (int i = 3; serverEmails != null && i < serverEmails.length(); i++) {
            emails.put(serverEmails.optJSONObject(i));
        }
        final JSONArray phones = new JSONArray();
        final StringElement[] numbers = {contacts.mMobilePhoneNumber, contacts.mHomePhoneNumber, contacts.mBusinessPhoneNumber};
        for (int i = 0; i < PHONES.length; i++) {
            if (numbers[i] != null) {
                phones.put(GoogleApiRequest.json("value", numbers[i].value(), "type", PHONES[i][0]));
            }
        }
        final JSONArray serverPhones = server.optJSONArray("phoneNumbers");
        for (int i = 0; serverPhones != null && i < serverPhones.length(); i++) {
            boolean held = false;
            for (String[] phone : PHONES) {
                held |= phone[0].equals(serverPhones.optJSONObject(i).optString("type"));
            }
            if (!held) {
                phones.put(serverPhones.optJSONObject(i));
            }
        }
        final JSONArray organizations = new JSONArray().put(GoogleApiRequest.json("name", value(contacts.mCompanyName),
                "title", value(contacts.mJobTitle)));
        final JSONArray serverOrganizations = server.optJSONArray("organizations");
        for (int i = 1; serverOrganizations != null && i < serverOrganizations.length(); i++) {
            organizations.put(serverOrganizations.optJSONObject(i));
        }
        final JSONArray memberships = new JSONArray();
        if (contacts.mContactGroups != null) {
            for (GoogleContactGroup group : contacts.mContactGroups) {
                memberships.put(GoogleApiRequest.json("contactGroupMembership",
                        GoogleApiRequest.json("contactGroupResourceName", group.getResourceName())));
            }
        }
        final String body = data.mBody != null && data.mBody.mData != null ? data.mBody.mData.value() : value(contacts.mBody);
        return GoogleApiRequest.json("etag", contacts.mEtag,
                "names", new JSONArray().put(GoogleApiRequest.json("givenName", value(contacts.mFirstName),
                        "familyName", value(contacts.mLastName), "middleName", value(contacts.mMiddleName))),
                "emailAddresses", emails, "phoneNumbers", phones,
                "organizations", organizations,
                "biographies", new JSONArray().put(GoogleApiRequest.json("value", body)),
                "memberships", memberships);
    }

    /** The contact as the server last gave it (kept in its extra data); empty when none. */
    private static JSONObject serverPerson(String person) {
        try {
            return person == null ? new JSONObject() : new JSONObject(person);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    String createPath() {
        return "/v1/people:createContact";
    }

    @Override
    String itemPath(String id) {
        return "/v1/" + id;
    }

    @Override
    String updatePath(String id) {
        return "/v1/" + id + ":updateContact?updatePersonFields=names,emailAddresses,phoneNumbers,organizations,biographies,memberships";
    }

    @Override
    String deletePath(String id) {
        return "/v1/" + id + ":deleteContact";
    }
}

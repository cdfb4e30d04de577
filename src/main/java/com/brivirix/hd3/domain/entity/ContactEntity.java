package com.brivirix.hd3.domain.entity;

import android.text.TextUtils;

import com.brivirix.hd3.domain.model.contact.ContactField;
import com.brivirix.hd3.domain.model.contact.DataContactField;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact.
 */
public class ContactEntity extends CommonSyncEntity {
    // fileAs options (how the "file as" name is built).
    public static final int FILE_AS_LAST_FIRST = 1;
    public static final int FILE_AS_FIRST_LAST = 2;
    public static final int FILE_AS_COMPANY = 3;
    public static final int FILE_AS_LAST_FIRST_COMPANY = 4;
    public static final int FILE_AS_COMPANY_LAST_FIRST = 5;

    private String mDisplayName;
    private String mFileAs;
    private ContactField.StructureName mName = new ContactField.StructureName();
    private ContactField.Organization mOrganization = new ContactField.Organization();
    private ContactField.Business mBusiness = new ContactField.Business();
    private List<ContactField.Relation> mRelations = new ArrayList<>();
    private List<ContactField.ContactAddress> mAddresses = new ArrayList<>();
    private List<ContactField.EventDate> mEventDates = new ArrayList<>();
    private List<ContactField.ImAddress> mImmAddress = new ArrayList<>();
    private List<ContactField.EmailAddress> mEmails = new ArrayList<>();
    private List<ContactField.PhoneNumber> mPhones = new ArrayList<>();
    private List<ContactField.WebUrl> mUrls = new ArrayList<>();
    /** Custom fields, as JSON. */
    private String mCustoms;
    private String mCategories;
    private String mEtag;
    private String mExtraData;
    private String mJsonData;
    private String mDiffJsonData;
    private int mBodyType;
    private int mSize;
    private int mFlagsLoad;
    private byte[] mPictureBytes;
    private int mPictureSize;
    private String mPictureUrl;

    /**
     * The address part of an email address with a name ("Name" &lt;a@b&gt; gives a@b).
     */
    public static String getEmailAddress(String fullEmail) {
        if (fullEmail == null) {
            return null;
        }
        String address = fullEmail.trim();
        final int start = address.lastIndexOf('<');
        final int end = address.lastIndexOf('>');
        if (start >= 0 && end > start) {
            address = address.substring(start + 1, end);
        }
        return address.replace("\"", "").trim();
    }

    /**
     * The "file as" name built from the name and company for a fileAs option; "" when the parts
     * are empty.
     */
    public static String getFileAs(int fileAsOption, ContactField.StructureName name,
                                   ContactField.Organization organization) {
        final String first = name == null ? null : name.getFirstName();
        final String last = name == null ? null : name.getLastName();
        final String company = organization == null ? null : organization.getCompany();
        final String lastFirst = join(", ", last, first);
        switch (fileAsOption) {
            case FILE_AS_FIRST_LAST:
                return join(" ", first, last);
            case FILE_AS_COMPANY:
                return TextUtils.isEmpty(company) ? lastFirst : company;
            case FILE_AS_LAST_FIRST_COMPANY:
                return TextUtils.isEmpty(company) ? lastFirst : join(" ", lastFirst, "(" + company + ")");
            case FILE_AS_COMPANY_LAST_FIRST:
                return TextUtils.isEmpty(lastFirst) ? emptyIfNull(company)
                        : join(" ", company, TextUtils.isEmpty(company) ? lastFirst : "(" + lastFirst + ")");
            case FILE_AS_LAST_FIRST:
            default:
                return lastFirst;
        }
    }

    private static String join(String separator, String a, String b) {
        if (TextUtils.isEmpty(a)) {
            return emptyIfNull(b);
        }
        if (TextUtils.isEmpty(b)) {
            return a;
        }
        return a + separator + b;
    }

    private static String emptyIfNull(String s) {
        return s == null ? "" : s;
    }

    /** Whether no part of the structured name is set. */
    public boolean hasNoNameData() {
        final ContactField.StructureName n = mName;
        return n == null || (TextUtils.isEmpty(n.getFirstName()) && TextUtils.isEmpty(n.getLastName())
                && TextUtils.isEmpty(n.getMiddleName()) && TextUtils.isEmpty(n.getNickName())
                && TextUtils.isEmpty(n.getTitle()) && TextUtils.isEmpty(n.getSuffix())
                && TextUtils.isEmpty(n.getYomiFirstName()) && TextUtils.isEmpty(n.getYomiLastName()));
    }

    /** Whether the contact has notes (a body that is not blank). */
    public boolean hasNotes() {
        final String body = getBody();
        return body != null && !body.trim().isEmpty();
    }

    /** The relations of type Children (empty when none). */
    public List<ContactField.Relation> findChildren() {
        final List<ContactField.Relation> children = new ArrayList<>();
        if (mRelations != null) {
            for (ContactField.Relation relation : mRelations) {
                if (relation.getType() == DataContactField.RelationType.Children) {
                    children.add(relation);
                }
            }
        }
        return children;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getFileAs() {
        return mFileAs;
    }

    public void setFileAs(String fileAs) {
        mFileAs = fileAs;
    }

    public ContactField.StructureName getName() {
        return mName;
    }

    public void setName(ContactField.StructureName name) {
        mName = name;
    }

    public ContactField.Organization getOrganization() {
        return mOrganization;
    }

    public void setOrganization(ContactField.Organization organization) {
        mOrganization = organization;
    }

    public ContactField.Business getBusiness() {
        return mBusiness;
    }

    public void setBusiness(ContactField.Business business) {
        mBusiness = business;
    }

    public List<ContactField.Relation> getRelations() {
        return mRelations;
    }

    public void setRelations(List<ContactField.Relation> relations) {
        mRelations = relations;
    }

    public List<ContactField.ContactAddress> getAddresses() {
        return mAddresses;
    }

    public void setAddresses(List<ContactField.ContactAddress> addresses) {
        mAddresses = addresses;
    }

    public List<ContactField.EventDate> getEventDates() {
        return mEventDates;
    }

    public void setEventDates(List<ContactField.EventDate> eventDates) {
        mEventDates = eventDates;
    }

    public List<ContactField.ImAddress> getImmAddress() {
        return mImmAddress;
    }

    public void setImmAddress(List<ContactField.ImAddress> immAddress) {
        mImmAddress = immAddress;
    }

    public List<ContactField.EmailAddress> getEmails() {
        return mEmails;
    }

    public void setEmails(List<ContactField.EmailAddress> emails) {
        mEmails = emails;
    }

    public List<ContactField.PhoneNumber> getPhones() {
        return mPhones;
    }

    public void setPhones(List<ContactField.PhoneNumber> phones) {
        mPhones = phones;
    }

    public List<ContactField.WebUrl> getUrls() {
        return mUrls;
    }

    public void setUrls(List<ContactField.WebUrl> urls) {
        mUrls = urls;
    }

    public String getCustoms() {
        return mCustoms;
    }

    public void setCustoms(String customs) {
        mCustoms = customs;
    }

    public String getCategories() {
        return mCategories;
    }

    public void setCategories(String categories) {
        mCategories = categories;
    }

    public String getEtag() {
        return mEtag;
    }

    public void setEtag(String etag) {
        mEtag = etag;
    }

    public String getExtraData() {
        return mExtraData;
    }

    public void setExtraData(String extraData) {
        mExtraData = extraData;
    }

    public String getJsonData() {
        return mJsonData;
    }

    public void setJsonData(String jsonData) {
        mJsonData = jsonData;
    }

    public String getDiffJsonData() {
        return mDiffJsonData;
    }

    public void setDiffJsonData(String diffJsonData) {
        mDiffJsonData = diffJsonData;
    }

    public int getBodyType() {
        return mBodyType;
    }

    public void setBodyType(int bodyType) {
        mBodyType = bodyType;
    }

    public int getSize() {
        return mSize;
    }

    public void setSize(int size) {
        mSize = size;
    }

    public int getFlagsLoad() {
        return mFlagsLoad;
    }

    public void setFlagsLoad(int flagsLoad) {
        mFlagsLoad = flagsLoad;
    }

    public byte[] getPictureBytes() {
        return mPictureBytes;
    }

    public void setPictureBytes(byte[] pictureBytes) {
        mPictureBytes = pictureBytes;
    }

    public int getPictureSize() {
        return mPictureSize;
    }

    public void setPictureSize(int pictureSize) {
        mPictureSize = pictureSize;
    }

    public String getPictureUrl() {
        return mPictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        mPictureUrl = pictureUrl;
    }
}

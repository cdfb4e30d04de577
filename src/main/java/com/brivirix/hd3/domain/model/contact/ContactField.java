package com.brivirix.hd3.domain.model.contact;

import android.text.TextUtils;

import java.util.Objects;

/** The parts of a contact (ContactEntity): single-valued groups and typed multi-valued fields. */
public final class ContactField {
    private ContactField() {
    }

    /** A multi-valued field: row id (-1 = not stored yet), its kind and an optional custom label. */
    public abstract static class Typed<T extends Enum<T>> {
        private final long mId;
        private final T mType;
        private final String mLabel;

        Typed(long id, T type, String label) {
            mId = id;
            mType = type;
            mLabel = label;
        }

        public long getId() {
            return mId;
        }

        public T getType() {
            return mType;
        }

        public String getLabel() {
            return mLabel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Typed<?> that = (Typed<?>) o;
            return mId == that.mId && mType == that.mType && Objects.equals(mLabel, that.mLabel);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mId, mType, mLabel);
        }
    }

    /** The name parts. */
    public static final class StructureName {
        private String mFirstName;
        private String mLastName;
        private String mMiddleName;
        private String mNickName;
        private String mSuffix;
        private String mTitle;
        private String mYomiFirstName;
        private String mYomiLastName;

        public String getFirstName() {
            return mFirstName;
        }

        public void setFirstName(String firstName) {
            mFirstName = firstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public void setLastName(String lastName) {
            mLastName = lastName;
        }

        public String getMiddleName() {
            return mMiddleName;
        }

        public void setMiddleName(String middleName) {
            mMiddleName = middleName;
        }

        public String getNickName() {
            return mNickName;
        }

        public void setNickName(String nickName) {
            mNickName = nickName;
        }

        public String getSuffix() {
            return mSuffix;
        }

        public void setSuffix(String suffix) {
            mSuffix = suffix;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

        public String getYomiFirstName() {
            return mYomiFirstName;
        }

        public void setYomiFirstName(String yomiFirstName) {
            mYomiFirstName = yomiFirstName;
        }

        public String getYomiLastName() {
            return mYomiLastName;
        }

        public void setYomiLastName(String yomiLastName) {
            mYomiLastName = yomiLastName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof StructureName)) return false;
            StructureName that = (StructureName) o;
            return Objects.equals(mFirstName, that.mFirstName)
                    && Objects.equals(mLastName, that.mLastName)
                    && Objects.equals(mMiddleName, that.mMiddleName)
                    && Objects.equals(mNickName, that.mNickName)
                    && Objects.equals(mSuffix, that.mSuffix)
                    && Objects.equals(mTitle, that.mTitle)
                    && Objects.equals(mYomiFirstName, that.mYomiFirstName)
                    && Objects.equals(mYomiLastName, that.mYomiLastName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mFirstName, mLastName, mMiddleName, mNickName, mSuffix, mTitle, mYomiFirstName, mYomiLastName);
        }
    }

    /** Company data. */
    public static final class Organization {
        private String mCompany;
        private String mDepartment;
        private String mJobTitle;
        private String mOfficeLocation;
        private String mYomiCompany;

        public String getCompany() {
            return mCompany;
        }

        public void setCompany(String company) {
            mCompany = company;
        }

        public String getDepartment() {
            return mDepartment;
        }

        public void setDepartment(String department) {
            mDepartment = department;
        }

        public String getJobTitle() {
            return mJobTitle;
        }

        public void setJobTitle(String jobTitle) {
            mJobTitle = jobTitle;
        }

        public String getOfficeLocation() {
            return mOfficeLocation;
        }

        public void setOfficeLocation(String officeLocation) {
            mOfficeLocation = officeLocation;
        }

        public String getYomiCompany() {
            return mYomiCompany;
        }

        public void setYomiCompany(String yomiCompany) {
            mYomiCompany = yomiCompany;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Organization)) return false;
            Organization that = (Organization) o;
            return Objects.equals(mCompany, that.mCompany)
                    && Objects.equals(mDepartment, that.mDepartment)
                    && Objects.equals(mJobTitle, that.mJobTitle)
                    && Objects.equals(mOfficeLocation, that.mOfficeLocation)
                    && Objects.equals(mYomiCompany, that.mYomiCompany);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mCompany, mDepartment, mJobTitle, mOfficeLocation, mYomiCompany);
        }
    }

    /** Account values (EAS AccountName, CustomerId, GovernmentId). */
    public static final class Business {
        private String mAccountName;
        private String mCustomerId;
        private String mGovernmentId;

        public String getAccountName() {
            return mAccountName;
        }

        public void setAccountName(String accountName) {
            mAccountName = accountName;
        }

        public String getCustomerId() {
            return mCustomerId;
        }

        public void setCustomerId(String customerId) {
            mCustomerId = customerId;
        }

        public String getGovernmentId() {
            return mGovernmentId;
        }

        public void setGovernmentId(String governmentId) {
            mGovernmentId = governmentId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Business)) return false;
            Business that = (Business) o;
            return Objects.equals(mAccountName, that.mAccountName)
                    && Objects.equals(mCustomerId, that.mCustomerId)
                    && Objects.equals(mGovernmentId, that.mGovernmentId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mAccountName, mCustomerId, mGovernmentId);
        }
    }

    /** A postal address. */
    public static final class ContactAddress extends Typed<DataContactField.AddressType> {
        private String mFormattedAddress;
        private String mStreet;
        private String mExtendedAddress;
        private String mPoBox;
        private String mNeighborhood;
        private String mCity;
        private String mState;
        private String mPostalCode;
        private String mCountry;
        private String mCountryCode;

        public ContactAddress(long id, DataContactField.AddressType type, String label, String formattedAddress,
                              String street, String extendedAddress, String poBox, String neighborhood, String city,
                              String state, String postalCode, String country, String countryCode) {
            super(id, type, label);
            mFormattedAddress = formattedAddress;
            mStreet = street;
            mExtendedAddress = extendedAddress;
            mPoBox = poBox;
            mNeighborhood = neighborhood;
            mCity = city;
            mState = state;
            mPostalCode = postalCode;
            mCountry = country;
            mCountryCode = countryCode;
        }

        public String getStreet() {
            return mStreet;
        }

        public void setStreet(String street) {
            mStreet = street;
        }

        public String getCity() {
            return mCity;
        }

        public void setCity(String city) {
            mCity = city;
        }

        public String getState() {
            return mState;
        }

        public void setState(String state) {
            mState = state;
        }

        public String getPostalCode() {
            return mPostalCode;
        }

        public void setPostalCode(String postalCode) {
            mPostalCode = postalCode;
        }

        public String getCountry() {
            return mCountry;
        }

        public void setCountry(String country) {
            mCountry = country;
        }

        /** True when any part of the address is set. */
        public boolean hasData() {
            return !TextUtils.isEmpty(mFormattedAddress)
                    || !TextUtils.isEmpty(mStreet)
                    || !TextUtils.isEmpty(mExtendedAddress)
                    || !TextUtils.isEmpty(mPoBox)
                    || !TextUtils.isEmpty(mNeighborhood)
                    || !TextUtils.isEmpty(mCity)
                    || !TextUtils.isEmpty(mState)
                    || !TextUtils.isEmpty(mPostalCode)
                    || !TextUtils.isEmpty(mCountry)
                    || !TextUtils.isEmpty(mCountryCode);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ContactAddress)) return false;
            ContactAddress that = (ContactAddress) o;
            return super.equals(o)
                    && Objects.equals(mFormattedAddress, that.mFormattedAddress)
                    && Objects.equals(mStreet, that.mStreet)
                    && Objects.equals(mExtendedAddress, that.mExtendedAddress)
                    && Objects.equals(mPoBox, that.mPoBox)
                    && Objects.equals(mNeighborhood, that.mNeighborhood)
                    && Objects.equals(mCity, that.mCity)
                    && Objects.equals(mState, that.mState)
                    && Objects.equals(mPostalCode, that.mPostalCode)
                    && Objects.equals(mCountry, that.mCountry)
                    && Objects.equals(mCountryCode, that.mCountryCode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mFormattedAddress, mStreet, mExtendedAddress, mPoBox, mNeighborhood, mCity, mState, mPostalCode, mCountry, mCountryCode);
        }
    }

    /** An email address: the bare address and the full form ("name" <address>). */
    public static final class EmailAddress extends Typed<DataContactField.EmailType> {
        private final String mAddress;
        private final String mFullEmailAddress;
        private final boolean mPrimary;

        public EmailAddress(long id, DataContactField.EmailType type, String label, String address, String fullEmailAddress, boolean primary) {
            super(id, type, label);
            mAddress = address;
            mFullEmailAddress = fullEmailAddress;
            mPrimary = primary;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getFullEmailAddress() {
            return mFullEmailAddress;
        }

        public boolean isPrimary() {
            return mPrimary;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EmailAddress)) return false;
            EmailAddress that = (EmailAddress) o;
            return super.equals(o)
                    && Objects.equals(mAddress, that.mAddress)
                    && Objects.equals(mFullEmailAddress, that.mFullEmailAddress)
                    && mPrimary == that.mPrimary;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mAddress, mFullEmailAddress, mPrimary);
        }
    }

    /** A date (yyyy-MM-dd or yyyy-MM-dd'T'HH:mm:ss[.SSS]'Z'). */
    public static final class EventDate extends Typed<DataContactField.EventDateType> {
        private final String mDateTime;

        public EventDate(long id, DataContactField.EventDateType type, String label, String dateTime) {
            super(id, type, label);
            mDateTime = dateTime;
        }

        public String getDateTime() {
            return mDateTime;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EventDate)) return false;
            EventDate that = (EventDate) o;
            return super.equals(o)
                    && Objects.equals(mDateTime, that.mDateTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mDateTime);
        }
    }

    /** An instant messaging address and its protocol. */
    public static final class ImAddress extends Typed<DataContactField.ImAddressType> {
        private final String mAddress;
        private final String mProtocol;

        public ImAddress(long id, DataContactField.ImAddressType type, String label, String address, String protocol) {
            super(id, type, label);
            mAddress = address;
            mProtocol = protocol;
        }

        public String getAddress() {
            return mAddress;
        }

        public String getProtocol() {
            return mProtocol;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof ImAddress)) return false;
            ImAddress that = (ImAddress) o;
            return super.equals(o)
                    && Objects.equals(mAddress, that.mAddress)
                    && Objects.equals(mProtocol, that.mProtocol);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mAddress, mProtocol);
        }
    }

    /** A phone number. */
    public static final class PhoneNumber extends Typed<DataContactField.PhoneType> {
        private final String mPhoneNumber;

        public PhoneNumber(long id, DataContactField.PhoneType type, String label, String phoneNumber) {
            super(id, type, label);
            mPhoneNumber = phoneNumber;
        }

        public String getPhoneNumber() {
            return mPhoneNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PhoneNumber)) return false;
            PhoneNumber that = (PhoneNumber) o;
            return super.equals(o)
                    && Objects.equals(mPhoneNumber, that.mPhoneNumber);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mPhoneNumber);
        }
    }

    /** A related person's name. */
    public static final class Relation extends Typed<DataContactField.RelationType> {
        private final String mValue;

        public Relation(long id, DataContactField.RelationType type, String label, String value) {
            super(id, type, label);
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Relation)) return false;
            Relation that = (Relation) o;
            return super.equals(o)
                    && Objects.equals(mValue, that.mValue);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mValue);
        }
    }

    /** A web page. */
    public static final class WebUrl extends Typed<DataContactField.WebUrlType> {
        private final String mAddress;

        public WebUrl(long id, DataContactField.WebUrlType type, String label, String address) {
            super(id, type, label);
            mAddress = address;
        }

        public String getAddress() {
            return mAddress;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WebUrl)) return false;
            WebUrl that = (WebUrl) o;
            return super.equals(o)
                    && Objects.equals(mAddress, that.mAddress);
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), mAddress);
        }
    }
}

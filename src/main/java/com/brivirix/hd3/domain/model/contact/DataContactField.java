package com.brivirix.hd3.domain.model.contact;

/** The kinds of each multi-valued contact field, as EAS Contacts names them. */
public final class DataContactField {
    private DataContactField() {
    }

    public enum AddressType {
        Home, Work, Other
    }

    public enum EmailType {
        Email1, Email2, Email3
    }

    public enum EventDateType {
        Anniversary, BirthDay
    }

    public enum ImAddressType {
        ImAddress1, ImAddress2, ImAddress3
    }

    public enum PhoneType {
        Assistant, Car, Company, Home, Home2, HomeFax, Mms, Mobile, Pager, Radio, Work, Work2, WorkFax
    }

    public enum RelationType {
        Assistant, Children, Manager, Spouse
    }

    public enum WebUrlType {
        Home
    }
}

package com.brivirix.hd3.domain.model;

/** An SMS party as EAS writes it in To / From: "name" [MOBILE:number]. */
public final class SMSPhoneNumber {
    private final String mDisplayName;
    private final String mPhoneNumber;

    public SMSPhoneNumber(String displayName, String phoneNumber) {
        mDisplayName = displayName;
        mPhoneNumber = phoneNumber;
    }

    public String toBuild() {
        String name = mDisplayName == null || mDisplayName.isEmpty() ? mPhoneNumber : mDisplayName;
        return "\"" + name + "\" [MOBILE:" + mPhoneNumber + "]";
    }

    @Override
    public String toString() {
        return toBuild();
    }
}

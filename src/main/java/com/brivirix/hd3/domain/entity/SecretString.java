package com.brivirix.hd3.domain.entity;

/**
 * A secret (password, token). Its characters are readable as a CharSequence, but toString()
 * never reveals them; {@link #toInsecureString()} does, where the value must be sent.
 */
public final class SecretString implements CharSequence {
    private final String mValue;

    public SecretString(String value) {
        mValue = value == null ? "" : value;
    }

    public String toInsecureString() {
        return mValue;
    }

    @Override
    public int length() {
        return mValue.length();
    }

    @Override
    public char charAt(int index) {
        return mValue.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return new SecretString(mValue.substring(start, end));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SecretString && ((SecretString) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public String toString() {
        return mValue.isEmpty() ? "" : "******";
    }
}

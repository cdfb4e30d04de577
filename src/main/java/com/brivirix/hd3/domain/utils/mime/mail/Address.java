package com.brivirix.hd3.domain.utils.mime.mail;

import com.brivirix.hd3.domain.utils.RFC2047;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An RFC 822 mail address: the address and an optional personal name.
 */
public class Address {
    private static final Address[] EMPTY = new Address[0];

    private final String mAddress;
    private final String mPersonal;

    private Address(String address, String personal) {
        mAddress = address;
        mPersonal = personal;
    }

    /**
     * Parses an address list ({@code "Name" <a@b.com>, c@d.com (Comment)}), separated by commas
     * or semicolons. Personal names are unquoted and RFC 2047 decoded; entries with no address
     * are left out. Never null.
     */
    public static Address[] parse(String addressList) {
        if (addressList == null || addressList.trim().isEmpty()) {
            return EMPTY;
        }
        final List<Address> addresses = new ArrayList<>();
        for (String token : split(addressList)) {
            final Address address = parseOne(token.trim());
            if (address != null) {
                addresses.add(address);
            }
        }
        return addresses.toArray(EMPTY);
    }

    /** The list as header text ({@code "Name" <a@b.com>, c@d.com}); empty when there is none. */
    public static String pack(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toHeader());
        }
        return sb.toString();
    }

    /** The personal name when there is one, else the address. */
    public String toFriendly() {
        return mPersonal != null ? mPersonal : mAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && mAddress.equalsIgnoreCase(((Address) o).mAddress);
    }

    @Override
    public int hashCode() {
        return mAddress.toLowerCase(Locale.ROOT).hashCode();
    }

    private String toHeader() {
        if (mPersonal == null) {
            return mAddress;
        }
        return "\"" + mPersonal.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + mAddress + ">";
    }

    /** Splits at commas/semicolons outside quotes, angle brackets and comments. */
    private static List<String> split(String list) {
        final List<String> tokens = new ArrayList<>();
        final StringBuilder current = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        int comment = 0;
        for (int i = 0; i < list.length(); i++) {
            final char c = list.charAt(i);
            if (quoted && c == '\\' && i + 1 < list.length()) {
                current.append(c).append(list.charAt(++i));
                continue;
            }
            if (c == '"' && comment == 0) {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '<') {
                    angle++;
                } else if (c == '>' && angle > 0) {
                    angle--;
                } else if (c == '(') {
                    comment++;
                } else if (c == ')' && comment > 0) {
                    comment--;
                } else if ((c == ',' || c == ';') && angle == 0 && comment == 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                    continue;
                }
            }
            current.append(c);
        }
        tokens.add(current.toString());
        return tokens;
    }

    private static Address parseOne(String token) {
        String address;
        String personal;
        final int open = token.lastIndexOf('<');
        final int close = token.lastIndexOf('>');
        if (open >= 0 && close > open) {
            address = token.substring(open + 1, close);
            personal = token.substring(0, open);
        } else {
            final int commentStart = token.indexOf('(');
            final int commentEnd = token.lastIndexOf(')');
            if (commentStart >= 0 && commentEnd > commentStart) {
                address = token.substring(0, commentStart) + token.substring(commentEnd + 1);
                personal = token.substring(commentStart + 1, commentEnd);
            } else {
                address = token;
                personal = null;
            }
        }
        address = address.trim();
        if (address.isEmpty()) {
            return null;
        }
        if (personal != null) {
            personal = personal.trim();
            if (personal.length() >= 2 && personal.startsWith("\"") && personal.endsWith("\"")) {
                personal = personal.substring(1, personal.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            personal = RFC2047.decodeText(personal, true).trim();
            if (personal.isEmpty()) {
                personal = null;
            }
        }
        return new Address(address, personal);
    }
}

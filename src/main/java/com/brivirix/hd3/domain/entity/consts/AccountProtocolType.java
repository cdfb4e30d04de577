package com.brivirix.hd3.domain.entity.consts;

/**
 * Android AccountManager account types of the protocols (AccountEntity.protocolType).
 */
public final class AccountProtocolType {
    public static final AccountProtocolType INSTANCE = new AccountProtocolType();

    public static final String TYPE_EAS = "com.brivirix.hd3.eas";
    public static final String TYPE_IMAP = "com.brivirix.hd3.imap";
    public static final String TYPE_EWS = "com.brivirix.hd3.ews";
    public static final String TYPE_GMAIL = "com.brivirix.hd3.gmail";

    private AccountProtocolType() {
    }

    public String getType(int protocolType) {
        switch (protocolType) {
            case 0:
                return TYPE_EAS;
            case 1:
                return TYPE_IMAP;
            case 2:
                return TYPE_EWS;
            case 3:
                return TYPE_GMAIL;
            default:
                throw new IllegalArgumentException("Unknown protocol type " + protocolType);
        }
    }
}

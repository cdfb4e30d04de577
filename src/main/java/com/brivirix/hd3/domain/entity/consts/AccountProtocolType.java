package com.brivirix.hd3.domain.entity.consts;

import com.brivirix.hd3.domain.entity.AccountEntity;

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
            case AccountEntity.PROTOCOL_EAS:
                return TYPE_EAS;
            case AccountEntity.PROTOCOL_IMAP:
                return TYPE_IMAP;
            case AccountEntity.PROTOCOL_EWS:
                return TYPE_EWS;
            case AccountEntity.PROTOCOL_GMAIL:
                return TYPE_GMAIL;
            default:
                throw new IllegalArgumentException("Unknown protocol type " + protocolType);
        }
    }
}

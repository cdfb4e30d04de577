package com.brivirix.hd3.domain.model.nfal;

/** Answer of an NFAL registration: the token kept on the host auth and the value shown with the result. */
public final class NFALTokenResult {
    private final String mToken;
    private final String mValue;

    public NFALTokenResult(String token, String value) {
        mToken = token;
        mValue = value;
    }

    public String toToken() {
        return mToken;
    }

    public String getValue() {
        return mValue;
    }
}

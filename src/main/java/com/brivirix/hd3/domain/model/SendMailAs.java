package com.brivirix.hd3.domain.model;

/** An address the account may send mail as. */
public abstract class SendMailAs {
    private final long mId;
    private final String mEmail;
    private final String mDisplayName;

    SendMailAs(long id, String email, String displayName) {
        mId = id;
        mEmail = email;
        mDisplayName = displayName;
    }

    public String getEmail() {
        return mEmail;
    }

    /** An address of the account itself (alias / send-as address known to the server). */
    public static final class Internal extends SendMailAs {
        private final SendMailAsType mType;
        private final String mReplyTo;
        private final boolean mVerified;

        public Internal(long id, String email, String displayName, SendMailAsType type, String replyTo, boolean verified) {
            super(id, email, displayName);
            mType = type;
            mReplyTo = replyTo;
            mVerified = verified;
        }

        @Override
        public String toString() {
            return "SendMailAs.Internal(" + getEmail() + ", " + mType + ")";
        }
    }
}

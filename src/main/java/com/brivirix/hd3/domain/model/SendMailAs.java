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

    public long getId() {
        return mId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getDisplayName() {
        return mDisplayName;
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

        public SendMailAsType getType() {
            return mType;
        }

        public String getReplyTo() {
            return mReplyTo;
        }

        public boolean isVerified() {
            return mVerified;
        }

        @Override
        public String toString() {
            return "SendMailAs.Internal(" + getEmail() + ", " + mType + ")";
        }
    }
}

package com.brivirix.hd3.domain.model;

/** A message body fetched from the server: plain text and / or HTML. */
public final class FetchEmailBody {
    private final String mTextBody;
    private final String mHtmlBody;

    private FetchEmailBody(String textBody, String htmlBody) {
        mTextBody = textBody;
        mHtmlBody = htmlBody;
    }

    public String getTextBody() {
        return mTextBody;
    }

    public String getHtmlBody() {
        return mHtmlBody;
    }

    public static final class Builder {
        private String mTextBody;
        private String mHtmlBody;

        public Builder withTextBody(String textBody) {
            mTextBody = textBody;
            return this;
        }

        public Builder withHtmlBody(String htmlBody) {
            mHtmlBody = htmlBody;
            return this;
        }

        /** True when no body text was given. */
        public boolean isNotSet() {
            return mTextBody == null && mHtmlBody == null;
        }

        public FetchEmailBody build() {
            return new FetchEmailBody(mTextBody, mHtmlBody);
        }
    }
}

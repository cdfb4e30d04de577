package com.brivirix.hd3.domain.model;

/**
 * Message values from an EAS Fetch answer, written by MessageRepository.updateEmailFetchItem.
 * Values that the answer did not carry are null and leave the stored message as it is.
 */
public final class FetchEmailItem {
    private final Integer mFlagLoaded;
    private final Integer mFlagsFetchError;
    private final String mCategoryIndex;
    private final String mPriority;
    private final String mThreadTopic;
    private final String mConversationId;
    private final String mConversationIndex;
    private final String mToList;
    private final String mCcList;
    private final Long mTimestamp;
    private final String mDisplayName;
    private final String mFromList;
    private final Integer mFlags;
    private final String mReplyToList;
    private final String mSubject;
    private final String mSnippet;

    private FetchEmailItem(Builder b) {
        mFlagLoaded = b.mFlagLoaded;
        mFlagsFetchError = b.mFlagsFetchError;
        mCategoryIndex = b.mCategoryIndex;
        mPriority = b.mPriority;
        mThreadTopic = b.mThreadTopic;
        mConversationId = b.mConversationId;
        mConversationIndex = b.mConversationIndex;
        mToList = b.mToList;
        mCcList = b.mCcList;
        mTimestamp = b.mTimestamp;
        mDisplayName = b.mDisplayName;
        mFromList = b.mFromList;
        mFlags = b.mFlags;
        mReplyToList = b.mReplyToList;
        mSubject = b.mSubject;
        mSnippet = b.mSnippet;
    }

    public Integer getFlagLoaded() {
        return mFlagLoaded;
    }

    public Integer getFlagsFetchError() {
        return mFlagsFetchError;
    }

    public String getCategoryIndex() {
        return mCategoryIndex;
    }

    public String getPriority() {
        return mPriority;
    }

    public String getThreadTopic() {
        return mThreadTopic;
    }

    public String getConversationId() {
        return mConversationId;
    }

    public String getConversationIndex() {
        return mConversationIndex;
    }

    public String getToList() {
        return mToList;
    }

    public String getCcList() {
        return mCcList;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getFromList() {
        return mFromList;
    }

    public Integer getFlags() {
        return mFlags;
    }

    public String getReplyToList() {
        return mReplyToList;
    }

    public String getSubject() {
        return mSubject;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public static final class Builder {
        private Integer mFlagLoaded;
        private Integer mFlagsFetchError;
        private String mCategoryIndex;
        private String mPriority;
        private String mThreadTopic;
        private String mConversationId;
        private String mConversationIndex;
        private String mToList;
        private String mCcList;
        private Long mTimestamp;
        private String mDisplayName;
        private String mFromList;
        private Integer mFlags;
        private String mReplyToList;
        private String mSubject;
        private String mSnippet;

        private Builder() {
        }

        public static Builder aFetchEmailItem() {
            return new Builder();
        }

        public Builder withFlagLoaded(int flagLoaded) {
            mFlagLoaded = flagLoaded;
            return this;
        }

        public Builder withFlagsFetchError(int flagsFetchError) {
            mFlagsFetchError = flagsFetchError;
            return this;
        }

        public Builder withCategoryIndex(String categoryIndex) {
            mCategoryIndex = categoryIndex;
            return this;
        }

        public Builder withPriority(String priority) {
            mPriority = priority;
            return this;
        }

        public Builder withThreadTopic(String threadTopic) {
            mThreadTopic = threadTopic;
            return this;
        }

        public Builder withConversationId(String conversationId) {
            mConversationId = conversationId;
            return this;
        }

        public Builder withConversationIndex(String conversationIndex) {
            mConversationIndex = conversationIndex;
            return this;
        }

        public Builder withToList(String toList) {
            mToList = toList;
            return this;
        }

        public Builder withCcList(String ccList) {
            mCcList = ccList;
            return this;
        }

        public Builder withTimestamp(long timestamp) {
            mTimestamp = timestamp;
            return this;
        }

        public Builder withDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public Builder withFromList(String fromList) {
            mFromList = fromList;
            return this;
        }

        public Builder withFlags(int flags) {
            mFlags = flags;
            return this;
        }

        public Builder withReplyToList(String replyToList) {
            mReplyToList = replyToList;
            return this;
        }

        public Builder withSubject(String subject) {
            mSubject = subject;
            return this;
        }

        public Builder withSnippet(String snippet) {
            mSnippet = snippet;
            return this;
        }

        public FetchEmailItem build() {
            return new FetchEmailItem(this);
        }
    }
}

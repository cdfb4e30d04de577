package com.brivirix.hd3.domain.entity;

/**
 * The body of a message.
 */
public class BodyEntity {
    private long mId = -1;
    private String mHtmlContent;
    private String mTextContent;
    private String mHtmlReply;
    private String mTextReply;
    private String mIntroText;
    private long mSourceKey = -1;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getHtmlContent() {
        return mHtmlContent;
    }

    public void setHtmlContent(String htmlContent) {
        mHtmlContent = htmlContent;
    }

    public String getTextContent() {
        return mTextContent;
    }

    public void setTextContent(String textContent) {
        mTextContent = textContent;
    }

    public String getHtmlReply() {
        return mHtmlReply;
    }

    public void setHtmlReply(String htmlReply) {
        mHtmlReply = htmlReply;
    }

    public String getTextReply() {
        return mTextReply;
    }

    public void setTextReply(String textReply) {
        mTextReply = textReply;
    }

    public String getIntroText() {
        return mIntroText;
    }

    public void setIntroText(String introText) {
        mIntroText = introText;
    }

    /** Id of the message this one replies to or forwards; -1 = none. */
    public long getSourceKey() {
        return mSourceKey;
    }

    public void setSourceKey(long sourceKey) {
        mSourceKey = sourceKey;
    }
}

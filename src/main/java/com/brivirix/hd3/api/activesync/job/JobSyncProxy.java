package com.brivirix.hd3.api.activesync.job;

import com.brivirix.hd3.domain.entity.PolicyEntity;

import java.util.Locale;

/**
 * The options of EAS Sync / ItemOperations requests, as the handler's settings and the account's
 * policy decide them.
 */
public class JobSyncProxy {
    /** Largest WindowSize EAS allows. */
    public static final int MAX_WINDOW_SIZE = 512;
    static final int EMAIL_WINDOW_SIZE = 10;
    static final int PIM_WINDOW_SIZE = 8;

    /** AirSyncBase body types. */
    static final int BODY_TYPE_PLAIN = 1;
    static final int BODY_TYPE_HTML = 2;
    static final int BODY_TYPE_MIME = 4;

    private JobSyncProxy() {
    }

    /** What the sync handler decides for the request. */
    public interface ConfigureCallBack {
        /** FilterType of the email sync window, at most maxLookback. */
        int getEmailFilter(int maxLookback);

        /** Body type to request, given the preferred one. */
        int getBodyType(int bodyPreference);

        int getBodyTruncateSize();

        /** FilterType of the calendar sync window, at most maxLookback (0 = no limit). */
        int getCalendarFilter(int maxLookback);

        /** 0 text, 1 HTML, 2 MIME. */
        int getMessageFormat();
    }

    public static class Configure {
        final ConfigureCallBack mCallBack;
        final PolicyEntity mPolicy;
        final boolean mLimitedSync;
        final int mWindowSizeVariable;
        final boolean mHtmlEmail;

        String mCollectionName;
        int mFilterType;
        int mBodyType = BODY_TYPE_PLAIN;
        /** 0 = the whole body. */
        int mTruncationSize;
        int mBaseWindowSize = EMAIL_WINDOW_SIZE;

        /** Options of a collection Sync. */
        public Configure(ConfigureCallBack callBack, PolicyEntity policy, boolean limitedSync, int fatalRetryCount,
                         boolean conversationMode, int windowSizeVariable, boolean focusedInboxSupported) {
            mCallBack = callBack;
            mPolicy = policy;
            mLimitedSync = limitedSync;
            mWindowSizeVariable = windowSizeVariable;
            mHtmlEmail = policy == null || !policy.getDontAllowHtml();
        }

        /** Options of a fetch of single items. */
        public Configure(ConfigureCallBack callBack, PolicyEntity policy, boolean htmlEmail, int windowSizeVariable) {
            mCallBack = callBack;
            mPolicy = policy;
            mLimitedSync = false;
            mWindowSizeVariable = windowSizeVariable;
            mHtmlEmail = htmlEmail;
        }

        /**
         * Sets the options for a collection class ("Email", "Calendar", "Contacts", "Tasks", "Notes", "SMS").
         */
        public void config(String collectionName, String serverType) {
            mCollectionName = collectionName;
            if ("Email".equals(collectionName)) {
                mFilterType = mCallBack.getEmailFilter(mPolicy == null ? 0 : mPolicy.getMaxEmailLookback());
                final int format = mCallBack.getMessageFormat();
                final int preference;
                if (format >= 2 && mHtmlEmail) {
                    preference = BODY_TYPE_MIME;
                } else if (format == 1 && mHtmlEmail) {
                    preference = BODY_TYPE_HTML;
                } else {
                    preference = BODY_TYPE_PLAIN;
                }
                mBodyType = mCallBack.getBodyType(preference);
                mTruncationSize = mCallBack.getBodyTruncateSize();
                mBaseWindowSize = EMAIL_WINDOW_SIZE;
            } else if ("Calendar".equals(collectionName)) {
                mFilterType = mCallBack.getCalendarFilter(0);
                mBodyType = mCallBack.getBodyType(mHtmlEmail ? BODY_TYPE_HTML : BODY_TYPE_PLAIN);
                mTruncationSize = 0;
                mBaseWindowSize = PIM_WINDOW_SIZE;
            } else {
                mFilterType = 0;
                mBodyType = BODY_TYPE_PLAIN;
                mTruncationSize = 0;
                mBaseWindowSize = PIM_WINDOW_SIZE;
            }
        }

        /** Switches to fetching whole HTML bodies. */
        public void htmlFetchConfig() {
            mBodyType = BODY_TYPE_HTML;
            mTruncationSize = 0;
        }

        /** Falls back from MIME to HTML/plain bodies; false when MIME was not requested. */
        boolean fallbackFromMime() {
            if (mBodyType != BODY_TYPE_MIME) {
                return false;
            }
            mBodyType = mHtmlEmail ? BODY_TYPE_HTML : BODY_TYPE_PLAIN;
            return true;
        }

        public String fetchLogString() {
            return String.format(Locale.US, "[class:%s, bodyType:%d, truncation:%d, window:%d]",
                    mCollectionName, mBodyType, mTruncationSize, getWindowSize());
        }

        /** WindowSize of the request: 1 for a limited sync, otherwise {@link #windowSize} of the class's size. */
        public int getWindowSize() {
            if (mLimitedSync) {
                return 1;
            }
            return windowSize(mBaseWindowSize, mWindowSizeVariable);
        }
    }

    /**
     * A sync window (EAS, EWS and Gmail alike): the base size doubled for each step of the window-size
     * variable, up to {@link #MAX_WINDOW_SIZE}.
     */
    public static int windowSize(int baseWindowSize, int windowSizeVariable) {
        if (windowSizeVariable <= 1) {
            return baseWindowSize;
        }
        if (windowSizeVariable >= 10) {
            return MAX_WINDOW_SIZE;
        }
        return Math.min(MAX_WINDOW_SIZE, baseWindowSize << (windowSizeVariable - 1));
    }
}

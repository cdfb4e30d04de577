package com.brivirix.hd3.api.ews.job;

/**
 * Options of an EWS SyncFolderItems request.
 */
public class EWSJobSyncProxy {
    /** Largest window (MaxChangesReturned) asked for. */
    public static final int MAX_WINDOW_SIZE = 512;

    private EWSJobSyncProxy() {
    }

    public static class Config {
        private final int mDefaultWindowSize;
        private final int mWindowSizeVariable;
        private final int mLimitedWindowSize;
        private final boolean mLimitedSync;

        /**
         * @param defaultWindowSize  items per request normally
         * @param windowSizeVariable growth step of the window when the server keeps reporting more
         * @param limitedWindowSize  items per request of a limited sync
         */
        public Config(int defaultWindowSize, int windowSizeVariable, int limitedWindowSize, boolean limitedSync) {
            mDefaultWindowSize = defaultWindowSize;
            mWindowSizeVariable = windowSizeVariable;
            mLimitedWindowSize = limitedWindowSize;
            mLimitedSync = limitedSync;
        }

        /** The window doubles for each step of the variable, up to {@link #MAX_WINDOW_SIZE}. */
        public int getWindowSize() {
            if (mLimitedSync) {
                return mLimitedWindowSize;
            }
            if (mWindowSizeVariable <= 1) {
                return mDefaultWindowSize;
            }
            if (mWindowSizeVariable >= 10) {
                return MAX_WINDOW_SIZE;
            }
            return Math.min(MAX_WINDOW_SIZE, mDefaultWindowSize << (mWindowSizeVariable - 1));
        }
    }
}

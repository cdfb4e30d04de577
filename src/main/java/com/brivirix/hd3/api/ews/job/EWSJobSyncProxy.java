package com.brivirix.hd3.api.ews.job;

import com.brivirix.hd3.api.activesync.job.JobSyncProxy;

/**
 * Options of an EWS SyncFolderItems request.
 */
public class EWSJobSyncProxy {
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

        /** The limited window for a limited sync, else {@link JobSyncProxy#windowSize}. */
        public int getWindowSize() {
            if (mLimitedSync) {
                return mLimitedWindowSize;
            }
            return JobSyncProxy.windowSize(mDefaultWindowSize, mWindowSizeVariable);
        }
    }
}

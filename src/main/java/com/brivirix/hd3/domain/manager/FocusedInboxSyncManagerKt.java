// Stand-in for the focused-inbox service: its manager supports nothing, so the mail sync runs without focused info.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.List;

public final class FocusedInboxSyncManagerKt {
    private static final FocusedInboxSyncManager NO_SUPPORT = new FocusedInboxSyncManager() {
        @Override
        public int beginSync() {
            return 0;
        }

        @Override
        public int progressSync() {
            return 0;
        }

        @Override
        public int endSync() {
            return 0;
        }

        @Override
        public boolean isNeedToSync() {
            return false;
        }

        @Override
        public boolean isSupport() {
            return false;
        }

        @Override
        public void fillFocusedInfo(List<MessageEntity> messages) {
        }
    };

    private FocusedInboxSyncManagerKt() {
    }

    public static FocusedInboxSyncManager getNoSupportInboxManager() {
        return NO_SUPPORT;
    }
}

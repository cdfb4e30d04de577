package com.brivirix.hd3.api.base.job;

import java.util.List;

/**
 * Keeps track of local changes that were sent to the server, so they can be cleared once the
 * server accepted them.
 */
public interface UpSyncManager {
    /** Remembers the last local change id before the changes are collected. */
    void checkLastId();

    /** Records local item ids whose updates the server accepted. */
    void addSuccessUpdateIds(List<Long> itemIds);

    /** Records local item ids whose deletions the server accepted. */
    void addSuccessDeleteIds(List<Long> itemIds);

    /** Clears the accepted changes up to the remembered id. */
    void upsyncSuccessful();
}

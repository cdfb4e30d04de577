package com.brivirix.hd3.api.base.job;

import com.brivirix.hd3.domain.model.ServerId;

import java.util.List;

/**
 * The engine's side of a collection sync, as the protocol jobs and the sync handlers see it:
 * its sync state, counters of what the last pass changed, and its up-sync state.
 */
public interface BaseJobSyncAdapter {
    String getCollectionName();

    /** Current sync key of the collection; null when it has none. */
    String getSyncKey();

    boolean isSyncable();

    void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess);

    boolean hasMoreItemToSync();

    boolean isLimitedMaximumLooping();

    String getUpLogs();

    boolean isNewMailNotify();

    int getTotalChangeCount();

    int getAddCount();

    int getUpdateCount();

    int getDeleteCount();

    boolean isAllowRubus();

    int getRubusCount();

    int getAttachmentCount();

    void setServerMoreAvailableState(boolean moreAvailable);

    boolean getServerMoreAvailableState(int status);

    void setErrorDetails(String errorDetails);

    String getErrorDetails();

    boolean isOnlyUpSync();

    void setOnlyUpSync(boolean onlyUpSync);

    /** Items whose HTML body has to be fetched after this pass. */
    List<ServerId> needToFetchHtmlItems();
}

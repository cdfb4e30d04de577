/*
 * Runs a collection's initial Sync round. Nothing is sent up, because every item-list getter
 * returns null. The reply goes to a parser whose add, change, delete and response hooks all do
 * nothing, so only the base parser's handling of the reply has any effect. isSyncable and
 * onCommandPrepare report false, while reloadFolderList must never be reached.
 */
package com.brivirix.hd3.engine.adapter;

import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.engine.eas.handler.EasSyncHandler;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class InitialSyncJobSyncAdapter extends AbstractJobSyncAdapter {

    /**
     * Supplied by the caller and reported unchanged as the collection name.
     */
    private String mClassName;

    public InitialSyncJobSyncAdapter(EasSyncHandler handler, String className) {
        super(handler);
        mClassName = className;
    }

    @Override
    public List<AddElement> getAddItemList() {
        // These getters return null rather than an empty list, so callers must handle null.
        return null;
    }

    @Override
    public List<ChangeElement> getChangeItemList() {
        return null;
    }

    @Override
    public List<DeleteElement> getDeleteItemList() {
        return null;
    }

    @Override
    public List<DeleteAndAddItem> getDeleteAndAddItemList() {
        return null;
    }

    @Override
    public boolean parse(String mailboxServerId, TopLevelElement syncElement) throws IOException {
        // The cast fails with a ClassCastException if the element is not a SyncElement.
        InitialSyncJobSyncParser parser = new InitialSyncJobSyncParser((SyncElement)syncElement, this);
        // The result is whatever the base parser's parse returns for this mailbox.
        return parser.parse(mailboxServerId);
    }

    @Override
    public String getCollectionName() {
        return mClassName;
    }

    @Override
    public void cleanup(boolean wasInterrupted, boolean hasMoreAvailable, boolean isSuccess) {
        // skip
    }

    @Override
    public boolean isSyncable() {
        // Reports false, so this adapter is not treated as a syncable collection.
        return false;
    }

    @Override
    public void wipe() {

    }

    @Override
    public void wipeAll() {

    }

    @Override
    public boolean onCommandPrepare() {
        // The base preparation runs, but the result is false in every case.
        super.onCommandPrepare();
        return false;
    }

    @Override
    public void onCommandExecuted() {

    }

    @Override
    public int reloadFolderList(@NotNull final AccountEntity account) {
        // Throws the exception that NPDebug.shouldNotBeHere builds, so a folder reload must never
        // be routed to this adapter.
        throw NPDebug.shouldNotBeHere();
    }

    @Override
    public String getUpLogs() {
        return "";
    }

    /**
     * Every item hook is empty, so any adds, changes or deletes in the reply are dropped rather
     * than stored.
     */
    private static class InitialSyncJobSyncParser extends AbstractJobSyncParser {

        public InitialSyncJobSyncParser(SyncElement syncElement, AbstractJobSyncAdapter adapter) throws IOException {
            super(syncElement, adapter);
        }

        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
        }

        @Override
        public void commandDeletes(DeleteElement[] deletes) throws IOException {
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] softDeletes) throws IOException {
        }

        @Override
        public void commandChanges(ChangeElement[] changes) throws IOException {
            // skip
        }

        @Override
        public void responseAdds(AddElement[] adds) throws IOException {
            // skip
        }

        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {
            // skip
        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement[] softdeletes) throws IOException {

        }

        @Override
        public void responseUpdates(ChangeElement[] changes) throws IOException {
        }

        @Override
        protected PreemptiveSyncParser getPreemptiveSyncParser() {
            // No preemptive parser is supplied for this parser.
            return null;
        }

        @Override
        public void commit(int statusCode) throws IOException {
        }
    }
}

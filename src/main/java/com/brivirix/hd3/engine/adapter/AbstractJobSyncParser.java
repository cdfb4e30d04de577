/*
 * Reads one collection's part of a Sync response and turns it into calls on abstract handlers for
 * server commands and for replies to the client's own changes. parse takes the sync key, status
 * and more-available flag from the SyncElement, decides whether the run is an initial sync and
 * whether the caller should loop, then dispatches each non-empty element group in a fixed order.
 * After the subclass's commit, a changed sync key is written through the mailbox repository.
 * Handler, mailbox, context and domain factory all come from the AbstractJobSyncAdapter passed in,
 * so that adapter's state must be set up first.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.NxAttribute;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.engine.ProtocolType;
import com.brivirix.hd3.engine.SyncHandler;

import java.io.IOException;

public abstract class AbstractJobSyncParser {

    protected final AbstractJobSyncAdapter mAdapter;
    private final SyncHandler mHandler;
    private final SyncElement mSyncElement;
    private final MailboxEntity mMailbox;
    protected final Context mContext;
    private final DomainFactory mDomainFactory;
    private boolean mLooping;
    private final MailboxRepository mMailboxRepository;

    public AbstractJobSyncParser(SyncElement topLevelElement, AbstractJobSyncAdapter adapter) throws IOException {
        mAdapter = adapter;
        mHandler = adapter.mHandler;
        mMailbox = adapter.mMailbox;
        mContext = adapter.mContext;
        mDomainFactory = adapter.mHandler.getDomainFactory();
        mMailboxRepository = mDomainFactory.getMailboxRepository();
        mSyncElement = topLevelElement;
    }

    public abstract void commandAdds(AddElement[] adds) throws IOException;

    public abstract void commandDeletes(DeleteElement[] deletes) throws IOException;

    public abstract void commandSoftDeletes(SoftDeleteElement[] deletes) throws IOException;

    public abstract void commandChanges(ChangeElement[] changes) throws IOException;

    public abstract void responseAdds(AddElement[] add) throws IOException;

    public abstract void responseDeletes(DeleteElement[] delete) throws IOException;

    public abstract void responseSoftDeletes(SoftDeleteElement[] softDeletes) throws IOException;

    public abstract void responseUpdates(ChangeElement[] changes) throws IOException;

    protected abstract PreemptiveSyncParser getPreemptiveSyncParser();

    public abstract void commit(int status) throws IOException;

    public boolean isLooping() {
        return mLooping;
    }

    public String getRequestedBodyType() {
        // Returns null when the response carries no such attribute.
        NxAttribute type = mSyncElement.getAttribute("NxRequestedBodyType");
        if (type != null) {
            return type.getValue();
        }
        return null;
    }

    public int getRequestedBodySize() {
        // Gives -1 when the attribute is missing; a non-numeric value makes parseInt throw
        // NumberFormatException.
        NxAttribute attribute = mSyncElement.getAttribute("NxRequestedBodySize");

        if (attribute != null) {
            return Integer.parseInt(attribute.getValue());
        }
        return -1;
    }

    /**
     * Returns whether the server reports more data, and false right away on an urgent stop.
     * isLooping is reset on every call and reflects only the latest parse.
     */
    public boolean parse(String collectionId) throws IOException {
        // We start with status and syncKey unknown; they must be parsed
        boolean moreAvailable = false;
        boolean newSyncKey = false;

        mLooping = false;

        String newKey = null;
        boolean mailboxUpdated = false;

        CollectionIdElement asCollectionId = CollectionIdElement.createInstance(collectionId);

        SyncKeyElement asSyncKey = SyncElement.getSyncKey(mSyncElement, asCollectionId);

        // commands.
        AddElement[] commandAdds = SyncElement.getCommandAdd(mSyncElement, asCollectionId);
        DeleteElement[] commandDeletes = SyncElement.getCommandDelete(mSyncElement, asCollectionId);
        SoftDeleteElement[] commandSoftDeletes = SyncElement.getCommandSoftDelete(mSyncElement, asCollectionId);
        ChangeElement[] commandChanges = SyncElement.getCommandChange(mSyncElement, asCollectionId);

        // responses
        AddElement[] responseAdds = SyncElement.getResponseAdd(mSyncElement, asCollectionId);
        DeleteElement[] responseDeletes = SyncElement.getResponseDelete(mSyncElement, asCollectionId);
        ChangeElement[] responseChanges = SyncElement.getResponseChange(mSyncElement, asCollectionId);

        boolean isInitialSync = false;

        StatusElement status = SyncElement.getStatus(mSyncElement, asCollectionId);

        // Without a Status element the collection is treated as status 1 when commit is called.
        int statusCode = 1;
        if (status != null) {
            statusCode = status.enumValue();
        }

        ProtocolType protocol = mHandler.getProtocolType();
        if (protocol == ProtocolType.ActiveSync) {
            // getSyncKey may first replace a null key with "0". On an initial ActiveSync sync,
            // moreAvailable depends only on a successful status, not on any MoreAvailable element,
            // so the caller syncs again with the new key.
            if (mAdapter.getSyncKey().equals("0")) {
                // A sync key of "0" means this is the initial sync
                if (status != null && (status.enumValue() == StatusElement.SUCCESS.enumValue())) {
                    moreAvailable = true;
                }
                isInitialSync = true;
            } else {
                moreAvailable = SyncElement.moreAvailable(mSyncElement, asCollectionId);
            }
        } else {
            moreAvailable = SyncElement.moreAvailable(mSyncElement, asCollectionId);
        }

        // Record a new or unchanged SyncKey, but don't save it yet
        if (asSyncKey != null) {
            LogTimber.tag("Adapter").v("Parsed key for " + mMailbox.getDisplayName() + ": " + asSyncKey.value());

            // Keep track of our expected new key, but don't save it
            if (!TextUtils.equals(asSyncKey.value(), mMailbox.getSyncKey())) {
                // Set the key in the adapter; it is written to the DB
                // after commit
                mAdapter.setSyncKey(asSyncKey.value(), true);
                newKey = asSyncKey.value();
                mailboxUpdated = true;
                newSyncKey = true;
            }
        }

        // For example, if moreAvailable is true and the key came back unchanged, mLooping becomes
        // true; if a new key arrived, the caller continues with that key and mLooping stays false.
        if (moreAvailable) {
            // Loop only when the server has more data but no new sync key arrived
            if (!newSyncKey) {
                mLooping = true;
            }
        }

        // Apply item changes unless this is the initial sync
        if (!isInitialSync) {
            // The preemptive parser may replace responseAdds using the command changes, so it runs
            // before any handler sees either array.
            PreemptiveSyncParser preemptiveParser = getPreemptiveSyncParser();
            if (preemptiveParser != null) {
                responseAdds = preemptiveParser.parsePreemptive(commandChanges, responseAdds);
            }

            // Command groups run as changes, deletes, soft deletes and then adds, and the response
            // groups follow as adds, updates and deletes; null or empty groups are skipped.
            if (isExistItem(commandChanges)) {
                commandChanges(commandChanges);
            }
            if (isExistItem(commandDeletes)) {
                commandDeletes(commandDeletes);
            }
            if (isExistItem(commandSoftDeletes)) {
                commandSoftDeletes(commandSoftDeletes);
            }
            if (isExistItem(commandAdds)) {
                commandAdds(commandAdds);
            }
            if (isExistItem(responseAdds)) {
                responseAdds(responseAdds);
            }
            if (isExistItem(responseChanges)) {
                responseUpdates(responseChanges);
            }
            if (isExistItem(responseDeletes)) {
                responseDeletes(responseDeletes);
            }
        }

        // Returning here skips commit and the repository write, so any new key stays only on the
        // in-memory mailbox.
        if (mAdapter.isUrgencyStop()) {
            return false;
        }

        commit(statusCode);

        if (mailboxUpdated) {
            // Runs only after commit has handled the items, so the stored key moves forward only
            // once the batch is committed.
            mMailboxRepository.updateSyncKey(mMailbox, newKey, true);
        }
        LogTimber.v("Returning moreAvailable = " + moreAvailable);
        return moreAvailable;
    }

    boolean isExistItem(ContainerElement[] element) {
        // True only for a non-null array with at least one element.
        return element != null && element.length > 0;
    }
}

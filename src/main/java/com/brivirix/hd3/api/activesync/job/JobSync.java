package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.FetchRequest;
import com.brivirix.hd3.engine.adapter.AbstractJobSyncAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Sync of one collection: sends the adapter's local changes and hands the server's changes to it.
 */
public class JobSync extends Job {
    private static final String TAG = "EasJobSync";
    /** Sync status: invalid sync key; the collection starts over from "0". */
    static final int STATUS_INVALID_SYNC_KEY = 3;
    /** Sync status: protocol error (e.g. an option the server does not take). */
    static final int STATUS_PROTOCOL_ERROR = 4;
    /** Sync status: the folder hierarchy changed; a FolderSync is needed. */
    static final int STATUS_FOLDER_HIERARCHY_CHANGED = 12;

    final BaseJobSyncAdapter mAdapter;
    final String mServerId;
    final JobSyncProxy.Configure mConfigure;
    final double mProtocolVersion;
    final MailboxEntity mMailbox;

    /** Set by the exchange: the response said MoreAvailable. */
    boolean mMoreAvailable;
    /** Set by the exchange: the server answered with the sync key it was sent. */
    boolean mLooping;
    /** Set by the exchange: items of the response that need a separate fetch. */
    final List<FetchRequest> mFetchRequests = new ArrayList<>();

    public JobSync(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter, String serverId, int mailboxType,
                   int mailboxFlags, JobSyncProxy.Configure configure, double protocolVersion, AccountEntity account,
                   MailboxEntity mailbox, HostAuthEntity hostAuth, FocusedInboxSyncManager prioritySyncManager,
                   DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "Sync");
        mAdapter = adapter;
        mServerId = serverId;
        mConfigure = configure;
        mProtocolVersion = protocolVersion;
        mMailbox = mailbox;
    }

    /**
     * Sends the sync key, the options of {@link #mConfigure} and the adapter's local adds, changes and
     * deletes, and hands the server's answer to the adapter. An invalid sync key (3) makes the adapter
     * start over from "0" (reported as success with more to sync, until the adapter's recovery limit).
     */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final AbstractJobSyncAdapter adapter = (AbstractJobSyncAdapter) mAdapter;
        mMoreAvailable = false;
        mLooping = false;
        mFetchRequests.clear();

        final String syncKey = adapter.getSyncKey();
        adapter.onCommandPrepare();
        final TopLevelElement response = send(auth, buildRequest(adapter, syncKey));
        if (response == null) {
            // nothing changed on either side
            adapter.cleanup(false, false, true);
            adapter.onCommandExecuted();
            return 1;
        }
        if (!(response instanceof SyncElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Sync: unexpected response " + response.tag());
        }
        final SyncElement sync = (SyncElement) response;
        final StatusElement status = SyncElement.getStatus(sync, CollectionIdElement.createInstance(mServerId));
        final int statusCode = status == null ? 1 : status.enumValue();
        if (statusCode == 1) {
            sync.setAttribute("NxRequestedBodyType", String.valueOf(mConfigure.mBodyType));
            sync.setAttribute("NxRequestedBodySize", String.valueOf(mConfigure.mTruncationSize));
            mMoreAvailable = adapter.parse(mServerId, sync);
            mLooping = adapter.isLooping();
            adapter.cleanup(false, mMoreAvailable, true);
            adapter.onCommandExecuted();
            return statusCode;
        }
        LogTimber.tag(TAG, account.getId()).w("Sync of %s: status %d (key %s)", mServerId, statusCode, syncKey);
        adapter.cleanup(true, false, false);
        if (statusCode == STATUS_INVALID_SYNC_KEY && !adapter.isMaximumRecoveryCount()) {
            adapter.wipeAndInitSyncKey();
            mDomainFactory.getMailboxRepository().updateSyncKey(mMailbox, "0", false);
            mMoreAvailable = true;
            return 1;
        }
        if (statusCode == STATUS_FOLDER_HIERARCHY_CHANGED) {
            adapter.reloadFolderList(account);
        }
        return statusCode;
    }

    private SyncElement buildRequest(AbstractJobSyncAdapter adapter, String syncKey) {
        final boolean initialSync = "0".equals(syncKey);
        final String ns = AirSync.NAMESPACE;
        final CollectionElement collection = new CollectionElement();
        if (mProtocolVersion < 12.0) {
            collection.addString(ns, "Class", adapter.getCollectionName());
        }
        collection.addString(ns, "SyncKey", syncKey);
        collection.addString(ns, "CollectionId", mServerId);
        if (!initialSync) {
            collection.addString(ns, "GetChanges", adapter.isOnlyUpSync() ? "0" : "1");
            collection.addString(ns, "WindowSize", String.valueOf(mConfigure.getWindowSize()));
            collection.addChild(buildOptions(adapter.getCollectionName()));
            final CommandsElement commands = buildCommands(adapter);
            if (!commands.children().isEmpty()) {
                collection.addChild(commands);
            }
        }
        final AirSync.CollectionsElement collections = new AirSync.CollectionsElement();
        collections.addChild(collection);
        final SyncElement sync = new SyncElement();
        sync.addChild(collections);
        return sync;
    }

    private ContainerElement buildOptions(String collectionName) {
        final ContainerElement options = new ContainerElement(AirSync.NAMESPACE, "Options");
        if ("Email".equals(collectionName) || "Calendar".equals(collectionName)) {
            options.addString(AirSync.NAMESPACE, "FilterType", String.valueOf(mConfigure.mFilterType));
        }
        if (mProtocolVersion >= 12.0) {
            final ContainerElement preference = new ContainerElement(AirSyncBase.NAMESPACE, "BodyPreference");
            preference.addString(AirSyncBase.NAMESPACE, "Type", String.valueOf(mConfigure.mBodyType));
            if (mConfigure.mTruncationSize > 0) {
                preference.addString(AirSyncBase.NAMESPACE, "TruncationSize", String.valueOf(mConfigure.mTruncationSize));
            }
            options.addChild(preference);
        }
        if (mConfigure.mBodyType == JobSyncProxy.BODY_TYPE_MIME) {
            options.addString(AirSync.NAMESPACE, "MIMESupport", "2");
        }
        return options;
    }

    /** The adapter's local changes: deletes (also of the items sent again as adds), adds, changes. */
    private CommandsElement buildCommands(AbstractJobSyncAdapter adapter) {
        final List<Element> adds = new ArrayList<>(orEmpty(adapter.getAddItemList()));
        final List<Element> changes = new ArrayList<>(orEmpty(adapter.getChangeItemList()));
        final List<Element> deletes = new ArrayList<>(orEmpty(adapter.getDeleteItemList()));
        for (DeleteAndAddItem item : orEmpty(adapter.getDeleteAndAddItemList())) {
            deletes.add(item.getDeleteItem());
            adds.add(item.getAddItem());
        }
        if (adapter.isSupportChildUpSyncItem()) {
            changes.addAll(orEmpty(adapter.getChildChangeItemList()));
            deletes.addAll(orEmpty(adapter.getChildDeleteItemList()));
        }
        final CommandsElement commands = new CommandsElement();
        for (List<Element> list : List.of(deletes, adds, changes)) {
            for (Element element : list) {
                commands.addChild(element);
            }
        }
        return commands;
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public boolean isSuccess(int statusCode) {
        return statusCode == 1;
    }

    public boolean isMoreAvailable() {
        return mMoreAvailable;
    }

    public boolean isLooping() {
        return mLooping;
    }

    /**
     * After a protocol error on a sync that asked for MIME bodies, switches to HTML/plain bodies.
     *
     * @return true when the sync should be run again
     */
    public boolean checkProtocolErrorDuringSyncMIME(int statusCode, String collectionName) {
        return statusCode == STATUS_PROTOCOL_ERROR && "Email".equals(collectionName) && mConfigure.fallbackFromMime();
    }

    /**
     * Items of the last response of an email collection that must be fetched on their own.
     */
    public List<FetchRequest> canFetchItems(AccountEntity account, String collectionName, long mailboxId) {
        final List<FetchRequest> items = new ArrayList<>();
        if (!"Email".equals(collectionName) || mMailbox.getId() != mailboxId) {
            return items;
        }
        items.addAll(mFetchRequests);
        return items;
    }
}

package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.activesync.protocol.request.RequestPing;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.Ping;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Ping: the server holds the request until one of the folders changes or the heartbeat ends.
 * Status 1 = no changes, 2 = changes in {@link #getChangedFolders()}, 5 = heartbeat out of range (the server's
 * limit in {@link #getHeartbeat()}), 6 = too many folders (limit in {@link #getMaxFolders()}), 7 = folder sync
 * needed.
 */
public class JobPing extends Job {
    private static final String NS = Ping.NAMESPACE;

    private final int mHeartbeat;
    /** Folder server id -> class ("Email", "Calendar", ...). */
    private final Map<String, String> mFolders;
    private final List<String> mChangedFolders = new ArrayList<>();
    private int mServerHeartbeat;
    private int mMaxFolders;

    public JobPing(Context context, CommandNotifier notifier, DomainFactory domainFactory, int heartbeat,
                   Map<String, String> folders) {
        super(context, notifier, domainFactory, "Ping");
        mHeartbeat = heartbeat;
        mFolders = folders;
    }

    @Override
    protected EasRequest newRequest(Properties auth, byte[] body) {
        return new RequestPing(auth, body, mHeartbeat);
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final Ping.PingElement request = new Ping.PingElement();
        request.addString(NS, "HeartbeatInterval", String.valueOf(mHeartbeat));
        final ContainerElement folders = request.addChild(new ContainerElement(NS, "Folders"));
        for (Map.Entry<String, String> entry : mFolders.entrySet()) {
            final ContainerElement folder = folders.addChild(new ContainerElement(NS, "Folder"));
            folder.addString(NS, "Id", entry.getKey());
            folder.addString(NS, "Class", entry.getValue());
        }
        final TopLevelElement response = send(auth, request);
        if (!(response instanceof Ping.PingElement) || ((Ping.PingElement) response).mStatus == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "Ping: no status");
        }
        final Ping.PingElement ping = (Ping.PingElement) response;
        if (ping.mFolders != null) {
            for (Element folder : ping.mFolders.children()) {
                if (folder instanceof StringElement) {
                    mChangedFolders.add(((StringElement) folder).value());
                }
            }
        }
        mServerHeartbeat = ping.mHeartbeatInterval == null ? 0 : intValue(ping.mHeartbeatInterval.value());
        mMaxFolders = ping.mMaxFolders == null ? 0 : intValue(ping.mMaxFolders.value());
        return intValue(ping.mStatus.value());
    }

    /** Server ids of the folders that changed (status 2). */
    public List<String> getChangedFolders() {
        return mChangedFolders;
    }

    /** The heartbeat the server allows (status 5); 0 when it gave none. */
    public int getHeartbeat() {
        return mServerHeartbeat;
    }

    /** The number of folders the server allows (status 6); 0 when it gave none. */
    public int getMaxFolders() {
        return mMaxFolders;
    }
}

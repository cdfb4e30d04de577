package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.engine.AbstractSyncHandler;

import java.util.Properties;

/**
 * The connection of an EAS op that runs outside a sync handler: the connection properties
 * AbstractSyncHandler.getAuth builds from the account and its host auth, and its watchdog for each request.
 */
public final class EasConnection extends AbstractSyncHandler {

    EasConnection(Context context, AccountEntity account, HostAuthEntity hostAuth, CommandAlarm commandAlarm,
                  DomainFactory domainFactory) {
        super(context, account, hostAuth, commandAlarm, domainFactory);
    }

    /** The connection of the account's own host auth. */
    public EasConnection(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
    }

    /** The connection properties, with the account's policy key. */
    public Properties auth() {
        return getAuth(true);
    }
}

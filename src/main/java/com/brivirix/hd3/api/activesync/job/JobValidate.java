package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.Properties;

/**
 * FolderSync with key "0" that only checks that the server takes the credentials and the device; it stores
 * nothing. Returns the FolderSync status (1 ok; 142-144 the device must be provisioned).
 */
public class JobValidate extends Job {
    private static final String NS = "FolderHierarchy";

    public JobValidate(Context context, CommandNotifier notifier, DomainFactory domainFactory) {
        super(context, notifier, domainFactory, "FolderSync");
    }

    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException {
        final TopLevelElement request = new TopLevelElement(NS, "FolderSync");
        request.addString(NS, "SyncKey", "0");
        final TopLevelElement response = send(auth, request);
        if (response == null) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "FolderSync: empty response");
        }
        return intValue(response.childValue(NS, "Status"));
    }
}

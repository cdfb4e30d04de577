package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.List;

/**
 * Folder hierarchy of an EWS account, with the folders other users shared with it.
 */
public class EWSSharedFolder {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EWSSharedFolder(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /**
     * Syncs the folders of the class; the result goes to the callback.
     *
     * @param sharedFolders the shared folders to sync; null = all the account knows
     * @return 0 on success, else the status of the failure
     */
    public int syncFolderHierarchy(EWSClassType classType, List<EWSSharedFolderInfo> sharedFolders, AccountEntity account,
                                   HostAuthEntity hostAuth, JobFolderHierarchyDelegate.Callback callback) {
        throw new UnsupportedOperationException("EWS client not written yet");
    }
}

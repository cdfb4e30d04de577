package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.List;
import java.util.Map;

/**
 * EWS GetFolder with the PermissionSet of folders: the signed-in user's rights on each.
 */
public class EWSPermissions {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final EWSClassType mClassType;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EWSPermissions(Context context, AccountEntity account, EWSClassType classType, CommandAlarm commandAlarm,
                          DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mClassType = classType;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /** @return the permission of each folder the server answered for; null when the request failed */
    public Map<EWSSharedFolderInfo.FolderId, NxFolderPermission> get(List<PermissionFolderInfo> folders) throws EWSCommonException {
        throw new UnsupportedOperationException("EWS client not written yet");
    }
}

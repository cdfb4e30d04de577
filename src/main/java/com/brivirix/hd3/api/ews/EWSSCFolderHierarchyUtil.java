package com.brivirix.hd3.api.ews;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.event.BatchEventOperation;
import com.brivirix.hd3.domain.repository.CalendarRepository;

import java.util.Collections;

/**
 * Local bookkeeping of an account's EWS shared calendar folders.
 */
public class EWSSCFolderHierarchyUtil {
    private final AccountEntity mAccount;
    private final CalendarRepository mCalendarRepository;

    public EWSSCFolderHierarchyUtil(Context context, AccountEntity account, DomainFactory domainFactory) {
        mAccount = account;
        mCalendarRepository = domainFactory.getCalendarRepository();
    }

    /** Stores the calendar access level of the shared folder with that EWS id. */
    public void updatePermission(int accessLevel, String folderUniqueId) {
        mCalendarRepository.safeBatchExecute(Collections.singletonList(
                new BatchEventOperation.UpdateAccessLevelByServerId(folderUniqueId, accessLevel, mAccount.getId())));
    }
}

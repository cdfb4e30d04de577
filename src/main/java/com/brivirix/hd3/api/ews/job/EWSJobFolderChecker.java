package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.EWSSCFolderHierarchyUtil;
import com.brivirix.hd3.api.ews.ops.EWSPermissions;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.status.calendar.CalendarAccessLevel;

import org.w3c.dom.Element;

import java.util.List;
import java.util.Properties;

/**
 * EWS GetFolder of one folder: checks it still exists and stores its current permissions.
 */
public class EWSJobFolderChecker {
    private final Context mContext;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;
    private final MailboxEntity mMailbox;

    public EWSJobFolderChecker(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                               AccountEntity account, MailboxEntity mailbox) {
        mContext = context;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
        mMailbox = mailbox;
    }

    /** @return 0 when the folder exists (its permission stored), else the status of the failure */
    public int run(AccountEntity account, Properties auth) throws JobCommonException {
        final List<Element> messages = new EwsRequest("GetFolder", auth, String.format(EWSPermissions.GET_FOLDER,
                EwsRequest.folderId(mMailbox.getServerId()))).execute(mNotifier);
        if (messages.isEmpty() || !"NoError".equals(EwsRequest.responseCode(messages.get(0)))) {
            return EwsRequest.STATUS_GENERAL_FAILURE;
        }
        final NxFolderPermission permission = EWSPermissions.store(mDomainFactory, mMailbox, messages.get(0), account.getEmailAddress());
        if (MailboxEntity.getKindMailbox(mMailbox.getType()) == MailboxEntity.KIND_CALENDAR) {
            new EWSSCFolderHierarchyUtil(mContext, account, mDomainFactory)
                    .updatePermission(CalendarAccessLevel.convertToCalendarAccessLevel(permission), mMailbox.getServerId());
        }
        return 0;
    }
}

package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.api.ews.protocol.EwsRequest;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import org.w3c.dom.Element;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * EWS GetFolder with the PermissionSet of folders: the signed-in user's rights on each.
 */
public class EWSPermissions {
    /** The GetFolder body of folders (t:FolderId elements) with their names and permission sets. */
    public static final String GET_FOLDER = "<m:GetFolder><m:FolderShape><t:BaseShape>Default</t:BaseShape><t:AdditionalProperties>"
            + "<t:FieldURI FieldURI=\"folder:PermissionSet\"/></t:AdditionalProperties></m:FolderShape><m:FolderIds>%s</m:FolderIds></m:GetFolder>";

    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final DomainFactory mDomainFactory;

    public EWSPermissions(Context context, AccountEntity account, EWSClassType classType, CommandAlarm commandAlarm,
                          DomainFactory domainFactory) {
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mDomainFactory = domainFactory;
    }

    /** @return the permission of each folder the server answered for; null when the request failed */
    public Map<EWSSharedFolderInfo.FolderId, NxFolderPermission> get(List<PermissionFolderInfo> folders) throws EWSCommonException {
        final StringBuilder ids = new StringBuilder();
        for (PermissionFolderInfo folder : folders) {
            ids.append(EwsRequest.folderId(folder.getFolderId().getUniqueId()));
        }
        final List<Element> messages;
        try {
            messages = new EwsRequest("GetFolder", EwsRequest.auth(mAccount, mDomainFactory.getAccountRepository().getOrCreateHostAuthRecv(mAccount)), String.format(GET_FOLDER, ids))
                    .execute(EwsRequest.notifier(mCommandAlarm));
        } catch (JobCommonException e) {
            return null;
        }
        final Map<EWSSharedFolderInfo.FolderId, NxFolderPermission> permissions = new HashMap<>();
        for (int i = 0; i < messages.size() && i < folders.size(); i++) {
            final NxFolderPermission permission = permission(messages.get(i), mAccount.getEmailAddress());
            if (permission != null) {
                permissions.put(folders.get(i).getFolderId(), permission);
            }
        }
        return permissions;
    }

    /**
     * Keeps the user's permission of a GetFolder answer on the mailbox, limited as the EWS repository limits
     * it for the mailbox's kind and share; gives it.
     */
    public static NxFolderPermission store(DomainFactory factory, MailboxEntity mailbox, Element folder, String email) {
        final NxFolderPermission permission = factory.getEWSRepository().checkLimitedPermission(
                MailboxEntity.getKindMailbox(mailbox.getType()), permission(folder, email), mailbox.getShareFlags() == 2);
        if (!Objects.equals(mailbox.getPermission(), permission)) {
            factory.getMailboxRepository().updatePermission(mailbox, permission);
        }
        return permission;
    }

    /**
     * The user's permission in a GetFolder answer: the (Calendar)Permission of the user's address, else the
     * Default one; null when the folder has neither.
     */
    public static NxFolderPermission permission(Element folder, String email) {
        Element chosen = null;
        for (String tag : new String[]{"Permission", "CalendarPermission"}) {
            final org.w3c.dom.NodeList list = folder.getElementsByTagNameNS(EwsRequest.TYPES, tag);
            for (int i = 0; i < list.getLength(); i++) {
                final Element entry = (Element) list.item(i);
                if (email != null && email.equalsIgnoreCase(EwsRequest.text(entry, "PrimarySmtpAddress"))) {
                    chosen = entry;
                } else if (chosen == null && "Default".equals(EwsRequest.text(entry, "DistinguishedUser"))) {
                    chosen = entry;
                }
            }
        }
        if (chosen == null) {
            return null;
        }
        final List<String> levels = Arrays.asList("None", "Owned", "All");
        final List<String> read = Arrays.asList("None", "TimeOnly", "TimeAndSubjectAndLocation", "FullDetails");
        return new NxFolderPermission(Math.min(2, Math.max(0, read.indexOf(EwsRequest.text(chosen, "ReadItems")))),
                Math.max(0, levels.indexOf(EwsRequest.text(chosen, "EditItems"))),
                Math.max(0, levels.indexOf(EwsRequest.text(chosen, "DeleteItems"))),
                "true".equals(EwsRequest.text(chosen, "CanCreateItems")),
                "true".equals(EwsRequest.text(chosen, "IsFolderOwner")));
    }
}

package com.brivirix.hd3.domain.model.ews;

import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

/** EWS data of a mailbox that is another user's shared folder (MailboxEntity.ewsInfo). */
public final class EWSMailboxInfo {
    private final String mOwnerEmail;
    private final EWSSharedFolderInfo.FolderId.AssociateType mAssociateType;

    public EWSMailboxInfo(String ownerEmail, EWSSharedFolderInfo.FolderId.AssociateType associateType) {
        mOwnerEmail = ownerEmail;
        mAssociateType = associateType;
    }

    public String getOwnerEmail() {
        return mOwnerEmail;
    }

    public EWSSharedFolderInfo.FolderId.AssociateType getAssociateType() {
        return mAssociateType;
    }
}

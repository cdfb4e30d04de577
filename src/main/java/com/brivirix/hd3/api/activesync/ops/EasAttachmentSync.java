package com.brivirix.hd3.api.activesync.ops;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * Downloads attachments (ItemOperations Fetch of a FileReference, or GetAttachment on EAS 2.5).
 */
public class EasAttachmentSync {
    private final Context mContext;
    private final AccountEntity mAccount;
    private final CommandAlarm mCommandAlarm;
    private final CommandNotifier mNotifier;
    private final DomainFactory mDomainFactory;

    /** @param notifier told of each request; may be null */
    public EasAttachmentSync(Context context, AccountEntity account, CommandAlarm commandAlarm, CommandNotifier notifier,
                             DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mCommandAlarm = commandAlarm;
        mNotifier = notifier;
        mDomainFactory = domainFactory;
    }

    /**
     * Downloads the attachment's content and stores it with the attachment.
     *
     * @return 0 on success, else the HTTP or EAS status
     */
    public int download(AttachmentEntity attachment, boolean background) {
        throw new UnsupportedOperationException("EAS client not written yet");
    }
}

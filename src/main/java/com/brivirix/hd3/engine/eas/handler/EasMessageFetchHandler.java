/*
 * Adapts a generic message-fetch handler to the EAS sync base. Fetch and file calls are forwarded
 * to a MessageFetchHandler that holds this object as its callback. The executor built here is an
 * S/MIME item fetch job that writes to the file carried in the handler's parameter.
 */
package com.brivirix.hd3.engine.eas.handler;

import android.content.Context;

import com.brivirix.hd3.api.activesync.job.JobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.MessageFetchHandler;
import com.brivirix.hd3.api.base.ops.MessageFetchOperation;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.util.Properties;

public class EasMessageFetchHandler extends EasSyncHandler implements BaseSyncHandler.Callback<MessageFetchHandler.Param>, MessageFetchOperation {
    private static final String TAG = EasMessageFetchHandler.class.getSimpleName();

    private final MessageFetchHandler mHandler;

    public EasMessageFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm, DomainFactory factory) {
        super(context, account, mailbox, alarm, factory);
        // This instance is handed over as the Callback, which is how the delegate reaches the
        // overridden executor factory below.
        mHandler = new MessageFetchHandler(context, account, mailbox, alarm, factory, this);
    }

    public int performSync(MessageEntity message) {
        return mHandler.performSync(message);
    }

    public IFile getEncryptFile() {
        return mHandler.getEncryptFile();
    }

    /**
     * Returns the delegate's file, so its state follows whatever the delegate last fetched.
     */
    public IFile getFile() {
        return mHandler.getFile();
    }

    @Override
    public JobExecutor createExecutor(final CommandAlarm alarm, AccountEntity account, MailboxEntity mailbox, MessageEntity message, MessageFetchHandler.Param param)
            throws IOException {
        // The mailbox comes from getMailbox() rather than the mailbox argument, and the output
        // file comes from param.
        return new JobFetchSMIMEItemOperation(mContext, account, this, getMailbox(), message, param.getFile(), mDomainFactory);
    }

    /**
     * Public wrapper over the inherited getAuth, passing changePingSeq through unchanged.
     */
    public Properties getAuthInfo(boolean changePingSeq) throws JobCommonException {
        return super.getAuth(changePingSeq);
    }

}

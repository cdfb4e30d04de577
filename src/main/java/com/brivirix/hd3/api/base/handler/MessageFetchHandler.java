package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.File;

/**
 * Fetches the whole MIME content of a message into a cache file; an encrypted message's content
 * is given by {@link #getEncryptFile()}, any other by {@link #getFile()}.
 */
public class MessageFetchHandler extends BaseSyncHandler<MessageFetchHandler.Param> {
    private static final String TAG = "MessageFetchHandler";

    public static class Param {
        private final SMIMEFile mFile;

        public Param(SMIMEFile file) {
            mFile = file;
        }

        /** Where the fetched content is written. */
        public SMIMEFile getFile() {
            return mFile;
        }
    }

    private IFile mFile;
    private IFile mEncryptFile;

    public MessageFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm,
                               DomainFactory domainFactory, Callback<Param> callback) {
        super(context, account, mailbox, commandAlarm, domainFactory, callback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public int performSync(MessageEntity message) {
        mFile = null;
        mEncryptFile = null;
        final File dir = new File(mDomainFactory.getFileManager().getCacheDir(), "mime");
        dir.mkdirs();
        final SMIMEFile file = new SMIMEFile(new File(dir, mAccount.getId() + "_" + message.getId() + ".eml"));
        final int status = execute(message, new Param(file));
        if (status == 0) {
            if (message.isEncrypted()) {
                mEncryptFile = file;
            } else {
                mFile = file;
            }
        }
        return status;
    }

    public IFile getEncryptFile() {
        return mEncryptFile;
    }

    public IFile getFile() {
        return mFile;
    }
}

package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.File;

/**
 * Fetches the S/MIME content of a message into a cache file.
 */
public class SMIMEFetchHandler extends BaseSyncHandler<SMIMEFetchHandler.Param> {
    private static final String TAG = "SMIMEFetchHandler";

    public static class Param {
        private final SMIMEFile mFile;
        private final boolean mOver2007;

        public Param(SMIMEFile file, boolean over2007) {
            mFile = file;
            mOver2007 = over2007;
        }

        public SMIMEFile getFile() {
            return mFile;
        }

        /** True when the server speaks EAS 12.0 or later (ItemOperations available). */
        public boolean isOver2007() {
            return mOver2007;
        }
    }

    public SMIMEFetchHandler(Context context, CommandAlarm commandAlarm, AccountEntity account, MailboxEntity mailbox,
                             DomainFactory domainFactory, Callback<Param> callback) {
        super(context, account, mailbox, commandAlarm, domainFactory, callback);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    public int performSync(MessageEntity message) {
        final String version = mAccount.getProtocolVersion();
        final boolean over2007 = EASVersion.getProtocolVersionDouble(version == null ? "2.5" : version) >= 12.0;
        final File dir = new File(mDomainFactory.getFileManager().getCacheDir(), "smime");
        dir.mkdirs();
        final SMIMEFile file = new SMIMEFile(new File(dir, mAccount.getId() + "_" + message.getId() + ".p7m"));
        return execute(message, new Param(file, over2007));
    }
}

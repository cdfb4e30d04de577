package com.brivirix.hd3.domain.model.smime;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** The cache file that receives the signed / encrypted RFC 822 form of one message of an account. */
public class SMIMERfc822File implements IFile {
    private final File mFile;

    public SMIMERfc822File(FileManager fileManager, long accountKey, long messageId) {
        mFile = new File(fileManager.getCacheDir(), "smime_" + accountKey + "_" + messageId + ".eml");
    }

    @Override
    public boolean exists() {
        return mFile.exists();
    }

    @Override
    public String getAbsolutePath() {
        return mFile.getAbsolutePath();
    }

    @Override
    public BufferedOutputStream newBufferedOutputStream() {
        try {
            return new BufferedOutputStream(new FileOutputStream(mFile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

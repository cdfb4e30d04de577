package com.brivirix.hd3.domain.platform.cypher.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The local file an S/MIME message body is fetched into.
 */
public class SMIMEFile implements IFile {
    private final File mFile;

    public SMIMEFile(File file) {
        mFile = file;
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
    public BufferedOutputStream newBufferedOutputStream() throws IOException {
        final File parent = mFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        return new BufferedOutputStream(new FileOutputStream(mFile));
    }
}

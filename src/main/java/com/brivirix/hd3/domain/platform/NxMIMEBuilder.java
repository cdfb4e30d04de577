package com.brivirix.hd3.domain.platform;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.File;
import java.io.IOException;

/**
 * Provides the temporary file a draft's MIME text is built in, for upload with the given
 * protocol version.
 */
public class NxMIMEBuilder {
    private final File mCacheDir;
    private IFile mMIMEFile;

    public NxMIMEBuilder(DomainFactory factory, double protocolVersion, File cacheDir) {
        mCacheDir = cacheDir;
    }

    /** Creates the (empty) MIME file in the cache directory. */
    public void prepare() throws IOException {
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            throw new IOException("cannot create " + mCacheDir);
        }
        final File file = File.createTempFile("mime-", ".eml", mCacheDir);
        mMIMEFile = new SMIMEFile(file);
    }

    /** The file made by {@link #prepare()}; null before it. */
    public IFile getMIMEFile() {
        return mMIMEFile;
    }
}

package com.brivirix.hd3.domain.platform.cypher.file;

import java.io.BufferedOutputStream;
import java.io.IOException;

/**
 * A local file the mail data (MIME, S/MIME content) is written to.
 */
public interface IFile {
    boolean exists();

    String getAbsolutePath();

    /** Opens the file for writing, replacing its content. */
    BufferedOutputStream newBufferedOutputStream() throws IOException;
}

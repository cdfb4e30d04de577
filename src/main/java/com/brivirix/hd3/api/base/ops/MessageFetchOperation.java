package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

/** Fetches the whole MIME content of one message into a file. */
public interface MessageFetchOperation {
    int performSync(MessageEntity message);

    /** The fetched content when the message is encrypted, else null. */
    IFile getEncryptFile();

    /** The fetched content when the message is not encrypted, else null. */
    IFile getFile();
}

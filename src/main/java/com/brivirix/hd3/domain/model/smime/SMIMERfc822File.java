package com.brivirix.hd3.domain.model.smime;

import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.File;

/** The cache file that receives the signed / encrypted RFC 822 form of one message of an account. */
public class SMIMERfc822File extends SMIMEFile {
    public SMIMERfc822File(FileManager fileManager, long accountKey, long messageId) {
        super(new File(fileManager.getCacheDir(), "smime_" + accountKey + "_" + messageId + ".eml"));
    }
}

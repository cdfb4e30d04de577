// Stand-in for the S/MIME certificate service: no certificate or smart card is installed, so nothing is signed or encrypted.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.smime.SMIMEStatus;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

public class SMIMEManager {

    public boolean isSmartCard() {
        return false;
    }

    /** Writes the signed and/or encrypted MIME of the message to out; without a certificate nothing is written. */
    public SMIMEStatus makeRfc822Output(AccountEntity account, MessageEntity message, String certificateAlias,
                                        boolean includeAttachments, IFile out, boolean sign, boolean encrypt,
                                        boolean useMime) {
        return SMIMEStatus.NO_CERTIFICATE;
    }
}

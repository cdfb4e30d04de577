package com.brivirix.hd3.domain.model.collector;

import android.content.Context;

import com.brivirix.hd3.domain.entity.MailboxEntity;

/** Work left to do on a message after the server answered its upload. */
public interface IPostProcess {
    boolean process(Context context, MailboxEntity mailbox);

    /** The message id the work was done on. */
    long getId();

    /** 0 = the message must be sent up again. */
    int getCommand();
}

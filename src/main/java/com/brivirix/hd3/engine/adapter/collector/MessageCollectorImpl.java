package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.exception.MessagingException;

import java.util.List;

/**
 * One kind of message to upsync. getType() becomes the element type and appears in logs.
 * MessageCollector registers an implementation only when isSupported returns true for its protocol
 * version.
 */
public interface MessageCollectorImpl {

    public String getType();

    public boolean isSupported(final double protocol);

    /**
     *
     * @param type "add" or "change"
     * @return {@link LimitChecker}
     */
    public LimitChecker getMessageLimitChecker(final String type);

    /**
     *
     * @param context application context
     * @param mailbox base mailbox
     */
    public List<MessageEntity> getAddItems(final Context context,
                                           final MailboxEntity mailbox);


    /**
     * Get the changed items.
     *
     * @param context application context
     * @param mailbox base mailbox
     * @param protocol protocol version
     *
     * @return list of {@link MessageStateChangeEntity}
     */
    List<MessageStateChangeEntity> getChangedItems(final Context context,
                                                   final MailboxEntity mailbox,
                                                   final double protocol);

    /**
     * @param context application context
     * @param source "getAddItems"で得たアイテム
     * @param clientId client id of the message
     *
     * @return XML stack
     */
    ApplicationDataElement createItem(final Context context,
                                      MessageEntity source, long clientId) throws MessagingException;

    /**
     * The change path passes useMime true for the first change element and, for ActiveSync
     * accounts, false for a second one.
     */
    ApplicationDataElement createItem(final Context context,
                                      MessageStateChangeEntity source, boolean insert, boolean useMime) throws MessagingException;

}

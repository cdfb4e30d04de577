/*
 * Gathers the messages to upload in one sync request from registered MessageCollectorImpl
 * collectors, asking them in registration order. add() keeps only the collectors whose isSupported
 * accepts the protocol version. getAddItems, getAddAndDeleteItems and getChangedItems each walk
 * the collectors, build an ApplicationDataElement per item with createItem and feed it to that
 * collector's LimitChecker. Once a checker reports its limit, the method returns at once, skips
 * any later collectors and sets moreAvailable when items remain. moreAvailable and
 * changedMessageDetail are never reset, so they accumulate over all calls on one instance.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.List;

public class MessageCollector {
    private static final String TAG = MessageCollector.class.getSimpleName();

    private final MailboxEntity mailbox;

    private final Context context;

    private final double protocol;

    private final AccountEntity account;

    /**
     * Filled by getChangedItems with message id to server id for every change it emits, and
     * returned as this same map by getChangeItemsMessageDetail.
     */
    private HashMap<Long, String> changedMessageDetail = new HashMap<Long, String>();

    /*
     * 登録されたコレクターを登録順に処理する。
     */
    private List<MessageCollectorImpl> impls = Lists.newArrayList();

    /** 翌回続きがあるかどうか。 */
    private boolean moreAvailable = false;
    /**
     * Used to prepare draft content before upload (fillDraftUpSync) and to look up messages for
     * draft changes.
     */
    private MessageRepository messageRepository;

    /**
     * コレクタークラスを生成。
     *
     * @param context {@link Context}
     *
     * @see MessageCollectorImpl#isSupported(double)
     */
    public MessageCollector(Context context, DomainFactory domainFactory, AccountEntity account, MailboxEntity mailbox, double protocol) {
        this.account = account;
        this.context = context;
        this.mailbox = mailbox;
        this.protocol = protocol;
        this.messageRepository = domainFactory.getMessageRepository();
    }

    /**
     * サービス・クラスを登録。
     * <p>
     * プロトコルに対応しているものだけが登録される。
     * <p>
     * @param impl {@link MessageCollectorImpl}
     */
    public void add(MessageCollectorImpl impl) {
        // A collector that rejects the protocol is dropped without notice, so none of the
        // collection methods will ever see it.
        if (impl.isSupported(protocol)) {
            impls.add(impl);
        }
    }

    /**
     * 同期トラフィックで追加が予定されるアイテムをすべて洗い出す。
     * <p>
     * 各コレクターの {@link LimitChecker} の制限に収まる数に制限される。
     * <p>
     * @return {@link AddElement} のリストが返される
     */
    public List<AddElement> getAddItems() {
        List<AddElement> adds = Lists.newArrayList();
        for (MessageCollectorImpl impl: impls) {
            LimitChecker checker = impl.getMessageLimitChecker("add");

            // An exception other than MessagingException ends this collector's loop here, while
            // items already in adds are kept and the next collector still runs.
            try {
                // create items.
                List<MessageEntity> items = impl.getAddItems(context, mailbox);

                if (items != null) {
                    for (MessageEntity message: items) {
                        try {
                            // Drafts must be filled through the repository before createItem; an
                            // IllegalAccessException skips only that message.
                            if (impl instanceof DraftCollector) {
                                try {
                                    messageRepository.fillDraftUpSync(message);
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                    continue;
                                }
                            }
                            long id = message.getId();
                            // The message id serves both as the client id passed to createItem
                            // and, as text, as the client id of the AddElement.
                            ApplicationDataElement applicationData = impl.createItem(context, message, id);

                            // if it reached the limit.
                            if (checker.isMaximumReached(applicationData)) {

                                // no one
                                if (adds.isEmpty()) {
                                    adds.add(AddElement.createInstance(
                                            impl.getType(), String.valueOf(id), applicationData, false));
                                }

                                LogTimber.tag(TAG).v("[add] sync limited. count:%d. %s", adds.size(), checker.toString());

                                // at the moment, stop

                                // remained
                                if (items.size() > adds.size()) {
                                    LogTimber.tag(TAG).v("has more available to sync");
                                    moreAvailable = true;
                                }

                                return adds;
                            }

                            // A MessagingException from createItem or createInstance skips only
                            // this message; the loop goes on to the next one.
                            adds.add(AddElement.createInstance(
                                    impl.getType(), String.valueOf(id), applicationData, false));
                        } catch (MessagingException e) {
                            // TODO: error process.
                            LogTimber.tag(TAG).wtf(e, "failed to add [" + impl.getType() + "].\n");
                        }
                    }
                }
            } catch (Exception e) {
                // TODO: error process.
                LogTimber.tag(TAG).wtf(e, "failed to add [" + impl.getType() + "].\n");
            }
        }

        return adds;
    }


    /**
     * 下書きの変更を、削除と追加の組として洗い出す。
     */
    public List<DeleteAndAddItem> getAddAndDeleteItems() {
        // Only DraftCollector instances are used here. For each changed draft whose message still
        // exists and that isUpSyncDeleteAndAdd accepts, it pairs an AddElement keyed by the
        // message id with a DeleteElement for the change's server id.
        List<DeleteAndAddItem> addAndDeleteItems = Lists.newArrayList();

        for (MessageCollectorImpl impl : impls) {
            LimitChecker checker = impl.getMessageLimitChecker("add");
            if (impl instanceof DraftCollector) {
                // draftだけ対応
                try {
                    // create items.
                    List<MessageStateChangeEntity> changeList = impl.getChangedItems(context, mailbox, protocol);

                    if (changeList != null) {
                        for (MessageStateChangeEntity change : changeList) {

                            // A change whose message is gone is logged and skipped, and it adds
                            // nothing to the result.
                            MessageEntity message = messageRepository.getMessage(change.getMessageId());
                            if (message == null) {
                                LogTimber.tag(TAG).i("message not found  = " + change.getMessageId());
                                continue;
                            }

                            if (!messageRepository.isUpSyncDeleteAndAdd(message)) {
                                continue;
                            }

                            try {
                                messageRepository.fillDraftUpSync(message);
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                                continue;
                            }

                            ApplicationDataElement applicationData = impl.createItem(context, change, ((DraftCollector) impl).useMime, true);

                            // if it reached the limit.
                            if (checker.isMaximumReached(applicationData)) {

                                // no one
                                if (addAndDeleteItems.isEmpty()) {
                                    AddElement addItem = AddElement.createInstance(
                                            impl.getType(), String.valueOf(change.getMessageId()), applicationData, false);

                                    DeleteElement deleteItem = DeleteElement.createInstance(new ServerId(change.getServerId(), null, change.getMessageId()));

                                    addAndDeleteItems.add(new DeleteAndAddItem(addItem, deleteItem, change.getMessageId()));
                                }

                                LogTimber.tag(TAG).v("[addAndDelete] sync limited. count:%d. %s", addAndDeleteItems.size(), checker.toString());

                                // at the moment, stop

                                // remained
                                if (changeList.size() > addAndDeleteItems.size()) {
                                    LogTimber.tag(TAG).v("has more available to sync");
                                    moreAvailable = true;
                                }

                                return addAndDeleteItems;
                            }

                            AddElement addItem = AddElement.createInstance(
                                    impl.getType(), String.valueOf(change.getMessageId()), applicationData, false);

                            DeleteElement deleteItem = DeleteElement.createInstance(new ServerId(change.getServerId(), null, change.getMessageId()));

                            addAndDeleteItems.add(new DeleteAndAddItem(addItem, deleteItem, change.getMessageId()));
                        }
                    }
                } catch (Exception e) {
                    // TODO: error process.
                    LogTimber.tag(TAG).wtf(e, "failed to add & delete [" + impl.getType() + "].\n");
                }

            }

        }

        return addAndDeleteItems;
    }


    /**
     * 同期トラフィックで変更が予定されるアイテムをすべて洗い出す。
     * <p>
     * 各コレクターの {@link LimitChecker} の制限に収まる数に制限される。
     * <p>
     * @return {@link ChangeElement} のリストが返される
     */
    public List<ChangeElement> getChangedItems() {
        // For ActiveSync accounts each change yields two ChangeElements with the same server id.
        // The first is built with createItem(..., false, true) and the second with createItem(...,
        // false, false), and only the first is passed to the limit checker.
        List<ChangeElement> changes = Lists.newArrayList();
        for (MessageCollectorImpl impl: impls) {
            LimitChecker checker = impl.getMessageLimitChecker("change");

            try {
                // create items.
                List<MessageStateChangeEntity> changeList = impl.getChangedItems(context, mailbox, protocol);

                if (changeList != null) {
                    for (MessageStateChangeEntity change : changeList) {
                        String serverId = change.getServerId();

                        try {
                            ApplicationDataElement applicationData =
                                    impl.createItem(context, change, false, true);

                            // if it reached the limit.
                            if (checker.isMaximumReached(applicationData)) {

                                // no one
                                if (changes.isEmpty()) {
                                    // The id mapping is recorded even for the over-limit change
                                    // when it is the only one sent.
                                    changedMessageDetail.put(change.getMessageId(), change.getServerId());

                                    changes.add(ChangeElement.createInstance(new ServerId(serverId, null, change.getMessageId()),
                                            applicationData, null, false));

                                    if (account.isActiveSync()) {
                                        changes.add(ChangeElement.createInstance(new ServerId(serverId, null, change.getMessageId()),
                                                impl.createItem(context, change, false, false), null, false));
                                    }
                                }

                                LogTimber.tag(TAG).v("[change] sync limited. count:%d. %s", changes.size(), checker.toString());

                                // at the moment, stop

                                // remained (an ActiveSync item is sent as two changes)
                                if (changeList.size() > (account.isActiveSync() ? changes.size() / 2 : changes.size())) {
                                    LogTimber.tag(TAG).v("has more available to sync");
                                    moreAvailable = true;
                                }

                                return changes;
                            }

                            // The mapping is written before the elements are added, so if the
                            // second createItem throws, the map entry and the first ChangeElement
                            // remain.
                            changedMessageDetail.put(change.getMessageId(), change.getServerId());

                            changes.add(ChangeElement.createInstance(new ServerId(serverId, null, change.getMessageId()),
                                    applicationData, null, false));

                            if (account.isActiveSync()) {
                                changes.add(ChangeElement.createInstance(new ServerId(serverId, null, change.getMessageId()),
                                        impl.createItem(context, change, false, false), null, false));
                            }
                        } catch (Exception e) {
                            // TODO: error process.
                            LogTimber.tag(TAG).wtf(e, "failed to update [" + impl.getType() + "].\n");
                        }
                    }
                }
            } catch (Exception e) {
                // TODO: error process.
                LogTimber.tag(TAG).wtf(e, "failed to update [" + impl.getType() + "].\n");
            }
        }

        return changes;
    }

    public HashMap<Long, String> getChangeItemsMessageDetail() {
        return changedMessageDetail;
    }

    /**
     * @return 更にメッセージがある場合はtrue
     */
    public boolean hasMoreAvailable() {
        // True once any collection call on this instance stopped at a limit with items left over;
        // it is never cleared back to false.
        return moreAvailable;
    }
}

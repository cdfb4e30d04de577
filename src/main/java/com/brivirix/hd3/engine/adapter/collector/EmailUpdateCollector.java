/*
 * Chooses how pending email changes are gathered for a sync, then forwards every call to that
 * choice. A mailbox flagged for remote drafts under protocol 16.0 or later gets the draft
 * collector. Otherwise a normal collector is used, keyed by the Gmail all-mail id for Gmail-type
 * accounts and by the mailbox id for others. process must run before the getters give results,
 * because the draft collector fills its state there.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;

import com.google.android.mail.common.base.OnResourceCleared;
import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.GmailAllMailId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EmailUpdateCollector {

    /**
     * Shared contract for the draft and normal collectors: process fills state that the getters
     * then return.
     */
    interface IEmailCollector {
        void process();
        List<ChangeElement> getChangeItemList();
        ArrayList<Long> getUpdatedIdList();
        HashMap<Long, String> getDraftUpdateList();
        boolean hasMoreAvailable();
        String toLogs();
        List<OnResourceCleared> getClearItems();
    }

    static class DraftEmailCollector implements IEmailCollector {
        private static final String TAG = DraftEmailCollector.class.getSimpleName();
        private final Context context;
        private final AccountEntity account;
        private final MailboxEntity mailbox;
        private final DomainFactory domainFactory;
        private final double protocol;
        private List<ChangeElement> changeElements = null;
        private ArrayList<Long> updatedIdList = new ArrayList<>();
        /**
         * Holds the same local message ids as updatedIdList, each paired with its server id. This
         * has the shape that DraftResponseProcessor's Change handler searches.
         */
        private HashMap<Long, String> draftUpdateList = new HashMap<>();
        private boolean moreAvailable = false;
        private List<OnResourceCleared> clearItems;
        private int changeCount = 0;

        DraftEmailCollector(final Context context, DomainFactory domainFactory, final AccountEntity account, final MailboxEntity mailbox, final double protocol) {
            this.context = context;
            this.account = account;
            this.mailbox = mailbox;
            this.protocol = protocol;
            this.domainFactory = domainFactory;
        }

        @Override
        public void process() {
            // The DraftCollector is registered before any change is read, and its clear items are
            // taken even when no changes are found.
            MessageCollector messageCollector = new MessageCollector(context, domainFactory, account, mailbox, protocol);
            DraftCollector draftCollector = new DraftCollector(account, domainFactory);
            messageCollector.add(draftCollector);
            // When no changes are found, the lists, change elements and moreAvailable keep their
            // earlier values, which are empty, null and false on a first call.
            if (!messageCollector.getChangedItems().isEmpty()) {
                moreAvailable = messageCollector.hasMoreAvailable();
                // get draft updates (messageId, serverId)
                HashMap<Long, String> changeDetail = messageCollector.getChangeItemsMessageDetail();
                // Entries are appended, so repeated process calls add to what earlier calls
                // collected.
                for (Map.Entry<Long, String> entry : changeDetail.entrySet()) {
                    Long messageId = entry.getKey();
                    String serverId = entry.getValue();
                    updatedIdList.add(messageId);
                    draftUpdateList.put(messageId, serverId);
                }
                changeElements = messageCollector.getChangedItems();
                if (changeElements != null) {
                    changeCount = changeElements.size();
                } else {
                    changeCount = 0;
                }
            }
            clearItems = draftCollector.getClearItems();
        }

        @Override
        public List<ChangeElement> getChangeItemList() {
            return changeElements;
        }

        @Override
        public ArrayList<Long> getUpdatedIdList() {
            return updatedIdList;
        }

        @Override
        public HashMap<Long, String> getDraftUpdateList() {
            return draftUpdateList;
        }

        @Override
        public boolean hasMoreAvailable() {
            return moreAvailable;
        }

        /**
         * Formats only the change count, for example "Draft [Change:3]". Any formatting exception
         * gives an empty string.
         */
        @Override
        public String toLogs() {
            try {
                return String.format(Locale.US, "Draft [Change:%d]", changeCount);
            } catch (Exception ex) {
                return "";
            }
        }

        @Override
        public List<OnResourceCleared> getClearItems() {
            // Never returns null: an empty list stands in when the draft collector gave none.
            return clearItems != null ? clearItems : Lists.<OnResourceCleared>newArrayList();
        }
    }

    /**
     * Fixed at construction, and every public method delegates to it.
     */
    final IEmailCollector collector;

    public EmailUpdateCollector(final Context context, final DomainFactory domainFactory,
                                final AccountEntity account, final MailboxEntity mailbox,
                                final double protocol) {
        // For example, a remote-drafts mailbox at protocol 14.1 falls through to a normal
        // collector.
        if (mailbox.isRemoteDrafts() && protocol >= 16.0) {
            collector = new DraftEmailCollector(context, domainFactory, account, mailbox, protocol);
        } else {
            if (account.isGmailProtocolType()) {
                collector = new NormalEmailCollector(context, domainFactory, account, GmailAllMailId.createMailboxId(account.getId()), protocol);
            } else {
                collector = new NormalEmailCollector(context, domainFactory, account, mailbox.getId(), protocol);
            }
        }
    }

    public void process() {
        collector.process();
    }

    public List<ChangeElement> getChangeItemList() {
        return collector.getChangeItemList();
    }

    public ArrayList<Long> getUpdatedIdList() {
        return collector.getUpdatedIdList();
    }

    public HashMap<Long, String> getDraftUpdateList() {
        return collector.getDraftUpdateList();
    }

    public boolean hasMoreAvailable() {
        return collector.hasMoreAvailable();
    }


    public String toLogs() {
        return collector.toLogs();
    }

    public List<OnResourceCleared> getClearItems() {
        return collector.getClearItems();
    }
}

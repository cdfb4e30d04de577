/*
 * Synchronizes one email mailbox over AirSync in both directions. Downward, parse creates an
 * EasEmailSyncParser for each server response. Its command callbacks buffer new, deleted, changed
 * and wholly replaced messages, and commit writes them to the repositories in a set order, then
 * hands the messages to AI summary and extraction. Upward, the adapter supplies add, change,
 * delete and delete-and-add elements from collectors and records the local ids it sent; the
 * response callbacks and cleanup then mark those ids as completed, retried or sync-disabled.
 * Per-command state lives in adapter fields that onCommandPrepare clears, and hasMoreItemToSync
 * decides whether another upload round is needed.
 */
package com.brivirix.hd3.engine.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;

import com.google.android.mail.common.base.OnResourceCleared;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Longs;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.DeleteAndAddItem;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.job.UpSyncManager;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainConstsKt;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.manager.AiIntelligenceController;
import com.brivirix.hd3.domain.manager.AppChangeNotifier;
import com.brivirix.hd3.domain.manager.CompleteChannel;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.manager.JobWorkerManager;
import com.brivirix.hd3.domain.manager.StringManager;
import com.brivirix.hd3.domain.model.DeleteRequest;
import com.brivirix.hd3.domain.model.EmailChangeData;
import com.brivirix.hd3.domain.model.EmailStateChangeData;
import com.brivirix.hd3.domain.model.FocusedServiceType;
import com.brivirix.hd3.domain.model.GmailAllMailId;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.MessageFlags;
import com.brivirix.hd3.domain.model.MessageType;
import com.brivirix.hd3.domain.model.PriorityFocusInbox;
import com.brivirix.hd3.domain.model.ServerEmailChange;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ServerType;
import com.brivirix.hd3.domain.model.collector.IPostProcess;
import com.brivirix.hd3.domain.model.collector.ResponseResult;
import com.brivirix.hd3.domain.platform.NxPatterns;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.ClassificationRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.MessageStateChangeRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.repository.SuggestRepository;
import com.brivirix.hd3.domain.repository.SyncStateRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.engine.SyncHandler;
import com.brivirix.hd3.engine.adapter.collector.DraftCollector;
import com.brivirix.hd3.engine.adapter.collector.EmailUpdateCollector;
import com.brivirix.hd3.engine.adapter.collector.MessageCollector;
import com.brivirix.hd3.engine.adapter.collector.ResponseProcessor;
import com.brivirix.hd3.engine.adapter.collector.SMSCollector;
import com.brivirix.hd3.utils.PackedString;
import com.brivirix.nfm.NFMVeritas;
import com.brivirix.nfm.Time;
import com.rework.foundation.model.ai.AiEmailStatus;
import com.rework.foundation.model.ai.AiSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import kotlin.Pair;
import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

/**
 * The adapter owns the state that spans one sync command: the id lists filled while upload
 * elements are built, the sets filled by the parser's response callbacks, and the flags that
 * hasMoreItemToSync reads. The inner parser writes into several of these fields, so they must not
 * be cleared between parse and cleanup.
 */
public class EmailJobSyncAdapter extends AbstractJobSyncAdapter {
    private static final String TAG = "EmailSyncAdapter";
    private static final int LIMITED_CHANGED_MESSAGE = 50;

    private final String[] mBindArguments = new String[2];
    private final String[] mBindArgument = new String[1];
    /**
     * Local ids sent to the server as deletes by getDeleteItemList. addCleanupOps asks the AI
     * controller to hard-delete them and then removes them from the deleted-message store.
     * onCommandPrepare empties the list.
     */
    private final ArrayList<Long> mDeletedIdList = new ArrayList<>();
    /**
     * Ids whose post-process step after a successful add response reported command 0.
     * hasMoreItemToSync requests another upsync for these ids and then clears the list, so each id
     * is requested once.
     */
    private final ArrayList<Long> mPostUpdatedIdList = new ArrayList<Long>();
    /**
     * Ids reported as failed in add responses. cleanup passes them to setSyncDisable, which sets
     * bit 0x400 in each message's flags2.
     */
    private final ArrayList<Long> mSyncDisabled = new ArrayList<>();
    /**
     * Ids whose change response came back with a retryable status. addCleanupOps sends these to
     * upsyncRetry even on a successful sync. onCommandPrepare does not clear this set, so an id
     * stays in it for the life of the adapter.
     */
    private final HashSet<Long> mResyncMessages = new HashSet<>();
    /**
     * Addresses gathered from each parsed message by SuggestRepository.addItems. commit inserts
     * them for the mailbox's account, and onCommandPrepare clears them.
     */
    private final HashSet<Address> mSuggestContacts = new HashSet<>();
    /**
     * Copied from the parser after each parse and returned by isLooping.
     */
    boolean mIsLooping = false;
    /**
     * Starts true for protocol version 2.5 or lower. It also turns true, and then stays true, as
     * soon as any parsed message has MIME in its body. addItem reads it to choose the body type
     * and the loaded state.
     */
    boolean mIsExchange2003 = false;
    /**
     * Set once from the handler's host; addItem uses it to handle messages whose body loaded
     * without HTML.
     */
    private final boolean mGoogleHost;
    /**
     * Server ids of newly added messages that still need an HTML fetch. It is rebuilt at each
     * commit that has new mail and emptied in place by onCommandPrepare.
     */
    private List<ServerId> mFetchRequested;
    // Sender addresses of the messages parsed in this sync
    private final Set<String> mSenders = Sets.newHashSet();
    private double mProtocolVersion = 2.5;
    /**
     * Replaces the HTML of any message flagged as encrypted; the message's plain text is set to
     * null at the same time.
     */
    private final String mSecureAlternativeText;
    /**
     * Ensures the mailbox's older new-mail flags are cleared at most once per adapter instance.
     */
    private boolean mHasBeenClearNewMailFlags;
    private final ClassificationRepository mClassificationRepo;
    private static boolean DEBUG = false;

    /**
     * Release callbacks collected from the draft and update collectors. cleanup runs every
     * callback once and then empties the list.
     */
    private final List<OnResourceCleared> mResClearItems = Lists.newArrayList();
    private final EmailAdapterHelper mAdapterHelper;
    private final CategoryRepository mCategoryRepo;
    private final FocusedInboxSyncManager mFocusedInboxSyncManager;
    private final MessageRepository mMessageRepo;
    private final MailboxRepository mMailboxRepo;
    private final AccountRepository mAccountRepo;
    private final PolicyRepository mPolicyRepo;
    private final ComplianceManager mComplianceManager;
    private final StringManager mStringManager;
    private final CrashReportManager mCrashReportManager;
    private final AttachmentRepository mAttachmentRepo;
    private final MessageStateChangeRepository mMessageStateChangeRepo;
    private final SuggestRepository mSuggestRepository;
    private final UpSyncManager mUpSyncManager;
    private final SyncStateRepository mSyncStateRepository;
    private final AiIntelligenceController mAiIntelligenceController;
    private final JobWorkerManager mJobWorkerManager;

    public EmailJobSyncAdapter(SyncHandler handler, FocusedInboxSyncManager focusedInboxSyncManager) {
        super(handler);

        // Both the stored version and the 2003 flag come from the handler. Example: version 2.5
        // gives mIsExchange2003 true, and 12.1 gives false.
        mProtocolVersion = mHandler.getProtocolVersion();
        mIsExchange2003 = mHandler.getProtocolVersion() <= 2.5;
        mClassificationRepo = mDomainFactory.getOrCreateClassificationRepository(false);
        mPolicyRepo = mDomainFactory.getPolicyRepository();
        mCrashReportManager = mDomainFactory.getCrashReportManager();
        mAttachmentRepo = mDomainFactory.getAttachmentRepository();
        mMailboxRepo = mDomainFactory.getMailboxRepository();
        mAccountRepo = mDomainFactory.getAccountRepository();
        mMessageStateChangeRepo = mDomainFactory.getMessageStateChangeRepository();
        mSuggestRepository = mDomainFactory.getSuggestRepository();
        mSyncStateRepository = mDomainFactory.getSyncStateRepository();
        mUpSyncManager = new UpSyncManagerImpl(mAccount, mMessageStateChangeRepo);
        mFocusedInboxSyncManager = focusedInboxSyncManager;
        mJobWorkerManager = mDomainFactory.getJobWorkerManager();
        mAiIntelligenceController = mDomainFactory.getAiIntelligenceController();

        // Build the single PolicyEntity
         PolicyEntity policy = null;
        // A policy key of 0 means no policy is restored, and EmailAdapterHelper receives null.
        if (mAccount.getPolicyKey() != 0) {
            policy = mPolicyRepo.restorePolicyWithIdProxy(mAccount.getPolicyKey());
        }

        String host = handler.getHostAddress();

        mGoogleHost = ServerType.isGoogleHost(host);

        mComplianceManager = mDomainFactory.getComplianceManager();
        mStringManager = mDomainFactory.getStringManager();
        mSecureAlternativeText = mStringManager.getEncryptedString();
        mHasBeenClearNewMailFlags = false;
        NFMVeritas veritas = mComplianceManager.getVeritas(mAccount);

        mMessageRepo = mDomainFactory.getMessageRepository();
        mCategoryRepo = mDomainFactory.getCategoryRepository();
        // Built last because it needs the compliance veritas, the host and the optional policy
        // gathered above. Every property, flag, attachment and meeting parse in the parser goes
        // through this helper.
        mAdapterHelper = new EmailAdapterHelper(mContext, mDomainFactory, veritas, mAccount, host, policy,
                mAccount.getEmailAddress(), mAccount.getServerType(), handler.getProtocolVersion());
    }

    @Override
    public boolean isAllowRubus() {
        return false;
    }

    @Override
    public int getRubusCount() {
        return 0;
    }

    /**
     * Buffers one response's commands in its lists: adds and entire changes become MessageEntity
     * objects, deletes become local ids, and ordinary changes become ServerEmailChange deltas.
     * commit writes them all and then empties the lists. Response callbacks for the client's own
     * uploads feed the adapter's retry, conflict and disable sets.
     */
    public class EasEmailSyncParser extends AbstractJobSyncParser {
        ArrayList<MessageEntity> newEmails = new ArrayList<>();
        ArrayList<Long> deletedEmails = new ArrayList<>();
        /**
         * Local ids of rows replaced by an entire-message change. commit uses them only to clear
         * Graph ids in the inbox.
         */
        List<Long> duplicateEmails = Lists.newArrayList();
        ArrayList<ServerEmailChange> changedEmails = new ArrayList<>();
        ArrayList<MessageEntity> changedEntireEmails = new ArrayList<>();
        /**
         * Ids whose change upload ended in CONFLICT_MATCHING. At commit their pending local values
         * are read and later reapplied through updateConflictMessage.
         */
        HashSet<Long> conflictMessages = new HashSet<>();

        public EasEmailSyncParser(TopLevelElement element, EmailJobSyncAdapter adapter) throws IOException {
            super((SyncElement) element, adapter);
        }

        /**
         * Returns the parsed RFC 3339 time in milliseconds. If parsing throws, the exception is
         * reported under the tag "Meeting" and the method returns 0.
         */
        private long parseFormat3339(String stringTime) {
            try {
                final Time time = new Time();
                time.parse3339(stringTime);
                return time.toMillis(true);
            } catch (final Exception e) {
                mCrashReportManager.sendException(e, "Meeting");
            }
            return 0;
        }

        private void setMeetingInfoToMessageBody(final MessageEntity msg) {

        }

        /**
         * Set a value in a ContentValues object, if that field is defined in the packed data.
         *
         * @param ps A {@link PackedString} that represents data from the server.
         * @param pcol The key to retrieve data from ps
         * @param values The {@link android.content.ContentValues} to set the value in
         * @param col The column that we're trying to set
         */
        private void putFromMeeting(final PackedString ps, final String pcol,
                                    final ContentValues values, final String col) {
            // An empty or missing value puts nothing, so the column stays absent from values
            // rather than being set to an empty string.
            final String val = ps.get(pcol);
            if (!TextUtils.isEmpty(val)) {
                values.put(col, val);
            }
        }

        /**
         * Get server id from an array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement}s
         *
         * @param adds An array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement}s
         * @return An array of serverId Strings
         */
        private String[] getServerId(final AddElement[] adds) {
            // Null elements and elements without a server id are skipped, so the result can be
            // shorter than adds.
            ArrayList<String> ids = new ArrayList<String>();

            for (int i = 0; i < adds.length; i++) {
                if (adds[i] != null && adds[i].mServerId != null) {
                    ids.add(adds[i].mServerId.value());
                }
            }
            return ids.toArray(new String[ids.size()]);
        }

        /**
         * Get the server ids of the given list that are already stored in the mailbox.
         *
         * @param accountId is the account id to check
         * @param serverIds is the list of serverIds to check
         * @return the serverIds that already exist in our database
         */
        @Deprecated
        private String[] getServerIdsAlreadySynced(final long accountId, final String[] serverIds) {
            // The lookup is limited to the current mailbox of this account.
            return mMessageRepo.getServerIdsAlreadySynced(accountId, mMailbox.getId(), serverIds);
        }

        @Deprecated
        private boolean isNewItem(final String serverId, final String[] alreadyStored) {
            // Loop through the serverIds returned by getServerIdsAlreadySynced()
            for (String storedId: alreadyStored) {
                // Linear, exact, case-sensitive comparison against each stored id; the first match
                // ends the scan.
                if (storedId.equals(serverId)) {
                    LogTimber.tag(TAG).v("Message already exists. " + serverId);
                    return false;
                }
            }

            return true;
        }

        private long getAlreadyItem(final String itemId) {
            // Returns the local id of a message with this server id in the current mailbox, or -1
            // when none exists; callers test for -1.
            return mMessageRepo.getAlreadyItem(mAccount.getId(), mMailbox, itemId);
        }

        /**
         * Collects the added messages of the server response.
         * @param adds An array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement}s.
         */
        @Override
        public void commandAdds(final AddElement[] adds) throws IOException {
            // The change count is updated from the raw array before any element is filtered out
            // below.
            incrementChangeCount(adds, TYPE_SYNC_ADD);
            LogTimber.tag(TAG, mAccount.getId()).debugLog("[add-begin] message count : %d",
                    adds.length);
            final ArrayList<MessageEntity> emails = newEmails;
            for (final AddElement add : adds) {
                if (add != null && add.mServerId != null) {
                    final String itemId = add.mServerId.value();
                    final String changeKey = add.mEwsChangeKey;
                    // An existing row with the same server id is queued for deletion, and its id
                    // is passed on as duplicatedId. commit deletes queued rows before saving new
                    // ones, so only one copy remains. addItem also copies the seen and focused
                    // state from the old row.
                    long alreadyItemId = getAlreadyItem(itemId);
                    // Get the id for any dupe we may have (we're catching the case where we
                    // already have this new record, though this shouldn't happen)
                    if (alreadyItemId != -1) {
                        deletedEmails.add(alreadyItemId);
                    }
                    final ApplicationDataElement applicationData = add.mApplicationData;
                    addItem(emails, add.mClass, itemId, changeKey, applicationData, alreadyItemId);
                } else {
                    LogTimber.tag(TAG, mAccount.getId()).debugLog(
                            ">> ignore add = null or serverId = null");
                }
            }
            LogTimber.tag(TAG, mAccount.getId()).debugLog("[add-end] message count : %d",
                    emails.size());
        }

        /**
         * Alter manager's Delete command so that we can add it to our deleted list
         * @param deleteElement An array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement}s
         * @throws IOException
         */
        @Override
        public void commandDeletes(final DeleteElement[] deleteElement) throws IOException {
            // deleteItem drops server ids with no local message, so a delete for an item never
            // stored locally changes nothing.
            incrementChangeCount(deleteElement, TYPE_SYNC_DELETE);

            final ArrayList<Long> deletes = deletedEmails;
            for (final DeleteElement del : deleteElement) {
                if (del != null && del.mServerId != null) {
                    final String itemId = del.mServerId.value();
                    deleteItem(deletes, itemId);
                }
            }
        }

        /**
         * Alter manager's Delete command so that we can add it to our deleted list
         * @param softDeleteElement An array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement}s
         * @throws IOException
         */
        @Override
        public void commandSoftDeletes(final SoftDeleteElement[] softDeleteElement)
                throws IOException {
            // Soft deletes are handled exactly like deletes: the local row is removed at commit.
            incrementChangeCount(softDeleteElement, TYPE_SYNC_DELETE);

            final ArrayList<Long> deletes = deletedEmails;
            for (final SoftDeleteElement del : softDeleteElement) {
                if (del != null && del.mServerId != null) {
                    final String itemId = del.mServerId.value();
                    deleteItem(deletes, itemId);
                }
            }
        }

        /**
         * Alter manager's Change command so that we can add updated items to the list of those
         * to be committed later
         * @param changeElement An array of {@link com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement}s
         * @throws IOException
         */
        @Override
        public void commandChanges(final ChangeElement[] changeElement) throws IOException {
            incrementChangeCount(changeElement, TYPE_SYNC_UPDATE);

            ArrayList<ServerEmailChange> changes = changedEmails;
            final ArrayList<MessageEntity> entireChanges = changedEntireEmails;
            LogTimber.tag(TAG, mAccount.getId()).debugLog("[update-begin] message count : %d",
                    changeElement.length);
            for (final ChangeElement update : changeElement) {
                if (update != null && update.mServerId != null) {
                    final ApplicationDataElement applicationData = update.mApplicationData;

                    // A change with no application data has nothing to apply and is skipped
                    // without affecting the other elements.
                    if (applicationData == null) {
                        LogTimber.tag(TAG, mAccount.getId()).debugLog(
                                ">> applicationData is null");
                        Log.d(TAG, "commandChanges : applicationData is null");
                        continue;
                    } else {
                        final String itemId = update.mServerId.value();
                        // Elements whose email properties carry a content class are rebuilt as
                        // complete messages, like adds. All other elements are merged field by
                        // field into the stored state.
                        if (isEntireMessageChangedItem(update)) {
                            // Entire Message Changed Item.
                            addEntireChangedItem(entireChanges, update.mClass, itemId, update.mEwsChangeKey, update.mApplicationData);

                        } else {
                            // we need to build up the update from the existing message,
                            // since the message from the server may in fact be changed from
                            // its original value by the client since its originating value
                            EmailChangeData emailChangeData = mMessageRepo.getEmailChangeDataByServerId(mMailbox, itemId);

                            // Every value starts from what is stored locally, so a property the
                            // server leaves out keeps its stored value and does not count as a
                            // change.
                            boolean read = emailChangeData.getOldRead();
                            int flags = emailChangeData.getOldFlags();
                            long lastReplyTime = emailChangeData.getOldLastReplyTime();
                            int newFlagged = emailChangeData.getOldFlagStatus();
                            // -1 stays in place when no email properties arrive, and isHistoryId
                            // never treats -1 as a change.
                            long historyId = -1;

                            String categoryIndex = null;
                            List<GmailLabel> gmailLabels = null;
                            Integer gmailLabelOption = null;

                            MessageFlags messageFlag = null;
                            PriorityFocusInbox priorityFocusInbox = null;

                            if (applicationData.mEmail != null) {
                                final ApplicationDataElement.EmailProperties props = applicationData.mEmail;

                                if (props.mRead != null) {
                                    // Read is true only when the enum value is 1; any other value
                                    // means unread.
                                    read = props.mRead.enumValue() == 1;
                                }

                                priorityFocusInbox = applicationData.mEmail.mPriorityFocusInbox;

                                // Labels are copied into a new list before the trash check runs on
                                // them, so that check works on the copy.
                                if (props.mGmailLabel != null && !props.mGmailLabel.isEmpty()) {
                                    gmailLabels = Lists.newArrayList(props.mGmailLabel);
                                    mAdapterHelper.checkLabelTrash(gmailLabels);
                                }

                                historyId = props.mHistoryId;

                                if (props.mLastVerbExecuted != null) {
                                    // Verbs 1 and 2 add bit 0x40000 and verb 3 adds bit 0x80000;
                                    // bits already set are never cleared. Example: flags 0x40000
                                    // with verb 3 becomes 0xC0000.
                                    final int val = Integer.parseInt(props.mLastVerbExecuted.value());
                                    // 1, 2: reply / reply all, 3: forward
                                    if (val == 1 || val == 2) {
                                        if ((flags & 0x40000) == 0) {
                                            flags |= 0x40000;
                                        }
                                    } else if (val == 3) {
                                        if ((flags & 0x80000) == 0) {
                                            flags |= 0x80000;
                                        }
                                    }
                                }

                                if (props.mLastVerbExecutionTime != null) {
                                    final String time = props.mLastVerbExecutionTime.value();
                                    // A reported execution time replaces the stored reply time
                                    // even when the verb is absent.
                                    lastReplyTime = DateTimeUtils.parseEmailDateTimeToMillis(time);
                                }

                                // When a flag element is present, its status is mapped and the
                                // flag is tied to the local message id. Without one, newFlagged
                                // keeps the stored status.
                                messageFlag = mAdapterHelper.parseFlag(applicationData.mEmail.mFlag);
                                if (messageFlag != null) {
                                    messageFlag.setMessageId(emailChangeData.getId());
                                    newFlagged = convertFavoriteFlagEasToUI(messageFlag.getStatus());

                                    // For Gmail, a mapped status of 2 while the stored status is
                                    // already 2 is turned into 1, both in newFlagged and in the
                                    // flag itself. isFlagStatusChanged(2, 1) then reports a
                                    // change.
                                    if (emailChangeData.getMessageType() == MessageType.Gmail &&
                                            newFlagged == 2 &&
                                            emailChangeData.getOldFlagStatus() == 2) {
                                        newFlagged = 1;
                                        messageFlag.setStatus(1);
                                    }
                                }

                                // Gmail labels take priority over categories. When neither
                                // arrives, categoryIndex stays null, so any stored category counts
                                // as changed and null is passed in the delta.
                                if (props.mGmailLabel != null && !props.mGmailLabel.isEmpty()) {
                                    categoryIndex = mCategoryRepo.createGmailLabel(mAccount.getId(),
                                            props.mGmailLabel, true);
                                    gmailLabelOption = props.mGmailOption;
                                } else if (props.mCategories != null && props.mCategories.mCategory != null) {
                                    categoryIndex = mCategoryRepo.createCategoryIndexesStr(mAccount.getId(),
                                            CategoryElement.toStringList(props.mCategories.mCategory), true);
                                }

                                LogTimber.tag(TAG, mAccount.getId()).debugLog(
                                        ">> subject:%s [newFlagRead:%b, oldFlagRead:%b, date:%s]",
                                        LogTimber.safetyString(emailChangeData.getCurSubject(), 10), read,
                                        emailChangeData.getOldRead(),
                                        LogTimber.getDate(emailChangeData.getTimeStamp()));
                            } else {
                                LogTimber.tag(TAG, mAccount.getId()).debugLog(
                                        ">> applicationData.mEmail == null [subject:%s, flagRead:%b, date:%s]",
                                        LogTimber.safetyString(emailChangeData.getCurSubject(), 10),
                                        LogTimber.getDate(emailChangeData.getTimeStamp()));
                            }

                            // Evaluation stops at the first true test. When no email properties
                            // arrived, every value equals its stored one, so only a set bit 4 in
                            // the stored flags2 or a stored flag status of 1 can still produce a
                            // delta.
                            if (isReadStatusChanged(emailChangeData.getOldRead(), read) ||
                                    isFlagChanged(emailChangeData.getOldFlags(), flags) ||
                                    isHistoryId(emailChangeData.getOldHistoryId(), historyId) ||
                                    isReplyStatusChanged(emailChangeData.getOldLastReplyTime(), lastReplyTime) ||
                                    isCategoryChanged(emailChangeData.getOldCategoryIndex(), categoryIndex) ||
                                    isFlagStatusChanged(emailChangeData.getOldFlagStatus(), newFlagged) ||
                                    isMessageMoved(emailChangeData.getOldFlags2()) ||
                                    isFlagSubjectChanged(emailChangeData.getOldFlagSubject(), messageFlag) ||
                                    isFlagTypeChanged(emailChangeData.getOldFlagType(), messageFlag)) {

                                // The delta carries the merged values plus the stored subject,
                                // reminder time and flags2, which batchUpdateMessage writes at
                                // commit.
                                changes.add(new ServerEmailChange(
                                                emailChangeData.getId(),
                                                read,
                                                messageFlag,
                                                emailChangeData.getCurSubject(),
                                                flags,
                                                lastReplyTime,
                                                emailChangeData.getOldReminderTime(),
                                                categoryIndex,
                                                emailChangeData.getOldFlags2(),
                                                historyId,
                                                gmailLabels,
                                                gmailLabelOption,
                                                priorityFocusInbox)
                                );
                            } else {
                                // Reached when nothing differs from the stored state; the element
                                // is logged and dropped.
                                LogTimber.tag(TAG).debugLog(
                                        "Unexpected change element. [%s]",
                                        update.mServerId);
                            }
                        }
                    }
                } else {
                    LogTimber.tag(TAG, mAccount.getId()).debugLog(
                            ">> update == null or update.mServerId == null");
                }
            }

            // Counts only the ordinary deltas; entire changes are not included in this figure.
            LogTimber.tag(TAG, mAccount.getId()).debugLog("[update-end] message count : %d, %d",
                    changes.size(), changes.size());
        }

        /**
         * Reports a change only when both ids are positive and differ. Example: old 10 and cur 12
         * gives true; old 0 and cur 12 gives false.
         */
        private boolean isHistoryId(long old, final long cur) {
            boolean result = false;
            if (old > 0 && cur > 0 && old != cur) {
                result = true;
            }
            return result;
        }

        private boolean isReadStatusChanged(final boolean old, final boolean cur) {
            boolean result = false;
            if (old != cur) {
                result = true;
            }
            return result;
        }

        private boolean isFlagChanged(final int old, final int cur) {
            boolean result = false;
            if (old != cur) {
                result = true;
            }
            return result;
        }

        private boolean isReplyStatusChanged(final long old, final long cur) {
            boolean result = false;
            if (old != cur) {
                result = true;
            }
            return result;
        }

        private boolean isCategoryChanged(final String old, final String cur) {
            boolean result = false;
            if (!TextUtils.equals(old, cur)) {
                result = true;
            }
            return result;
        }

        /**
         * True whenever bit 4 is set in the stored flags2, regardless of what the server sent.
         */
        private boolean isMessageMoved(int oldFlags) {
            return (oldFlags & 4) != 0;
        }

        /**
         * A differing status is a change, and a status of 1 always counts as a change even when
         * unchanged. Example: old 1 and new 1 gives true; old 2 and new 2 gives false.
         */
        private boolean isFlagStatusChanged(int oldFlagged, int changedFlagged) {
            if (oldFlagged != changedFlagged) {
                return true;
            } else {
                return changedFlagged == 1;
            }
        }

        /**
         * A missing flag element never counts as a change. Otherwise TextUtils.equals is used, so
         * a null stored subject versus an empty new one counts as a change.
         */
        private boolean isFlagSubjectChanged(String old, MessageFlags messageFlags) {
            if (messageFlags == null) {
                return false;
            }

            return !TextUtils.equals(old, messageFlags.getSubject());
        }

        private boolean isFlagTypeChanged(String old, MessageFlags messageFlags) {
            if (messageFlags == null) {
                return false;
            }

            return !TextUtils.equals(old, messageFlags.getType());
        }

        /**
         * True only for a mail-type mailbox with the remote-drafts flag set, and only when the
         * change carries a received date.
         */
        private boolean isDraftItem(final ChangeElement changeElement) {
            if (mMailbox.getType() == MailboxEntity.TYPE_MAIL && (mMailbox.getFlags() & MailboxEntity.FLAG_REMOTE_DRAFTS) != 0) {
                if (changeElement.mApplicationData == null) {
                    return false;
                }

                if (changeElement.mApplicationData.mEmail == null) {
                    return false;
                }

                if (changeElement.mApplicationData.mEmail.mDateReceived == null) {
                    return false;
                }

                return true;
            }

            return false;
        }

        /**
         * Limited to mailbox types below TYPE_NOT_EMAIL. A missing application data, email
         * properties or content class gives false.
         */
        private boolean isEntireMessageChangedItem(final ChangeElement changeElement) {
            if (mMailbox.getType() < MailboxEntity.TYPE_NOT_EMAIL) {
                if (changeElement.mApplicationData == null) {
                    return false;
                }

                if (changeElement.mApplicationData.mEmail == null) {
                    return false;
                }

                if (changeElement.mApplicationData.mEmail.mContentClass == null) {
                    return false;
                }

                return true;
            }

            return false;
        }

        private boolean isMessageChanged() {
            return false;
        }

        /**
         * commitChange to mail provider
         *
         */
        private void commitChange() {
            // Writes all field-level deltas in one batch; an empty list skips the repository call.
            if (!changedEmails.isEmpty()) {
                mMessageRepo.batchUpdateMessage(mAccount, changedEmails);
            }
        }

        /**
         * Commit all changes to the database and notify as appropriate
         */
        @Override
        public void commit(final int status) {
            // Order matters here. Conflict data is read before the deltas are written. Queued rows
            // are deleted before new rows are saved. The AI channels are completed only after
            // saving. The buffers are emptied last, so the next response on this parser starts
            // from nothing.
            LogTimber.tag(TAG, mAccount.getId()).v("commit(%d)", status);

            HashMap<Long, EmailStateChangeData> recoveryMessages = null;

            // Each conflicting message is read back before commitChange writes the server's
            // deltas. Only fields with a pending local change are copied: a read flag other than
            // -1, a non-null category, or any flag field change.
            if (!conflictMessages.isEmpty()) {
                recoveryMessages = Maps.newHashMap();
                List<MessageStateChangeEntity> messageStateChangeEntities = mMessageStateChangeRepo.getPeekChange(mAccount.getId(), mMailbox.getId(), mProtocolVersion, conflictMessages);

                if (messageStateChangeEntities != null && !messageStateChangeEntities.isEmpty()) {
                    for (MessageStateChangeEntity entity : messageStateChangeEntities) {
                        long messageId = entity.getMessageId();
                        boolean draftChanged = entity.isDraftChanged();

                        // Draft changes and entries without a server id are skipped, as are
                        // messages no longer in the repository.
                        if (!draftChanged && !TextUtils.isEmpty(entity.getServerId())) {
                            MessageEntity message = mMessageRepo.getMessage(messageId);
                            if (message == null) {
                                continue;
                            }

                            EmailStateChangeData data = new EmailStateChangeData();

                            int newFlagRead = entity.getNewFlagRead();

                            if (newFlagRead != -1) {
                                boolean read = message.getFlagRead();
                                data.setFlagRead(read);
                            }

                            String category = entity.getNewCategory();

                            if (category != null) {
                                data.setCategories(category);
                            }

                            if (entity.getNewFlagFavorite() != -1  || entity.isFlagTimeChanged() || entity.isFlagSubjectChanged() || entity.isFlagTypeChanged()) {
                                data.setFlagged(message.getFlagFavorite());
                                data.setFlagFavoriteComplete(message.getFlagFavoriteComplete());
                                data.setFlagStartDate(message.getFlagStartDate());
                                data.setFlagDueDate(message.getFlagDueDate());
                                data.setFlagCompleteDate(message.getFlagCompleteDate());
                                data.setFlagInfo(message.getFlagInfo());
                                data.setFlagViewCompleteDate(message.getFlagViewCompleteDate());
                                data.setFlagViewStartDate(message.getFlagViewStartDate());
                                data.setFlagViewEndDate(message.getFlagViewEndDate());
                                data.setFlagReminder(message.getFlagReminder());
                                data.setFlagReminderStatus(message.getFlagReminderStatus());
                                data.setFlagSubject(message.getFlagSubject());
                                data.setFlagType(message.getFlagType());
                            }

                            // Entries where no field was set are dropped, so updateConflictMessage
                            // receives only real local changes.
                            if (data.isChanged()) {
                                recoveryMessages.put(messageId, data);
                            }
                        }
                    }
                }
            }

            commitChange();

            // Only Graph accounts in the inbox clear the Graph ids of rows replaced by entire
            // changes.
            if (mAccount.getFocusedServiceType() == FocusedServiceType.Graph) {
                // Graph accounts only.
                if (mMailbox.getType() == MailboxEntity.TYPE_INBOX) {
                    mMessageRepo.clearGraphIdByMessageIds(mMailbox, duplicateEmails);
                }
            }

            CompleteChannel<Unit> summaryChannel = null;
            CompleteChannel<Unit> aiExtractionChannel = null;

            List<MessageEntity> all = Lists.newArrayList();

            if (!newEmails.isEmpty() || !changedEntireEmails.isEmpty()) {
                // Focused information is filled only for new messages. The summary and extraction
                // work below covers new and entirely changed messages together.
                mFocusedInboxSyncManager.fillFocusedInfo(newEmails);

                all.addAll(newEmails);
                all.addAll(changedEntireEmails);

                // send to server for summary.
                List<String> allow = Lists.newArrayList();

                // The callback adds the server id of each message the controller passes to it to
                // allow. Ids present when the loop below runs get a summary request time.
                summaryChannel = mAiIntelligenceController.batchCreateEmailSummery(
                        mAccount,
                        mMailbox,
                        all,
                        messageEntities -> {
                            for (MessageEntity entity : messageEntities) {
                                allow.add(entity.getServerId());
                            }
                            return Unit.INSTANCE;
                        });

                // apply the summaries already available.
                Map<String, AiSummary> resolvedSummary = mAiIntelligenceController.batchGetEmailSummery(mAccount, all);

                // Summaries that already exist are applied by server id, and each one resets the
                // AI status to Unknown. Messages without a server id never receive a request time.
                if (!resolvedSummary.isEmpty() || !allow.isEmpty()) {
                    for (MessageEntity entity : all) {
                        AiSummary aiSummary = resolvedSummary.get(entity.getServerId());
                        if (aiSummary != null) {
                            entity.setAiSummary(aiSummary);
                            entity.setAiEmailStatus(AiEmailStatus.Unknown);
                        }

                        String serverId = entity.getServerId();
                        if (serverId != null) {
                            if (allow.contains(serverId)) {
                                entity.setAiSummaryRequestTime(System.currentTimeMillis());
                            }
                        }
                    }
                }

            }

            // Runs before saving, so duplicates queued by commandAdds or addEntireChangedItem are
            // gone before their replacements are written.
            mMessageRepo.deleteMessages(mAccount, deletedEmails);

            if (!newEmails.isEmpty()) {
                // New messages are saved with the new-message path, and the ones needing an HTML
                // fetch are listed for needToFetchHtmlItems.
                saveEmail(newEmails, true);
                mFetchRequested = collectNeedToFetchEmail(newEmails);
            }

            if (!changedEntireEmails.isEmpty()) {
                saveEmail(changedEntireEmails, false);
            }

            // Extraction is requested with the combined list even when that list is empty. Both
            // channels are completed only after the messages above are saved.
            aiExtractionChannel = mAiIntelligenceController.batchAiExtraction(mAccount, mMailbox, all, false);

            if (aiExtractionChannel != null) {
                aiExtractionChannel.complete(Unit.INSTANCE);
            }

            if (summaryChannel != null) {
                summaryChannel.complete(Unit.INSTANCE);
            }

            if (isSupportUpdateSyncKey()) {
                // Persists the mailbox's current sync key, which moves on only after this
                // response's changes have been written.
                mMailboxRepo.updateSyncKey(mMailbox, mMailbox.getSyncKey(), true);
            }

            if (recoveryMessages != null && !recoveryMessages.isEmpty()) {
                // Runs after the deltas have been written, so the pending local values captured
                // earlier are applied on top of the server's values.
                mMessageRepo.updateConflictMessage(conflictMessages, recoveryMessages);
            }

            if (!mSuggestContacts.isEmpty()) {
                mSuggestRepository.insertSuggestContacts(mMailbox.getAccountKey(), mSuggestContacts);
            }

            // Any add, delete or entire change triggers one AI extraction change notification;
            // ordinary deltas alone do not.
            if (!newEmails.isEmpty() || !deletedEmails.isEmpty() || !changedEntireEmails.isEmpty()) {
                AppChangeNotifier notifier = mDomainFactory.getAppChangeNotifier();
                notifier.notifyAiExtractionChange();
            }

            // Each buffer is emptied so a later commit on the same parser does not write the same
            // messages again.
            newEmails.clear();
            deletedEmails.clear();
            changedEmails.clear();
            changedEntireEmails.clear();
            conflictMessages.clear();
        }

        /**
         * Clears the new mail flags of the mailbox, once per adapter.
         */
        private void clearNewMailFlagsIfNeed() {
            // The flag is adapter-wide, so only the first qualifying save in this adapter's life
            // clears the mailbox's older new-mail flags.
            if (!mHasBeenClearNewMailFlags) {
                mMessageRepo.clearNewMailFlagsIfNeed(mMailbox);
                mHasBeenClearNewMailFlags = true;
            }
        }

        // Check if we need to clear the NewMessage flag from older messages
        private void saveEmail(final ArrayList<MessageEntity> emails, final boolean newMessage) {
            // We only want to do this when we've received new mail
            if (isNewMailNotify() && newMessage) {
                // Older new-mail flags are cleared only when a new unread message has raised the
                // notify state and this save is for new messages.
                clearNewMailFlagsIfNeed();
            }
            // Entire changes pass false here, so they are saved through the non-new path.
            mMessageRepo.saveEmail(emails, mAccount.getId(), newMessage);
        }

        /**
         * Runs the results of the client's own adds. Each successful result's post-process steps
         * run against the current mailbox. Ids with command 0 are queued for another upsync in
         * hasMoreItemToSync, and ids of failed results are queued to be sync-disabled at cleanup.
         */
        @Override
        public void responseAdds(AddElement[] add) throws IOException {
            ResponseProcessor processor = new ResponseProcessor(mContext, mDomainFactory);
            List<ResponseResult> results = processor.process(add);

            if (results != null && !results.isEmpty()) {
                for (ResponseResult result : results) {
                    if (result.success) {
                        if (result.postProcessData != null && !result.postProcessData.isEmpty()) {
                            for (IPostProcess postProcess : result.postProcessData) {
                                postProcess.process(mContext, mMailbox);
                                final long id = postProcess.getId();
                                int commandFlag = postProcess.getCommand();

                                if (commandFlag == 0) {
                                    mPostUpdatedIdList.add(id);
                                }
                            }
                        }
                    }

                    if (result.failed != null) {
                        mSyncDisabled.add(Long.valueOf(result.failed));
                    }
                }
            }
        }

        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {
        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement[] softDeletes) throws IOException {
        }

        /**
         * We get Responses objects for Deletes and Updates.
         */
        @Override
        public void responseUpdates(ChangeElement[] changes) throws IOException {
            if (mMailbox.isRemoteDrafts() && mHandler.getProtocolVersion() >= 16.0) {
                // capture draft response.
                ResponseProcessor processor = new ResponseProcessor(mContext, mDomainFactory);
                // With protocol 16.0 or later in a remote-drafts mailbox, draft change responses
                // are recorded into mDraftUpdateList before statuses are checked.
                processor.process(changes, mDraftUpdateList);
            }

            if (changes != null) {
                for (ChangeElement change : changes) {
                    final StatusElement status = change.getStatus();

                    if (change.mServerId != null) {
                        final String itemId = change.mServerId.value();
                        if (!TextUtils.isEmpty(itemId)) {
                            // Any status other than SUCCESS is logged, but only the statuses
                            // listed below lead to further action.
                            if (status != null && status != StatusElement.SUCCESS) {
                                LogTimber.tag(TAG).e("Sync[Change] failed..." + status);
                            }

                            // All listed statuses first look up the local id by server id. A
                            // lookup that finds nothing (-1) makes that element a no-op, apart
                            // from the log line for OBJECT_NOT_FOUND.
                            if (status == StatusElement.OBJECT_NOT_FOUND
                                    || status == StatusElement.INDETERMINATE_STATE
                                    || status == StatusElement.SERVER_ERROR
                                    || status == StatusElement.FOLDER_HIERARCHY_CHANGED
                                    || status == StatusElement.PROVISION_REQUIRED
                                    || status == StatusElement.CONFLICT_MATCHING) {
                                long messageId = mMessageRepo.getMessageIdByServerId(mMailbox, itemId);

                                // The server no longer has the item, so the local copy is queued
                                // for deletion at commit.
                                if (status == StatusElement.OBJECT_NOT_FOUND) {
                                    if (messageId != -1) {
                                        deletedEmails.add(messageId);
                                    }
                                    LogTimber.tag(TAG).i("object not found [" + itemId + "], SyncKey : " + mMailbox.getSyncKey() + " messageId =" + messageId);
                                } else {
                                    // The other listed statuses put the id into the retry set read
                                    // by addCleanupOps. A conflict also marks the id so commit can
                                    // restore its local values.
                                    if (messageId != -1) {
                                        LogTimber.tag(TAG).i("retry sync messageId[%d]", messageId);
                                        mResyncMessages.add(messageId);
                                        if (status == StatusElement.CONFLICT_MATCHING) {
                                            conflictMessages.add(messageId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        protected PreemptiveSyncParser getPreemptiveSyncParser() {
            // No preemptive parser is provided for email.
            return null;
        }

        private void addItem(final ArrayList<MessageEntity> emails, ClassElement itemClass, String serverId,
                final String changeKey, final ApplicationDataElement applicationData, final long duplicatedId) throws IOException {
            // A message id of -1 and updated false mark a brand-new message, which can raise the
            // new-mail flag and the notify state.
            addItem(emails, itemClass, serverId, changeKey, -1, applicationData, false, duplicatedId);
        }

        private void addEntireChangedItem(final ArrayList<MessageEntity> emails, ClassElement itemClass, String serverId,
                final String changeKey, final ApplicationDataElement applicationData) throws IOException {
            // Unlike commandAdds, the old row also goes into duplicateEmails. Passing updated true
            // keeps the replacement from being flagged as new mail or raising the notify state.
            long alreadyItemId = getAlreadyItem(serverId);
            LogTimber.tag(TAG, mAccount.getId()).i(
                    "Entire message changed. " + serverId + "," + alreadyItemId);
            if (alreadyItemId != -1) {
                deletedEmails.add(alreadyItemId);
                duplicateEmails.add(alreadyItemId);
            }
            addItem(emails, itemClass, serverId, changeKey, -1, applicationData, true, alreadyItemId);
        }

        private void addItem(final ArrayList<MessageEntity> emails, ClassElement itemClass, String serverId,
                final String changeKey, long messageId, final ApplicationDataElement applicationData, boolean updated, final long duplicatedId) throws IOException {
            MessageEntity msg = mMessageRepo.createEmptyMessage();
            msg.setAccountKey(mAccount.getId());
            // Gmail-protocol accounts store every message under the account's all-mail mailbox id
            // rather than under the mailbox being synced.
            if (mAccount.isGmailProtocolType()) {
                msg.setMailboxKey(GmailAllMailId.createMailboxId(mAccount.getId()));
            } else {
                msg.setMailboxKey(mMailbox.getId());
            }
            msg.setServerId(serverId);
            msg.setId(messageId);
            msg.setDuplicatedId(duplicatedId);
            msg.setChangeKey(changeKey);

            // A replaced row's seen state and both focused-inbox values carry over to its new
            // copy, if that row still exists.
            if (duplicatedId > 0) {
                MessageEntity originEntity = mMessageRepo.getMessage(duplicatedId);
                if (originEntity != null) {
                    msg.setFlagSeen(originEntity.getFlagSeen());
                    msg.setFocusedInbox(originEntity.getFocusedInbox());
                    msg.setPriorityFocusInbox(originEntity.getPriorityFocusInbox());
                }
            }

            boolean bSMS = false;

            if (itemClass != null) {
                // Only the exact class value "SMS" marks the item as SMS; a null class means
                // email.
                if ("SMS".equals(itemClass.value())) {
                    bSMS = true;
                }
            }

            // Without application data nothing is added to emails, so the item is dropped from the
            // commit.
            if (applicationData != null) {
                final String originalBodyType = getRequestedBodyType();
                final int originalBodySize = getRequestedBodySize();

                LogTimber.tag(TAG, mAccount.getId()).v("Requested body. [%s, %d]", originalBodyType, originalBodySize);

                msg = mAdapterHelper.parseEmailProperties(msg, applicationData.mEmail, originalBodyType,
                        originalBodySize, applicationData.mBody, applicationData.mAttachments, bSMS,
                        mMailbox.isRootRemoteDrafts());
                // New mail is flagged only for an unread, non-updated message in a mailbox that
                // has synced before. Example: an unread add with syncTime 0 gets 0; the same add
                // with a positive syncTime gets 1.
                if (!updated && !msg.getFlagRead() && mMailbox.getSyncTime() > 0) {
                    msg.setFlagNewMail(1);
                } else {
                    msg.setFlagNewMail(0);
                }

                // Each sender is recorded for getSenders; the set is cleared in onCommandPrepare.
                mSenders.add(msg.getFromAddress());
                LogTimber.tag(TAG, mAccount.getId()).debugLog(
                        ">> message [subject:%s, flagRead:%b, date:%s]",
                        LogTimber.safetyString(msg.getSubject(), 10),
                        msg.getFlagRead(), LogTimber.getDate(msg.getTimeStamp()));

                // An empty or missing classification leaves the message's existing value in place.
                final String htmlClassificationId = mClassificationRepo.retrieveClassificationId(msg);
                if (!TextUtils.isEmpty(htmlClassificationId)) {
                    msg.setClassification(htmlClassificationId);
                }

                final String htmlSecureSecurity = mClassificationRepo.retrieveSecureSecurity(msg);
                if (!TextUtils.isEmpty(htmlSecureSecurity)) {
                    // Matching ignores case. "Signed" adds FLAG_SIGNED, "Signed and Encrypted"
                    // adds both bits, and any other value adds nothing.
                    if (htmlSecureSecurity.equalsIgnoreCase("Signed")) {
                        msg.setFlags(msg.getFlags() | MessageEntity.FLAG_SIGNED);
                    } else if (htmlSecureSecurity.equalsIgnoreCase("Signed and Encrypted")) {
                        msg.setFlags(msg.getFlags() | MessageEntity.FLAG_SIGNED | MessageEntity.FLAG_ENCRYPTED);
                    }
                }

                // Once any message has MIME in its body, the adapter-wide flag stays true for all
                // later messages.
                mIsExchange2003 = mAdapterHelper.isMIMEinBody(
                        applicationData.mEmail) || mIsExchange2003;
                Pair<Boolean, Integer> result = mAdapterHelper.parseAttachmentElement(msg, applicationData, false);
                boolean hasInlineAttr = result.getFirst();

                // The first value says whether inline attachments were found, and the second is
                // added to the attachment count.
                incrementAttachmentCount(result.getSecond());

                if (bSMS) {
                    // SMS items also get bit 0x10000000 in their flags.
                    msg.setFlags(msg.getFlags() | 0x10000000);
                }

                // The first unread brand-new message raises the notify state, which saveEmail
                // later checks.
                if (!isNewMailNotify() && !msg.getFlagRead() && !updated) {
                    setNewMailNotify();
                }

                // Protected content is replaced by the alternative text
                if ((msg.getFlags() & MessageEntity.FLAG_ENCRYPTED) != 0) {
                    // Encrypted content is replaced by the alternative text, and the plain text is
                    // dropped.
                    msg.setHtml(mSecureAlternativeText);
                    msg.setText(null);
                }

                mSuggestRepository.addItems(mSuggestContacts, msg, false);

                if (applicationData.mEmail != null) {
                    // based on the meeting info set while parsing the properties
                    int notifyFlag = msg.getMeetingInfo() != null ? 2 : 1;
                    // notifyFlag is taken before the meeting request is parsed: 2 when property
                    // parsing already set meeting info, otherwise 1. flagCalendarLoaded becomes 0
                    // only when no meeting info remains after parsing.
                    msg.setMeetingInfo(mAdapterHelper.parseMeetingRequest(msg, applicationData.mEmail.mMeetingRequest));

                    msg.setFlagCalendarLoaded(msg.getMeetingInfo() == null ? 0 : notifyFlag);

                    // ActiveSync accounts get 2 when the helper finds send availability, otherwise
                    // 1; all other accounts get 1.
                    if (mAccount.isActiveSync()) {
                        boolean hasSendAvailability = mAdapterHelper.hasSendAvailability(msg);
                        msg.setFlagMimeLoaded(hasSendAvailability ? 2 : 1);

                    } else {
                        msg.setFlagMimeLoaded(1);
                    }

                    setMeetingInfoToMessageBody(msg);

                    // Every flag date starts at NO_DATE and the favorite at 0, so a message
                    // without a flag, or a date that fails to parse, keeps those defaults.
                    MessageFlags messageFlags = mAdapterHelper.parseFlag(applicationData.mEmail.mFlag);
                    msg.setFlagFavorite(0);
                    msg.setFlagStartDate(DateTimeUtils.NO_DATE);
                    msg.setFlagDueDate(DateTimeUtils.NO_DATE);
                    msg.setFlagViewStartDate(DateTimeUtils.NO_DATE);
                    msg.setFlagViewEndDate(DateTimeUtils.NO_DATE);
                    msg.setFlagViewCompleteDate(DateTimeUtils.NO_DATE);
                    msg.setFlagReminder(DateTimeUtils.NO_DATE);

                    // Any non-zero status sets favorite 1, and status 1 raises it to 2. Example:
                    // status 2 gives 1, status 1 gives 2, and status 0 leaves 0.
                    if (messageFlags != null && messageFlags.getStatus() != 0) {
                        msg.setFlagFavorite(1);

                        if (messageFlags.getStatus() == 1) {
                            msg.setFlagFavorite(2);
                        }

                        // Gmail-protocol accounts keep only the favorite state; dates, reminder
                        // status, subject and type are not set for them.
                        if (!mAccount.isGmailProtocolType()) {
                            if (messageFlags.getUtcStartDate() != null) {
                                try {
                                    msg.setFlagStartDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getUtcStartDate()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getUtcEndDate() != null) {
                                try {
                                    msg.setFlagDueDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getUtcEndDate()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getDateCompleted() != null) {
                                try {
                                    msg.setFlagCompleteDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getDateCompleted()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getStartDate() != null) {
                                try {
                                    msg.setFlagViewStartDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getStartDate()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getDueDate() != null) {
                                try {
                                    msg.setFlagViewEndDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getDueDate()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getDateCompleted() != null) {
                                try {
                                    msg.setFlagViewCompleteDate(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getDateCompleted()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            if (messageFlags.getReminderTime() != null) {
                                try {
                                    msg.setFlagReminder(DateTimeUtils.parseEmailDateTimeMillisToMillis(messageFlags.getReminderTime()));
                                } catch (final Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // When the reminder is not set, the reminder status is set to 2;
                            // otherwise it keeps its initial value.
                            if (!messageFlags.getReminderSet()) {
                                msg.setFlagReminderStatus(2);
                            }

                            if (messageFlags.getSubject() != null) {
                                msg.setFlagSubject(messageFlags.getSubject());
                            }

                            if (messageFlags.getType() != null) {
                                msg.setFlagType(messageFlags.getType());
                            } else {
                                // A flag without a type defaults to "Follow up", the same default
                                // createFlagElement uses.
                                msg.setFlagType("Follow up");
                            }
                        }
                    }

                    mAdapterHelper.parseIRM(msg, applicationData.mEmail.mRMLicense);
                }

                // Loaded state 1 becomes 5 only when inline attachments were found and the HTML is
                // non-empty.
                if (hasInlineAttr && !TextUtils.isEmpty(msg.getHtml()) && msg.getFlagLoaded() == 1) {
                    msg.setFlagLoaded(5);
                }

                // Loaded state 2 becomes 7, with fetch error 3, under the 2003 path when the
                // account's body truncation size is 9, or on a Google host when the HTML is empty.
                if (mIsExchange2003 && mAccount.getBodyTruncationSize() == 9
                        && msg.getFlagLoaded() == 2) {
                    msg.setFlagLoaded(7);
                    msg.setFetchErrFlags(3);
                }

                if (mGoogleHost && msg.getFlagLoaded() == 2) {
                    if (TextUtils.isEmpty(msg.getHtml())) {
                        msg.setFlagLoaded(7);
                        msg.setFetchErrFlags(3);
                    }
                }

                if (mAccount.getMessageFormat() == 0) {
                    // Message format 0 always gives body type 0. Otherwise a non-2003 server gives
                    // 2, and a 2003 server gives 1 when HTML exists and 0 when it does not.
                    msg.setBodyType(0);
                } else {
                    if (!mIsExchange2003) {
                        msg.setBodyType(2);
                    } else if (TextUtils.isEmpty(msg.getHtml())) {
                        msg.setBodyType(0);
                    } else {
                        msg.setBodyType(1);
                    }
                }
                emails.add(msg);
            }
        }

        /**
         * Only positive ids are queued, so a server id with no local match is ignored.
         */
        public void deleteItem(final ArrayList<Long> deletes, String serverId) throws IOException {
            long deleteId = mMessageRepo.getMessageIdByServerId(mMailbox, serverId);

            if (deleteId > 0) {
                deletes.add(deleteId);
            }
        }
    }

    /**
     * Collects, in order, the server ids of new messages whose parsing marked them as needing an
     * HTML fetch.
     */
    private List<ServerId> collectNeedToFetchEmail(List<MessageEntity> newEmails) {
        final List<ServerId> items = Lists.newArrayList();
        for (MessageEntity entity : newEmails) {
            if (entity.getNeedToHtmlFetch()) {
                items.add(new ServerId(entity.getServerId()));
            }
        }

        return items;
    }

    /**
     * When this returns false, commit skips writing the sync key. It is protected and non-final,
     * so subclasses can override it.
     */
    protected boolean isSupportUpdateSyncKey() {
        return true;
    }

    @Override
    public boolean parse(String collectionId, TopLevelElement syncElement) throws IOException {
        // A fresh parser is built for every response, so its buffers never outlive one parse. Its
        // looping state is copied to the adapter afterwards.
        EasEmailSyncParser parser = new EasEmailSyncParser(syncElement, this);
        boolean res = parser.parse(collectionId);
        mIsLooping = parser.isLooping();
        return res;
    }

    @Override
    @NonNull
    public Set<String> getSenders() {
        return mSenders;
    }

    @Override
    public boolean isLooping() {
        return mIsLooping;
    }

    @Override
    public boolean isSyncable() {
        // Reads the automatic-sync setting of the platform account for the default provider.
        return mSyncStateRepository.getSyncAutomatically(mAccountManagerAccount, DomainConstsKt.getDefaultProvider());
    }

    /**
     * Wipe the SMS messages of the current mailbox.
     */
    public void wipeSMS() {
        // Only the SMS messages of the current mailbox are removed.
        mMessageRepo.wipeSMS(mMailbox);
    }

    @Override
    public void wipeAll() {
        // Removes every message of the mailbox and resets its sync status. Gmail-protocol inbox
        // wipes also set the next page token stored under 21 to null.
        mMessageRepo.wipeAll(mMailbox);
        mMailboxRepo.cleanSyncStatus(mMailbox);

        if (mAccount.isGmailProtocolType()) {
            if (mMailbox.getType() == MailboxEntity.TYPE_INBOX) {
                mMailboxRepo.updateNextPageToken(mAccount, mMailbox, 21, null);
            }
        }
    }

    /**
     * Requests sending of the pending SMS messages of the given mailbox.
     */
    private void sendSMSSendRequestIfNeeded(final Context context, final long mailboxId) {
        // The context and mailbox id passed in are not used beyond forwarding the id.
        mMessageRepo.sendSMSSendRequestIfNeeded(mailboxId);
    }

    /**
     * Swaps 1 and 2 and keeps 0. Any other input gives 0. Example: 1 gives 2, 2 gives 1, and 5
     * gives 0.
     */
    public static int convertFavoriteFlagUiToEas(final int flag) {
        int newFlagged = 0;
        switch (flag) {
            case 0:
                newFlagged = 0;
                break;
            case 1:
                newFlagged = 2;
                break;
            case 2:
                newFlagged = 1;
                break;
        }

        return newFlagged;
    }

    /**
     * The identity for 0, 1 and 2; any other input gives 0. Example: 2 gives 2, and -1 gives 0.
     */
    public static int convertFavoriteFlagEasToUI(final int flag) {
        int newFlagged = 0;
        switch (flag) {
            case 0:
                newFlagged = 0;
                break;
            case 1:
                newFlagged = 1;
                break;
            case 2:
                newFlagged = 2;
                break;
        }

        return newFlagged;
    }

    /**
     * For each attachment with both a content URI and a content id, the inline cid pattern in the
     * HTML is rewritten to a src attribute pointing at the URI. Messages without HTML return
     * unchanged.
     */
    public static void processReplaceAttachment(MessageEntity message) {
        if (message.getHtml() == null) {
            return;
        }

        for (AttachmentEntity att : message.getAttachments()) {
            if (att.getContentUri() != null) {
                if (att.getContentId() != null) {
                    if (message.getHtml() != null) {
                        String beforePattern = NxPatterns.createInlineCidPatternString(att.getContentId());
                        String afterPattern = " src=\"" + att.getContentUri() + "\"";
                        String newHtml = message.getHtml().replaceAll(beforePattern, afterPattern);
                        message.setHtml(newHtml);
                    }
                }
            }
        }
    }

    @Override
    public String getCollectionName() {
        return "Email";
    }

    /**
     * Takes the text after the last dot only when that dot is neither the first nor the last
     * character. Example: "a.tar.GZ" gives "gz", while ".profile" and "report." have no extension
     * and give "application/octet-stream". Lookup falls back from the platform map to MimeTable,
     * and then to "application/" plus the extension.
     */
    private static String getMimeTypeFromFileName(String fileName) {
        String type  = null;
        String extension = null;
        int lastDot = fileName.lastIndexOf('.');

        if ((lastDot > 0) && (lastDot < fileName.length() - 1)) {
            // This handles the case of multiple dots (we'll take the last)
            extension = fileName.substring(lastDot + 1).toLowerCase();
        }

        if (extension == null) {
            type = "application/octet-stream";
        } else {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type == null) {
                type = MimeTable.getMimeTypeByExt(extension);
            }
            if (type == null) {
                type = "application/" + extension;
            }
        }

        return type;
    }

    protected void deleteMovedItemsForPreventDuplicate() {
        mMessageRepo.deleteMovedItemsForPreventDuplicate(mMailbox);
    }

    /**
     * Deleted ids are first reported to the AI controller by internet message id and then removed
     * from the deleted-message store. For non-Gmail accounts the uploaded ids are then split
     * between completion and retry. The upsync manager's collected successes are flushed last.
     */
    private void addCleanupOps(final boolean likelyError, final boolean syncSuccess) {
        if (!mDeletedIdList.isEmpty()) {
            @NotNull AiIntelligenceController aiIntelligenceController = mDomainFactory.getAiIntelligenceController();

            List<String> internetMessageIds = mMessageRepo.getInternetMessageIdInDeletedMessagesByIds(mDeletedIdList);
            aiIntelligenceController.requestDeleteMessage(mAccount, internetMessageIds, DeleteRequest.HardDelete);

            mMessageRepo.deleteInDeletedMessage(mAccount.getId(), mDeletedIdList);
        }

        if (!mAccount.isGmailProtocolType()) {
            if (!mUpdatedIdList.isEmpty()) {
                ArrayList<Long> resyncItems = new ArrayList<>();
                ArrayList<Long> completeItems = new ArrayList<>();
                for (final Long id : mUpdatedIdList) {
                    // A likely error sends every id to retry. Otherwise an id in the retry set is
                    // retried, and any other id completes only when the sync succeeded. Example:
                    // no error, sync succeeded, id 7 in mResyncMessages and id 8 not gives retry
                    // for 7 and complete for 8.
                    if (!likelyError) {
                        if (mResyncMessages.contains(id)) {
                            resyncItems.add(id);
                        } else if (syncSuccess) {
                            completeItems.add(id);
                        } else {
                            resyncItems.add(id);
                        }
                    } else {
                        resyncItems.add(id);
                        continue;
                    }
                }

                // Both calls run even when one of the lists is empty; the complete call passes -1
                // as the last change id.
                mMessageStateChangeRepo.upsyncSuccessful(Longs.toArray(completeItems), completeItems.size(), -1L);
                mMessageStateChangeRepo.upsyncRetry(Longs.toArray(resyncItems), resyncItems.size());
            }
        }

        // The manager flushes the ids it was given, using the last change id captured in
        // getChangeItemList.
        final UpSyncManager syncManager = getUpsyncManager();
        syncManager.upsyncSuccessful();
    }

    /**
     * Pending SMS are sent first for a remote outbox. Then release callbacks run and draft
     * responses are dropped. Uploaded ids are resolved, failed adds are disabled, and moved items
     * are purged only after a clean final round.
     */
    @Override
    public void cleanup(final boolean likelyError, final boolean moreAvailable, final boolean syncSuccess) {
        // Before we do anything else, handle outgoing messages.
        if (mAccount.getSyncSMS()) {
            final long mailboxId = mMailbox.getId();
            if (mMailbox.isRemoteOutbox()) {
                sendSMSSendRequestIfNeeded(mContext, mailboxId);
            }
        }

        // Each callback runs once, and the list is emptied so a later cleanup cannot run it again.
        for (OnResourceCleared resourceItem : mResClearItems) {
            resourceItem.onCleared();
        }
        mResClearItems.clear();

        mDraftUpdateList.clear();

        // addCleanupOps runs only when something was deleted or updated.
        if (!mDeletedIdList.isEmpty() || !mUpdatedIdList.isEmpty()) {
            addCleanupOps(likelyError, syncSuccess);
        }

        if (!mSyncDisabled.isEmpty()) {
            setSyncDisable(mContext, mSyncDisabled);
        }

        // If no errors, and there are no more messages coming, we can clear out the situation
        if (!likelyError && !moreAvailable && syncSuccess) {
            // Purging waits until no error is likely, no more data is pending, and the sync
            // succeeded.
            deleteMovedItemsForPreventDuplicate();
        }
    }

    /**
     * Reads and rewrites flags2 one record at a time, keeping all existing bits and adding 0x400.
     */
    private void setSyncDisable(final Context context, final ArrayList<Long> disableIdlist) {
        for (final Long recordId : disableIdlist) {
            int flags2 = mMessageRepo.getFlags2(recordId);
            flags2 |= 0x400;
            mMessageRepo.updateFlags2(recordId, flags2);
        }
    }

    /**
     * Pads values under 10 with a leading zero. Example: 7 gives "07" and 12 gives "12".
     */
    private static String formatTwo(int num) {
        if (num < 10) {
            return("0" + (char)('0' + num));
        } else {
            return(Integer.toString(num));
        }
    }

    /**
     * Formats the calendar's own fields as year-month-dayThour:minute:second with a fixed ".000Z".
     * The month gets 1 added because Calendar months start at 0. Callers pass a GMT calendar so
     * the Z suffix matches.
     */
    private static String formatDateTime(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        sb.append(cal.get(Calendar.YEAR));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.MONTH)+1));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append('T');
        sb.append(formatTwo(cal.get(Calendar.HOUR_OF_DAY)));
        sb.append(':');
        sb.append(formatTwo(cal.get(Calendar.MINUTE)));
        sb.append(':');
        sb.append(formatTwo(cal.get(Calendar.SECOND)));
        sb.append('.');
        sb.append("000Z");
        return sb.toString();
    }

    /**
     * Writes only the calendar's year, month and day, followed by a fixed midnight suffix. Callers
     * pass a local-zone calendar, so the date is the local date.
     */
    private static String formatDate(Calendar cal) {
        StringBuilder sb = new StringBuilder();
        sb.append(cal.get(Calendar.YEAR));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.MONTH)+1));
        sb.append('-');
        sb.append(formatTwo(cal.get(Calendar.DAY_OF_MONTH)));
        sb.append("T00:00:00.000Z");

        return sb.toString();
    }

    /**
     * Log text from the last update collector; getUpLogs returns "none" until it is set.
     */
    private String mUpLogs;

    /**
     * Set from the message collector; hasMoreItemToSync reports true while more adds remain.
     */
    private boolean mAddMoreAvailable = false;
    /**
     * Reset at the start of getChangeItemList and then set from the update collector.
     */
    private boolean mChangeMoreAvailable = false;

    /**
     * Replaced by the update collector's map when that map is non-null, filled by draft change
     * responses, and cleared at cleanup and at prepare.
     */
    private HashMap<Long, String> mDraftUpdateList = new HashMap<>();
    /**
     * Local ids uploaded as changes, plus the delete ids of delete-and-add drafts. addCleanupOps
     * resolves them as complete or retry.
     */
    private ArrayList<Long> mUpdatedIdList = new ArrayList<>();

    /**
     * The SMS and draft collectors are attached to the message collector before it gathers the add
     * items. The draft collector's release callbacks are saved for cleanup.
     */
    @Override
    public List<AddElement> getAddItemList() {
        final MessageCollector mc = new MessageCollector(mContext, mDomainFactory, mAccount, mMailbox, mHandler.getProtocolVersion());
        final SMSCollector smsCollector = new SMSCollector(mAccount, mDomainFactory);
        final DraftCollector draftCollector = new DraftCollector(mAccount, mDomainFactory);
        mc.add(smsCollector);
        mc.add(draftCollector);

        List<AddElement> addList = mc.getAddItems();
        mAddMoreAvailable = mc.hasMoreAvailable();
        mResClearItems.addAll(draftCollector.getClearItems());

        return addList;
    }

    @Override
    public boolean hasMoreItemToSync() {
        double version = mHandler.getProtocolVersion();
        if (!mPostUpdatedIdList.isEmpty()) {
            LogTimber.tag(TAG, mAccount.getId()).v("Post (draft) update items: %d", mPostUpdatedIdList.size());
            mMessageStateChangeRepo.upsyncRequestForMessages(Longs.toArray(mPostUpdatedIdList));
            mPostUpdatedIdList.clear();
        }

        if (mAddMoreAvailable) {
            LogTimber.tag(TAG, mAccount.getId()).v("more available to [add] upsync.");
            return true;
        }


        if (mChangeMoreAvailable) {
            LogTimber.tag(TAG, mAccount.getId()).v("more available to [change] upsync.");
            return true;
        }

        // The flags passed depend on the version. Example: 12.1 gives false, true, false, and 14.1
        // gives false, false, false.
        final List<MessageStateChangeEntity> updates = mMessageStateChangeRepo.getPeekChange(
                mAccount.getId(), mMailbox.getId(), version < 12.0,
                version < 14.0, version < 12.0);

        if (updates != null && !updates.isEmpty()) {
            double protocolVersion = mHandler.getProtocolVersion();

            // check local draft mail.
            if (protocolVersion >= 16.0) {
                // With protocol 16.0 or later outside a remote-drafts mailbox, only non-draft
                // pending changes count. A list that holds only draft changes gives false.
                if (!mMailbox.isRemoteDrafts()) {
                    for (MessageStateChangeEntity update : updates) {
                        boolean draftChanged = update.isDraftChanged();
                        if (!draftChanged) {
                            return true;
                        }
                    }

                    // only draft changes are left outside the remote drafts folder.
                    LogTimber.tag(TAG, mAccount.getId()).v("more available should be false - draftChange : %s", mMailbox.getDisplayName());
                    return false;
                }
            }

            LogTimber.tag(TAG, mAccount.getId()).v("more available to [change] upsync.#2");
            return true;
        }

        return false;
    }

    @Override
    public String getUpLogs() {
        if (mUpLogs == null) {
            return "none";
        } else {
            return mUpLogs;
        }
    }

    /**
     * Outbox mailboxes never upload changes. Otherwise the collector supplies the change elements,
     * the updated ids and draft map, its release callbacks, whether more changes remain, and its
     * log text.
     */
    @Override
    public List<ChangeElement> getChangeItemList() {
        mChangeMoreAvailable = false;

        if (mMailbox.getType() == MailboxEntity.TYPE_OUTBOX) {
            return Collections.emptyList();
        }

        final EmailUpdateCollector updateCollector = new EmailUpdateCollector(mContext, mDomainFactory, mAccount, mMailbox, mHandler.getProtocolVersion());
        updateCollector.process();

        List<ChangeElement> changeList = updateCollector.getChangeItemList();
        ArrayList<Long> updatedIdList = updateCollector.getUpdatedIdList();
        HashMap<Long, String> draftUpdateList = updateCollector.getDraftUpdateList();
        mResClearItems.addAll(updateCollector.getClearItems());

        // The collector's list replaces the current one instead of being merged into it.
        if (updatedIdList != null) {
            mUpdatedIdList = updatedIdList;
        }

        if (draftUpdateList != null) {
            mDraftUpdateList = draftUpdateList;
        }

        mChangeMoreAvailable = updateCollector.hasMoreAvailable();
        mUpLogs = updateCollector.toLogs();
        // The last change id is captured when changes are gathered, and UpSyncManagerImpl later
        // reports it with its successful ids.
        mUpSyncManager.checkLastId();

        return changeList;
    }

    /**
     * Favorite 0 builds an empty flag element, which clears the flag. Any other value builds an
     * active flag with status "2". It gets the reminder when one is set, and it is marked complete
     * with status "1" only for favorite 2 with a completion time.
     */
    public static FlagElement createFlagElement(final int favoriteFlag,
                                                final String newSubject,
                                                final String oldSubject,
                                                final String newType,
                                                final String oldType,
                                                long newStartTime,
                                                long newDueDate,
                                                long newCompleteTime,
                                                long newReminderTime) {
        FlagElement flagElement = null;
        if (favoriteFlag == 0) {
            flagElement = FlagElement.createInstance();
        } else {
            String completeTime = null;
            String utcCompleteTime = null;
            String localStartDate = null;
            String localDueDate = null;
            String flagStatus = "2";
            String flagSubject = newSubject;
            String flagType = newType;
            String reminderSet;
            String utcReminderTime = null;
            String originalStartDate = null;
            String originalDueDate = null;

            LogTimber.tag(TAG).v("!!! DEBUG !!! FLAG subject[%s], type[%s]", flagSubject, flagType);

            final TimeZone tz = TimeZone.getDefault();
            final TimeZone utc = TimeZone.getTimeZone("GMT");
            Calendar gc = GregorianCalendar.getInstance(utc);
            Calendar localCalendar = GregorianCalendar.getInstance(tz);

            // Start and due dates are sent only when both are set. Each one is sent as a UTC
            // date-time and as a local midnight date.
            if (newStartTime > DateTimeUtils.NO_DATE && newDueDate > DateTimeUtils.NO_DATE) {
                gc.setTimeInMillis(newStartTime);
                originalStartDate = formatDateTime(gc);

                localCalendar.setTimeInMillis(newStartTime);
                localStartDate = formatDate(localCalendar);

                gc.setTimeInMillis(newDueDate);
                originalDueDate = formatDateTime(gc);

                localCalendar.setTimeInMillis(newDueDate);
                localDueDate = formatDate(localCalendar);
            }
            // A reminder time sets reminderSet to "1" and sends the time in UTC. Without a
            // reminder time, reminderSet is "0".
            if (newReminderTime > DateTimeUtils.NO_DATE) {
                gc.setTimeInMillis(newReminderTime);
                utcReminderTime = formatDateTime(gc);
                reminderSet = "1";
            } else {
                reminderSet = "0";
            }

            // Completion replaces the status with "1" and forces reminderSet back to "0". The UTC
            // complete time comes from the local all-day form of the completion time.
            if (favoriteFlag == 2 && newCompleteTime > DateTimeUtils.NO_DATE) {
                flagStatus = "1";

                gc.setTimeInMillis(newCompleteTime);
                completeTime = formatDateTime(gc);

                long utcAllDayTime = DateTimeUtils.getUtcAllDayCalendarTime(newCompleteTime, tz);
                long localAllDayTime = DateTimeUtils.getLocalAllDayCalendarTime(utcAllDayTime, tz);
                gc.setTimeInMillis(localAllDayTime);
                utcCompleteTime = formatDateTime(gc);
                reminderSet = "0";
            }

            // An empty new type falls back to the old type, and then to "Follow up".
            if (TextUtils.isEmpty(flagType)) {
                flagType = oldType;
                if (TextUtils.isEmpty(flagType)) {
                    flagType = "Follow up";
                }
            }

            // An empty new subject falls back to the old subject, which may itself be empty or
            // null.
            if (TextUtils.isEmpty(flagSubject)) {
                flagSubject = oldSubject;
            }

            flagElement = FlagElement.createInstance(
                    flagSubject, flagStatus, flagType, utcCompleteTime,
                    completeTime, localStartDate, localDueDate, originalStartDate,
                    originalDueDate, reminderSet, utcReminderTime, null, null);
        }
        return flagElement;
    }

    @Override
    public List<DeleteAndAddItem> getDeleteAndAddItemList() {
        // Only drafts mailboxes produce delete-and-add items. Each item's delete id joins
        // mUpdatedIdList so cleanup resolves it like an ordinary change.
        if (mMailbox.getType() == MailboxEntity.TYPE_DRAFTS) {
            final MessageCollector mc = new MessageCollector(mContext, mDomainFactory, mAccount, mMailbox, mHandler.getProtocolVersion());
            final DraftCollector draftCollector = new DraftCollector(mAccount, true, mDomainFactory);
            mc.add(draftCollector);

            List<DeleteAndAddItem> items = mc.getAddAndDeleteItems();
            for (DeleteAndAddItem item : items) {
                mUpdatedIdList.add(item.getDeleteMessageId());
            }

            mResClearItems.addAll(draftCollector.getClearItems());
            return items;
        }
        // Any other mailbox type returns null, not an empty list.
        return null;
    }

    @Override
    public List<DeleteElement> getDeleteItemList() {
        // Outbox mailboxes never upload deletes.
        if (mMailbox.getType() == MailboxEntity.TYPE_OUTBOX) {
            return Collections.emptyList();
        }
        List<DeleteElement> deleteElements = Lists.newArrayList();
        List<Pair<Long, String>> items = mMessageRepo.getDeletedMessages(mMailbox);
        for (Pair<Long, String> item : items) {
            // Each pair holds the local id first and the server id second. The local id is also
            // recorded so cleanup can finish the deletion.
            deleteElements.add(DeleteElement.createInstance(new ServerId(item.getSecond(), null, item.getFirst())));
            mDeletedIdList.add(item.getFirst());
        }

        return deleteElements;
    }

    @Override
    public boolean onCommandPrepare() {
        // Clears the per-command lists before a new command. mResyncMessages and
        // mPostUpdatedIdList are not cleared here. mFetchRequested is emptied in place, so a list
        // returned earlier by needToFetchHtmlItems becomes empty as well.
        super.onCommandPrepare();
        mDeletedIdList.clear();
        mUpdatedIdList.clear();
        mDraftUpdateList.clear();
        mSuggestContacts.clear();
        mSyncDisabled.clear();
        mSenders.clear();
        if (mFetchRequested != null) {
            mFetchRequested.clear();
        }
        return true;
    }

    @Override
    public void onCommandExecuted() {

    }

    @Override
    public void wipe() {
        // A remote outbox loses only its SMS messages; every other mailbox is wiped completely.
        if (mMailbox != null && mMailbox.isRemoteOutbox()) {
            wipeSMS();
        } else {
            wipeAll();
        }
    }

    @Override
    @NotNull
    public List<ServerId> needToFetchHtmlItems() {
        // Never returns null: an empty list is returned until the first commit with new mail.
        if (mFetchRequested == null) {
            return Collections.emptyList();
        } else {
            return mFetchRequested;
        }
    }

    /**
     * Collects ids whose upload succeeded and reports them to the state-change repository along
     * with the last change id captured by checkLastId. Delete ids are only collected here.
     */
    static class UpSyncManagerImpl implements UpSyncManager {
        private final List<Long> successUpdateItems = Lists.newArrayList();
        private final List<Long> successDeleteItems = Lists.newArrayList();
        private final MessageStateChangeRepository repository;
        private final AccountEntity account;
        /**
         * Stays 0 until checkLastId runs; getChangeItemList calls it on each change upload.
         */
        private long lastChangeId;

        UpSyncManagerImpl(@NotNull final AccountEntity account, final @NotNull MessageStateChangeRepository repository) {
            this.account = account;
            this.repository = repository;
        }

        public void addSuccessUpdateIds(@NotNull List<Long> itemIds) {
            successUpdateItems.addAll(itemIds);
        }

        public void addSuccessDeleteIds(@NotNull List<Long> itemIds) {
            successDeleteItems.addAll(itemIds);
        }

        @Override
        public void upsyncSuccessful() {
            // Nothing is reported when no update ids were collected. After reporting, the list is
            // cleared so the same ids are not reported twice.
            if (successUpdateItems.isEmpty()) {
                return;
            }

            repository.upsyncSuccessful(Longs.toArray(successUpdateItems), successUpdateItems.size(), lastChangeId);
            successUpdateItems.clear();
        }

        @Override
        public void checkLastId() {
            lastChangeId = repository.getLastId(account);
        }
    }
    @NotNull
    @Override
    public UpSyncManager getUpsyncManager() {
        return mUpSyncManager;
    }
}

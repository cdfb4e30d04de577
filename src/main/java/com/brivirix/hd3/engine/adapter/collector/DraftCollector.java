/*
 * Builds ActiveSync "Email" application data for uploading drafts, either for messages awaiting
 * addition or for pending state changes read from the repositories. For each item,
 * createApplicationData chooses between a light update and a full draft. A light update sends only
 * read state, flag and categories or Gmail labels. A full draft adds addresses, subject,
 * importance, body and attachments. When MIME is used, the draft is rendered into an RFC 822 file
 * through NxMIMEBuilder or, for signed or encrypted mail, the S/MIME manager, and that file is
 * wrapped in a DraftBody. Gmail-protocol accounts get label diffs instead of a Categories element
 * and no message limits.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.google.android.mail.common.base.OnResourceCleared;
import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CcElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FromElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ImportanceElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ReadElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ReplyToElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.SubjectElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.ToElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email2.BccElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.BodyEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.MessageStateChangeEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.SMIMEManager;
import com.brivirix.hd3.domain.model.ChangeType;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.GmailAllMailId;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.LoadHtmlBodyContent;
import com.brivirix.hd3.domain.model.smime.SMIMERfc822File;
import com.brivirix.hd3.domain.model.smime.SMIMEStatus;
import com.brivirix.hd3.domain.platform.IRfc822Output;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.MessageStateChangeRepository;
import com.brivirix.hd3.engine.adapter.EmailJobSyncAdapter;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.apache.commons.io.IOUtils;

public class DraftCollector implements MessageCollectorImpl {

    /**
     * Log tag shared by every log call in this class.
     */
    static final String TAG = DraftCollector.class.getSimpleName();

    /**
     * Class name returned by getType for every item this collector produces.
     */
    static final String TYPE = "Email";

    /**
     * The account all drafts belong to; its protocol type decides the Gmail-versus-ActiveSync
     * branches throughout.
     */
    final AccountEntity account;
    /**
     * Stored default for MIME use; the two-argument constructor sets it to false.
     */
    final boolean useMime;


    /**
     * Repositories and managers are fetched once from the factory in the constructor and reused
     * for every item.
     */
    private final MessageStateChangeRepository messageStateChangeRepo;
    private final MessageRepository messageRepo;
    private final AttachmentRepository attachmentRepo;
    private final SMIMEManager smimeManager;
    private final FileManager fileManager;
    private final DomainFactory domainFactory;
    private final AccountRepository accountRepo;
    private final CategoryRepository categoryRepo;

    /**
     * Callbacks run by onCleared; getClearItems hands out this same list so callers can register
     * into it.
     */
    final List<OnResourceCleared> mResClearItems = Lists.newArrayList();

    /**
     * Delegates with useMime set to false.
     */
    public DraftCollector(AccountEntity account, DomainFactory factory) {
        this(account, false, factory);
    }

    /**
     * The factory is kept as well because MIME builders, RFC 822 outputs and S/MIME files are
     * created from it per message.
     */
    public DraftCollector(AccountEntity account, boolean useMime, DomainFactory factory) {
        this.account = account;
        this.useMime = useMime;
        this.domainFactory = factory;
        accountRepo = factory.getAccountRepository();
        messageStateChangeRepo = factory.getMessageStateChangeRepository();
        messageRepo = factory.getMessageRepository();
        attachmentRepo = factory.getAttachmentRepository();
        smimeManager = factory.getSMIMEManager();
        fileManager = factory.getFileManager();
        categoryRepo = factory.getCategoryRepository();
    }


    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public boolean isSupported(final double protocol) {
        // Only protocol 16.0 and above is supported, e.g. 14.1 returns false and 16.0 returns
        // true.
        if (protocol < 16.0)
            return false;

        return true;
    }

    @Override
    public LimitChecker getMessageLimitChecker(final String className) {
        // Gmail-protocol accounts get an unlimited checker; all other accounts get the fixed
        // limits below.
        if (account.isGmailProtocolType()) {
            return new UnlimitedChecker();
        }

        int COUNT_LIMIT_MESSAGE = 4;
        int SIZE_LIMIT_MESSAGE = 512000;
        int COUNT_LIMIT_ATTACHMENT = 8;
        // Limits are passed in the order message count 4, size 512000, attachment count 8.
        return new MessageLimitChecker(className, COUNT_LIMIT_MESSAGE, SIZE_LIMIT_MESSAGE, COUNT_LIMIT_ATTACHMENT);
    }

    @Override
    public List<MessageEntity> getAddItems(Context context, MailboxEntity mailbox) {
        // Messages to add come straight from the repository for this mailbox.
        return getAddList(context, mailbox);
    }

    @Override
    public List<MessageStateChangeEntity> getChangedItems(Context context, MailboxEntity mailbox, double protocol) {
        List<MessageStateChangeEntity> changeList = Lists.newArrayList();
        // Changes are normally looked up under the mailbox's own id.
        long mailboxKey = mailbox.getId();

        if (mailbox.isGmailFolder()) {
            // Gmail folders are queried under the id GmailAllMailId derives from the account key
            // instead of the folder id.
            mailboxKey = GmailAllMailId.createMailboxId(mailbox.getAccountKey());
        }

        // Three switches derived from the protocol: the first and third are true below 12.0, the
        // second below 14.0, so protocol 12.1 passes false, true, false.
        List<MessageStateChangeEntity> messages =  messageStateChangeRepo.getPeekChange(account.getId(), mailboxKey,
                protocol < 12.0,
                protocol < 14.0,
                protocol < 12.0);

        // A null or empty result yields an empty list, so callers never receive null.
        if (messages == null || messages.isEmpty())
            return changeList;


        changeList.addAll(messages);

        return changeList;
    }

    @Override
    public ApplicationDataElement createItem(Context context, MessageEntity message, long messageId) throws MessagingException {
        // Added messages have no change record, count as inserts and are always built with MIME,
        // whatever the useMime field holds.
        return createApplicationData(context, message, messageId, null, true, true);
    }

    public static String parseEmailAddressWithName(String address, String delimiter) {
        if (TextUtils.isEmpty(address)) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(address);
        int size = tokens.length;
        int i = 0;

        for (Rfc822Token token : tokens) {
            // The counter is raised before the delimiter check, so i < size is false only for the
            // last token and no trailing delimiter is written.
            i++;
            String name = token.getName();
            String email = token.getAddress();

            if (!TextUtils.isEmpty(name)) {
                // Every double quote is stripped from the display name, embedded ones included.
                name = name.replace("\"", "");
                buffer.append(name).append(" ");
            }

            // The address is always bracketed, even when the token has no name.
            buffer.append("<").append(email).append(">");

            if (i < size) {
                buffer.append(delimiter);
            }
        }

        return buffer.toString();
    }

    @Override
    public ApplicationDataElement createItem(Context context, MessageStateChangeEntity newChange, boolean insert, boolean useMime) throws MessagingException {
        // The message is reloaded by the id stored in the change record.
        MessageEntity message = getMessage(context, newChange.getMessageId());

        if (message == null) {
            LogTimber.tag(TAG).v("message not found : %d", newChange.getMessageId());
            // A change whose message no longer exists cannot be built, so the lookup failure is
            // raised as a MessagingException.
            throw new MessagingException("message not found : " + newChange.getMessageId());
        }

        return createApplicationData(context, message, newChange.getMessageId(), newChange, insert, useMime);
    }

    /**
     * Core builder. A null changeValues means an added message; insert selects add versus update
     * semantics; useMime selects the MIME-file body path. Throws MessagingException when S/MIME or
     * MIME rendering fails.
     */
    private ApplicationDataElement createApplicationData(Context context, MessageEntity message, long messageId,
                                                         MessageStateChangeEntity changeValues, boolean insert, boolean useMime) throws MessagingException {

        ApplicationDataElement applicationData = null;
        ReadElement readFlagElement = null;
        FlagElement flagElement = null;
        CategoriesElement categories = null;
        List<GmailLabel> gmailLabels = null;

        // Starts from the change record's own verdict on whether only default properties changed.
        boolean defaultPropertyOnly = isDefaultPropertyOnlyCreate(changeValues, insert);

        // Check Message Restricted Flags Case
        if (!insert && !defaultPropertyOnly) {
            // An update that would carry full content is downgraded to default properties when the
            // message is IRM-restricted and restricted fields changed.
            if (!isSyncableMessage(context, changeValues)) {
                defaultPropertyOnly = true;
            }
        }

        //  ReadFlag
        boolean isRead = message.getFlagRead();
        // The read state is sent in both the light and the full branch.
        readFlagElement = isRead ? ReadElement.READ : ReadElement.UNREAD;

        String oldCategory = null;
        if (changeValues != null) {
            // A Flag element is built only when the favorite value differs from -1 or the flag
            // time, subject or type changed; otherwise flagElement stays null.
            if (changeValues.getNewFlagFavorite() != -1 || changeValues.isFlagTimeChanged()
                    || changeValues.isFlagSubjectChanged() || changeValues.isFlagTypeChanged()) {
                flagElement = EmailJobSyncAdapter.createFlagElement(changeValues.getRealNewFlagFavorite(),
                        changeValues.getNewFlagSubject(), changeValues.getOldFlagSubject(),
                        changeValues.getNewFlagType(), changeValues.getOldFlagType(),
                        changeValues.getFlagStartTime(), changeValues.getFlagDueTime(),
                        changeValues.getFlagCompleteTime(), changeValues.getFlagReminder());
            }
            // The old category string exists only for changes; for added messages it stays null.
            oldCategory = changeValues.getOldCategory();
        }

        LogTimber.tag(TAG).v("!!! Flag: %s", (flagElement != null) ? flagElement.toString() : "-null-");

        final String newCategory = message.getCategories();

        if (account.isGmailProtocolType()) {
            List<Long> oldCategoryIndexList = categoryRepo.convertStringToIndexes(oldCategory);
            List<Long> newCategoryIndexList = categoryRepo.convertStringToIndexes(newCategory);

            // Set difference by index. For old [1, 2] and new [2, 3], added becomes [3] and the
            // old list is reduced in place to [1].
            List<Long> added = Lists.newArrayList(newCategoryIndexList);
            added.removeAll(oldCategoryIndexList);
            oldCategoryIndexList.removeAll(newCategoryIndexList);

            // Copied only after the in-place removeAll above, so it holds just the labels to
            // remove.
            List<Long> removed = Lists.newArrayList(oldCategoryIndexList);

            gmailLabels = Lists.newArrayList();

            // Added labels go out as Create changes and removed ones as Delete changes.
            gmailLabels.addAll(categoryRepo.createGmailLabelForUpSync(account, added, ChangeType.Create));
            gmailLabels.addAll(categoryRepo.createGmailLabelForUpSync(account, removed, ChangeType.Delete));
        } else {
            // Non-Gmail accounts send a Categories element only on updates; inserts leave
            // categories null.
            if (!insert) {
                final List<String> categoryList = messageRepo.getCategoryList(account, newCategory);
                // The array is sized to the list and filled in list order.
                final CategoryElement[] categoryElements = new CategoryElement[categoryList.size()];

                int i = 0;
                for (String category : categoryList) {
                    categoryElements[i++] = new CategoryElement(category);
                }

                categories = CategoriesElement.createInstance(categoryElements);
            }
        }

        LogTimber.tag(TAG).v("!!! Categories: %s", (categories != null) ? categories.toString() : "-null-");

        if (defaultPropertyOnly) {
            // Light update: only read, flag, categories and labels carry values, and the body,
            // type, attribute and attachment arguments are null.
            ApplicationDataElement.EmailProperties properties = ApplicationDataElement.EmailProperties.createInstance(
                    readFlagElement, flagElement, categories, -1L, gmailLabels, 0, null);
            applicationData = ApplicationDataElement.createInstance(properties,
                    null, null, null, null);

        } else {
            // All three recipient lists are normalized with the "; " delimiter.
            String to = parseEmailAddressWithName(message.getTo(), "; ");
            String cc = parseEmailAddressWithName(message.getCc(), "; ");
            String bcc = parseEmailAddressWithName(message.getBcc(), "; ");
            String from = null;
            String subject = message.getSubject();
            String priority = message.getPriority();
            int importanceValue;
            // An empty priority string maps to NORMAL importance.
            if (TextUtils.isEmpty(priority)) {
                // priority string is none. ui priority value is normal.
                importanceValue = ImportanceElement.NORMAL.enumValue();
            } else {
                // Non-empty priorities are converted from the UI value to the ActiveSync
                // importance value.
                importanceValue = ImportanceElement.convertUiPriorityToEasImportance(priority);
            }

            String replyTo = message.getReplyTo();
            // Reply-To falls back to the From address when empty.
            if (TextUtils.isEmpty(replyTo)) {
                replyTo = message.getFrom();
            }

            // Attachments are loaded once and used both for the debug log and for the up-sync
            // elements.
            AttachmentEntity[] attachmentList = attachmentRepo.getAttachmentWithMessageId(messageId);
            debugAttachment(messageId, attachmentList, changeValues);

            DraftBody htmlBody = null;
            AttachmentsElement attachments = null;
            IFile rfc822out = null;

            // MIME path: the body becomes a file, and the header fields below are cleared.
            if (useMime && message != null) {
                final String encrypt;

                final NxMIMEBuilder builder;
                if (message.isEncrypted() || message.isSigned()) {
                    // On a smart card, the file is an SMIMERfc822File for this account and
                    // message, marked "EncryptFilePath".
                    if (smimeManager.isSmartCard()) {
                        rfc822out = new SMIMERfc822File(domainFactory.getFileManager(), message.getAccountKey(), message.getId());
                        encrypt = "EncryptFilePath";
                    } else {
                        encrypt = "FilePath";
                        try {
                            builder = new NxMIMEBuilder(domainFactory, Double.parseDouble(account.getProtocolVersion()), domainFactory.getFileManager().getCacheDir());
                            // prepare is called before getMIMEFile is passed to the S/MIME manager
                            // as the output target.
                            builder.prepare();

                            SMIMEStatus status = smimeManager.makeRfc822Output(account, message, null, true, builder.getMIMEFile(), message.isSigned(), message.isEncrypted(), true);
                            // Any status other than SUCCESS aborts the item.
                            if (status != SMIMEStatus.SUCCESS) {
                                throw new MessagingException("smime failed - " + status);
                            }
                            rfc822out = builder.getMIMEFile();
                        } catch (Exception e) {
                            // Any failure in this block, including the status check above, is
                            // rewrapped as a MessagingException.
                            throw new MessagingException("error", e);
                        }
                    }
                    // Both S/MIME paths must end with an existing file; otherwise the item fails.
                    if (rfc822out == null || !rfc822out.exists()) {
                        throw new MessagingException("smime failed (saveRfc822out = null or saveRfc822out not exist");
                    }
                } else {
                    encrypt = "FilePath";

                    if (!account.isGmailProtocolType()) {
                        // Non-Gmail plain drafts go through BodyAttachmentBuilder. build runs
                        // before getMimeData because the MIME output reads its body from
                        // draftBuilder.getBody().
                        final String htmlBodyText = messageRepo.getHtmlReplyBodyWithMessageId(messageId);
                        BodyAttachmentBuilder draftBuilder = new BodyAttachmentBuilder(context, domainFactory, htmlBodyText, attachmentList);
                        draftBuilder.build();
                        // flush is called only when the builder reports that the body was
                        // replaced.
                        if (draftBuilder.isBodyReplaced()) {
                            draftBuilder.flush();
                        }
                        builder = getMimeData(context, messageId, message, draftBuilder);
                        rfc822out = builder.getMIMEFile();

                        // Attachment Add and Delete elements come from the same builder used for
                        // the body.
                        attachments = upsyncAttachments(context, messageId, attachmentList, draftBuilder, changeValues);
                    } else {
                        // Gmail drafts render from the stored body and send no Attachments
                        // element.
                        builder = getMimeData(context, messageId, message, null);
                        rfc822out = builder.getMIMEFile();
                    }
                }

                // The attribute pair tags the body as "EncryptFilePath" for smart-card files and
                // "FilePath" otherwise.
                final Pair<String, String> attributeType = new Pair<String, String>("NxDataType", encrypt);
                if (!account.isGmailProtocolType()) {
                    // Non-Gmail bodies carry the file's absolute path as data and the MIME type
                    // value.
                    htmlBody = new DraftBody(rfc822out.getAbsolutePath(), TypeElement.MIME.value(),
                            rfc822out, message.getServerId(), message.getConversationId(), attributeType);
                } else {
                    String serverId = message.getServerId();
                    String conversationId = message.getConversationId();
                    // Gmail inserts use the original message's server and conversation ids when
                    // findOriginalMessage finds one; otherwise the draft's own ids stay.
                    if (insert) {
                        MessageEntity origin = messageRepo.findOriginalMessage(message.getId());
                        if (origin != null) {
                            serverId = origin.getServerId();
                            conversationId = origin.getConversationId();
                        }
                    }
                    // Gmail bodies carry no data or type string, only the file and ids.
                    htmlBody = new DraftBody(null, null, rfc822out, serverId, conversationId, attributeType);
                }

                // Cleared in the MIME case, so the header elements below are built with null
                // values, and the data travels through the DraftBody.
                subject = null;
                replyTo = null;
                to = null;
                cc = null;
                bcc = null;
                from = null;

            }


            ApplicationDataElement.EmailProperties properties = ApplicationDataElement.EmailProperties.createInstance(
                    new FromElement(from),
                    new ToElement(to), new CcElement(cc), new BccElement(bcc), new SubjectElement(subject),
                    ImportanceElement.getInstance(importanceValue),
                    new ReplyToElement(replyTo), readFlagElement, flagElement,
                    categories, gmailLabels, 0, htmlBody);


            // The body data, type and attribute stay null when no DraftBody was built, which is
            // the non-MIME case.
            String htmlText = null;
            String type = null;
            Pair<String, String> attributeType = null;
            if (htmlBody != null) {
                htmlText = htmlBody.data;
                type = htmlBody.type;
                attributeType = htmlBody.attributeType;
            }

            applicationData = ApplicationDataElement.createInstance(properties,
                    htmlText, type, attributeType, attachments);
        }

        return applicationData;
    }

    /**
     * Returns null when there is nothing to add or delete, so no Attachments element is attached.
     * For added messages, changeValues is null and only Add elements can appear.
     */
    private AttachmentsElement upsyncAttachments(Context context, long messageId, AttachmentEntity[] attachmentList,
                                                 BodyAttachmentBuilder draftBuilder, MessageStateChangeEntity changeValues) {

        AttachmentsElement attachmentsElement = null;
        List<AddElement> upsyncAddAttachments = Lists.newArrayList();
        List<DeleteElement> upsyncDeleteAttachments = Lists.newArrayList();

        AddElement addElement = null;
        ArrayList<SyncableAttachment> syncableAttachments = draftBuilder.getAddDraftAttachments();
        if (syncableAttachments != null && !syncableAttachments.isEmpty()) {
            for (SyncableAttachment attach : syncableAttachments) {
                // Attachments for which createAddElement returns null are skipped.
                addElement = SyncableAttachment.createAddElement(attach);
                if (addElement != null) {
                    upsyncAddAttachments.add(addElement);
                }
            }
        }

        // Deletions come from the file references recorded in the change, not from the current
        // attachment list.
        if (changeValues != null && changeValues.getDraftDeletedAttFileReferences() != null) {
            List<String> deletedAttList = changeValues.getDraftDeletedAttFileReferences();
            DeleteElement deleteElement = null;
            for (String item : deletedAttList) {
                deleteElement = SyncableAttachment.createDeleteElement(item);
                if (deleteElement != null) {
                    upsyncDeleteAttachments.add(deleteElement);
                }
            }
        }

        if (!upsyncAddAttachments.isEmpty() || !upsyncDeleteAttachments.isEmpty()) {
            attachmentsElement = AttachmentsElement.createInstance(upsyncAddAttachments, upsyncDeleteAttachments);
        }

        return attachmentsElement;
    }

    /**
     * Renders message messageIdToLoad as RFC 822 into a freshly prepared NxMIMEBuilder file, using
     * the account's protocol version parsed as a double, and returns the builder. Callers take the
     * result from getMIMEFile. Every failure is wrapped in a MessagingException.
     */
    private NxMIMEBuilder getMimeData(Context context, long messageIdToLoad, final MessageEntity messageEntity, final BodyAttachmentBuilder draftBuilder) throws MessagingException {
        final NxMIMEBuilder builder;
        try {
            // The account is reloaded by the message's account key rather than taken from the
            // field.
            AccountEntity account = accountRepo.getAccount(messageEntity.getAccountKey());
            builder = new NxMIMEBuilder(domainFactory, Double.parseDouble(account.getProtocolVersion()), fileManager.getCacheDir());
            builder.prepare();
            if (account != null && !TextUtils.isEmpty(account.getProtocolVersion())) {
                BufferedOutputStream out = null;
                try {
                    // The buffered stream is closed quietly in the finally block, whether or not
                    // writing succeeds.
                    out = builder.getMIMEFile().newBufferedOutputStream();
                    IRfc822Output output;
                    if (draftBuilder == null) {
                        // Without a draft builder, the factory's output is created with a null
                        // body helper.
                        output = domainFactory.createRfc822Output(true,
                                Double.parseDouble(account.getProtocolVersion()), null, true);
                    } else {
                        // body is served from the draft builder instead of the stored message body
                        LoadHtmlBodyContent helper = new LoadHtmlBodyContent() {

                            @SuppressWarnings("UnnecessaryLocalVariable")
                            @Override
                            public BodyEntity getFullBodyOnly(DomainFactory factory, long messageId) {
                                BodyEntity emptyBody = messageRepo.createEmptyBody();
                                emptyBody.setHtmlReply(draftBuilder.getBody());
                                emptyBody.setHtmlContent(draftBuilder.getBody());
                                emptyBody.setTextContent("");
                                return emptyBody;
                            }

                            @SuppressWarnings("UnnecessaryLocalVariable")
                            @Override
                            public BodyEntity getBodyContent(DomainFactory factory, long messageId) {
                                BodyEntity emptyBody = messageRepo.createEmptyBody();
                                emptyBody.setHtmlReply(draftBuilder.getBody());
                                emptyBody.setHtmlContent(draftBuilder.getBody());
                                emptyBody.setTextContent("");
                                return emptyBody;
                            }

                            @Override
                            public boolean isSupportRFCAttachmentList() {
                                // Reports false for RFC attachment lists to the output.
                                return false;
                            }
                        };
                        output = domainFactory.createRfc822Output(true,
                                Double.parseDouble(account.getProtocolVersion()), true, helper);
                    }

                    output.intWriteTo(account, messageIdToLoad,
                            out,
                            false,
                            true,
                            null,
                            true, null);
                } catch (Exception e) {
                    // Rethrown to the outer catch, which wraps it in MessagingException.
                    throw e;
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
        } catch (Exception ex) {
            throw new MessagingException("error", ex);
        }
        return builder;
    }

    /**
     * Invokes every registered callback in list order.
     */
    public void onCleared() {
        for (OnResourceCleared f : mResClearItems) {
            f.onCleared();
        }
    }

    /**
     * Returns false for inserts and for a missing change record. It returns true when no draft
     * change is recorded, or when the draft change touched only default properties, and false for
     * any other draft change.
     */
    private boolean isDefaultPropertyOnlyCreate(MessageStateChangeEntity changeValues, boolean insert) {
        if (insert) {
            return false;
        }

        boolean result = false;
        if (changeValues == null) {
            result = false;
        } else if (!changeValues.isDraftChanged()) {
            result = true;
        } else if (changeValues.isDraftDefaultPropertyOnlyChanged()) {
            result = true;
        } else {
            result = false;
        }

        LogTimber.tag(TAG).v("isDefaultPropertyOnlyCreate returns %b (update)", result);
        return result;
    }

    /**
     * Only draft changes are checked. The message is allowed when its IRM policy flags are zero or
     * negative, or when only default properties changed; otherwise it returns false and the caller
     * falls back to a light update. A null or non-draft change returns true.
     */
    private boolean isSyncableMessage(Context context, MessageStateChangeEntity changeValues) {
        LogTimber.tag(TAG).v("!!! DEBUG !!! isSyncableMessage(%d)", (changeValues == null) ? -1L : changeValues.getMessageId());

        if (changeValues != null && changeValues.isDraftChanged()) {
            long msgId = changeValues.getMessageId();
            MessageEntity msg = messageRepo.getMessage(msgId);
            LogTimber.tag(TAG).v("!!! DEBUG !!! msg(%s, %d, %d)", msg.getSubject(),
                    msg.getFlags(), msg.getIrmPolicyFlags());
            // no IRM policy, nothing restricted
            if (msg.getIrmPolicyFlags() <= 0L) {
                return true;
            }

            if (changeValues.isDraftDefaultPropertyOnlyChanged()) {
                return true;
            }

            LogTimber.tag(TAG).v("restricted values changed. upload not allowed. %d", msgId);
            return false;
        }
        return true;
    }


    private List<MessageEntity> getAddList(Context context, MailboxEntity mailbox) {
        // Delegates to the repository for this mailbox.
        return messageRepo.getAddMessageList(mailbox);
    }

    private MessageEntity getMessage(Context context, long messageKey) {
        // Delegates to the repository by message id.
        return messageRepo.getMessage(messageKey);
    }


    /**
     * Verbose logging only: one line per attachment and per deleted file reference, or a NONE line
     * for each empty case.
     */
    private void debugAttachment(long messageId, AttachmentEntity[] list, MessageStateChangeEntity changeValues) {
        if (list != null) {
            for (AttachmentEntity attachment : list) {
                LogTimber.tag(TAG).v("!!! DEBUG !!! message id:%d, att:%s", messageId, attachment.toString());
            }
        } else {
            LogTimber.tag(TAG).v("!!! DEBUG !!! msg id:%d, att: NONE", messageId);
        }

        if (changeValues != null && !changeValues.getDraftDeletedAttFileReferences().isEmpty()) {
            List<String> deletedFileReferences = changeValues.getDraftDeletedAttFileReferences();
            for (String fileReference : deletedFileReferences) {
                LogTimber.tag(TAG).v("!!! DEBUG !!! msg id:%d, deleted FileReference: %s", messageId, fileReference);
            }
        } else {
            LogTimber.tag(TAG).v("!!! DEBUG !!! msg id:%d, deleted FileReference: NONE", messageId);

        }
    }

    /**
     * Returns the live list itself, so callbacks added through it run in onCleared.
     */
    public List<OnResourceCleared> getClearItems() {
        return mResClearItems;
    }
}

package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.entity.PolicyEntity;
import com.brivirix.hd3.domain.model.GmailLabel;
import com.brivirix.hd3.domain.model.MessageFlags;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CategoryRepository;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.InlineUtilities;
import com.brivirix.hd3.domain.utils.MimeTable;
import com.brivirix.hd3.domain.utils.RFC2047;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.hd3.utils.PackedString;
import com.brivirix.nfm.NFMVeritas;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.Pair;

/**
 * Turns the email part of a server item (element model) into a {@link MessageEntity}; shared by
 * the email adapters of all protocols.
 */
public class EmailAdapterHelper {
    /** Gmail's system label of trashed messages. */
    static final String GMAIL_LABEL_TRASH = "TRASH";

    // MessageEntity.flags bits
    static final int FLAG_MEETING_REQUEST = 0x4;
    static final int FLAG_MEETING_CANCELED = 0x8;
    static final int FLAG_RESPONSE_ACCEPTED = 0x40;
    static final int FLAG_RESPONSE_DECLINED = 0x80;
    static final int FLAG_RESPONSE_TENTATIVE = 0x100;
    static final int FLAG_REPLIED = 0x40000;
    static final int FLAG_FORWARDED = 0x80000;
    static final int FLAG_INFOPATH = 0x800000;
    static final int FLAG_VOICE_NOTE = 0x1000000;
    static final int FLAG_SHARING = 0x2000000;
    static final int FLAG_RSS = 0x4000000;
    static final int FLAG_OOF_TEMPLATE = 0x8000000;
    // MessageEntity.flagLoaded: whole body / truncated body
    static final int FLAG_LOADED_COMPLETE = 1;
    static final int FLAG_LOADED_PARTIAL = 2;
    // IRM policy bits: protected, and each right the license withholds
    static final long IRM_PROTECTED = 0x1L;
    static final long IRM_NO_EDIT = 0x2L;
    static final long IRM_NO_REPLY = 0x4L;
    static final long IRM_NO_REPLY_ALL = 0x8L;
    static final long IRM_NO_FORWARD = 0x10L;
    static final long IRM_NO_MODIFY_RECIPIENTS = 0x20L;
    static final long IRM_NO_EXTRACT = 0x40L;
    static final long IRM_NO_PRINT = 0x80L;
    static final long IRM_NO_EXPORT = 0x100L;
    static final long IRM_NO_PROGRAMMATIC_ACCESS = 0x200L;

    // keys of the packed meeting info
    public static final String MEETING_UID = "UID";
    public static final String MEETING_DTSTAMP = "DTSTAMP";
    public static final String MEETING_DTSTART = "DTSTART";
    public static final String MEETING_DTEND = "DTEND";
    public static final String MEETING_ALL_DAY = "ALLDAY";
    public static final String MEETING_LOCATION = "LOC";
    public static final String MEETING_ORGANIZER_EMAIL = "ORGMAIL";
    public static final String MEETING_RESPONSE_REQUESTED = "RESPONSE";
    public static final String MEETING_INSTANCE_TYPE = "INSTTYPE";
    public static final String MEETING_RECURRENCE_ID = "RECURID";

    private final NFMVeritas mVeritas;
    private final AccountEntity mAccount;
    private final String mEmailAddress;
    private final CategoryRepository mCategoryRepository;
    private final AttachmentRepository mAttachmentRepository;

    public EmailAdapterHelper(Context context, DomainFactory domainFactory, NFMVeritas veritas, AccountEntity account,
                              String host, PolicyEntity policy, String emailAddress, String serverType,
                              double protocolVersion) {
        mVeritas = veritas;
        mAccount = account;
        mEmailAddress = emailAddress;
        mCategoryRepository = domainFactory.getCategoryRepository();
        mAttachmentRepository = domainFactory.getAttachmentRepository();
    }

    /**
     * Fills the message from the email properties and the body of a server item.
     *
     * @param requestedBodyType  the AirSyncBase body type asked for ("1" plain, "2" HTML, "4" MIME)
     * @param requestedBodySize  the truncation size asked for
     * @param isRootRemoteDrafts the item is in the account's remote drafts folder
     */
    public MessageEntity parseEmailProperties(MessageEntity msg, EmailProperties email, String requestedBodyType,
                                              int requestedBodySize, BodyElement body, AttachmentsElement attachments,
                                              boolean isSMS, boolean isRootRemoteDrafts) {
        if (email != null) {
            if (email.mFrom != null) {
                msg.setFrom(Address.pack(Address.parse(email.mFrom.value())));
            }
            if (email.mTo != null) {
                msg.setTo(Address.pack(Address.parse(email.mTo.value())));
            }
            if (email.mCc != null) {
                msg.setCc(Address.pack(Address.parse(email.mCc.value())));
            }
            if (email.mBcc != null) {
                msg.setBcc(Address.pack(Address.parse(email.mBcc.value())));
            }
            if (email.mReplyTo != null) {
                msg.setReplyTo(Address.pack(Address.parse(email.mReplyTo.value())));
            }
            if (email.mSubject != null) {
                msg.setSubject(RFC2047.decodeText(email.mSubject.value(), false));
            }
            if (email.mDateReceived != null) {
                msg.setTimeStamp(DateTimeUtils.parseEmailDateTimeMillisToMillis(email.mDateReceived.value()));
            }
            if (email.mRead != null) {
                msg.setFlagRead(email.mRead.enumValue() == 1);
            }
            if (email.mImportance != null) {
                msg.setPriority(Email.ImportanceElement.convertEasImportanceToUiPriority(email.mImportance.enumValue()));
            }
            if (email.mConversationId != null) {
                msg.setConversationId(email.mConversationId.value());
            }
            if (email.mCategories != null && email.mCategories.mCategory != null) {
                msg.setCategories(mCategoryRepository.createCategoryIndexesStr(mAccount.getId(),
                        Email.CategoryElement.toStringList(email.mCategories.mCategory), true));
            } else if (email.mGmailLabel != null && !email.mGmailLabel.isEmpty()) {
                // a Gmail message's labels are its categories, as a server change stores them
                msg.setCategories(mCategoryRepository.createGmailLabel(mAccount.getId(), email.mGmailLabel, true));
            }
            int flags = msg.getFlags();
            if (email.mMessageClass != null) {
                flags |= flagsOfMessageClass(email.mMessageClass.value());
            }
            if (email.mLastVerbExecuted != null) {
                final String verb = email.mLastVerbExecuted.value();
                if ("1".equals(verb) || "2".equals(verb)) {
                    flags |= FLAG_REPLIED;
                } else if ("3".equals(verb)) {
                    flags |= FLAG_FORWARDED;
                }
            }
            msg.setFlags(flags);
            if (email.mBody != null) {
                // EAS 2.5: plain-text body in the email properties
                msg.setText(email.mBody.value());
                msg.setHtml(null);
                final boolean truncated = email.mBodyTruncated != null && email.mBodyTruncated.intValue() > 0;
                msg.setFlagLoaded(truncated ? FLAG_LOADED_PARTIAL : FLAG_LOADED_COMPLETE);
            }
        }

        if (body != null && body.mData != null) {
            final String type = body.mType == null ? "1" : body.mType.value();
            final boolean truncated = body.mTruncated != null
                    && ("1".equals(body.mTruncated.value()) || "true".equalsIgnoreCase(body.mTruncated.value()));
            if ("2".equals(type) && !isSMS) {
                msg.setHtml(body.mData.value());
                msg.setText(null);
            } else {
                msg.setText(body.mData.value());
                msg.setHtml(null);
            }
            msg.setFlagLoaded(truncated ? FLAG_LOADED_PARTIAL : FLAG_LOADED_COMPLETE);
            // HTML was asked for and no whole HTML body came: fetch it afterwards
            msg.setNeedToHtmlFetch(!isSMS && "2".equals(requestedBodyType) && (truncated || !"2".equals(type)));
        } else if (email == null || email.mBody == null) {
            msg.setFlagLoaded(FLAG_LOADED_PARTIAL);
        }

        if (isRootRemoteDrafts) {
            msg.setFlags2(msg.getFlags2() | MessageEntity.FLAG2_REMOTE_DRAFT);
        }
        return msg;
    }

    private int flagsOfMessageClass(String messageClass) {
        if (messageClass == null) {
            return 0;
        }
        if (messageClass.equals("IPM.Schedule.Meeting.Request")) {
            return FLAG_MEETING_REQUEST;
        } else if (messageClass.equals("IPM.Schedule.Meeting.Canceled")) {
            return FLAG_MEETING_CANCELED;
        } else if (messageClass.contains("IPM.Note.Rules.OofTemplate.Microsoft")) {
            return FLAG_OOF_TEMPLATE;
        } else if (messageClass.contains("IPM.Note.SMIME.MultipartSigned")) {
            return messageClass.contains("REPORT.") ? 0 : MessageEntity.FLAG_SIGNED;
        } else if (messageClass.contains("IPM.Note.SMIME")) {
            return messageClass.contains("REPORT.") ? 0 : MessageEntity.FLAG_ENCRYPTED;
        } else if (messageClass.contains("IPM.InfoPathForm")) {
            return FLAG_INFOPATH;
        } else if (messageClass.contains("IPM.VoiceNotes")) {
            return FLAG_VOICE_NOTE;
        } else if (messageClass.contains("IPM.Sharing")) {
            return FLAG_SHARING;
        } else if (messageClass.contains("IPM.Post.Rss")) {
            return FLAG_RSS;
        } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Pos")) {
            return FLAG_RESPONSE_ACCEPTED;
        } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Tent")) {
            return FLAG_RESPONSE_TENTATIVE;
        } else if (messageClass.contains("IPM.Schedule.Meeting.Resp.Neg")) {
            return FLAG_RESPONSE_DECLINED;
        } else if (messageClass.contains("IPM.Note.EnterpriseVault.Shortcut")) {
            return mVeritas == null ? 0 : mVeritas.getFlags();
        }
        return 0;
    }

    /**
     * True when the server put the whole MIME message into the email body (Exchange 2003 answers a
     * MIME request that way).
     */
    public boolean isMIMEinBody(EmailProperties email) {
        if (email == null) {
            return false;
        }
        if (email.mMIMEData != null) {
            return true;
        }
        if (email.mBody == null || email.mBody.value() == null) {
            return false;
        }
        final String text = email.mBody.value();
        int headerEnd = text.indexOf("\r\n\r\n");
        if (headerEnd < 0) {
            headerEnd = text.indexOf("\n\n");
        }
        final String headers = (headerEnd < 0 ? text : text.substring(0, headerEnd)).toLowerCase(Locale.US);
        return headers.startsWith("mime-version:") || headers.contains("\nmime-version:");
    }

    /**
     * Builds the message's attachments from the item's AirSyncBase attachments.
     *
     * @param keepExisting add to the attachments the message already holds instead of replacing them
     * @return (the message has an inline attachment, number of attachments)
     */
    public Pair<Boolean, Integer> parseAttachmentElement(MessageEntity msg, ApplicationDataElement data, boolean keepExisting) {
        final List<AttachmentEntity> result = new ArrayList<>();
        if (keepExisting && msg.getAttachments() != null) {
            result.addAll(msg.getAttachments());
        }
        boolean hasInline = false;
        int count = 0;
        if (data != null && data.mAttachments != null && data.mAttachments.mAttachment != null) {
            final String html = msg.getHtml();
            for (AttachmentElement element : data.mAttachments.mAttachment) {
                final AttachmentEntity attachment = toAttachment(element, html);
                if (attachment == null) {
                    continue;
                }
                if (!TextUtils.isEmpty(attachment.getContentId())) {
                    hasInline = true;
                }
                result.add(attachment);
                count++;
            }
        }
        msg.setAttachments(result);
        return new Pair<>(hasInline, count);
    }

    private AttachmentEntity toAttachment(AttachmentElement element, String html) {
        final String displayName = element.mDisplayName == null ? null : RFC2047.decodeText(element.mDisplayName.value(), false);
        final String fileReference = element.mFileReference == null ? null : element.mFileReference.value();
        final String size = element.mEstimatedDataSize == null ? null : element.mEstimatedDataSize.value();
        if (displayName == null || fileReference == null || size == null) {
            return null;
        }
        final AttachmentEntity attachment = mAttachmentRepository.createEmptyAttachment();
        attachment.setAccountKey(mAccount.getId());
        attachment.setEncoding("base64");
        attachment.setFileName(displayName);
        attachment.setLocation(fileReference);
        try {
            attachment.setSize(Long.parseLong(size.trim()));
        } catch (NumberFormatException e) {
            attachment.setSize(0L);
        }
        attachment.setMimeType(!TextUtils.isEmpty(element.mMimeType) ? element.mMimeType : MimeTable.getMimeType(displayName));
        if (!TextUtils.isEmpty(element.mEwsAttachmentId)) {
            attachment.setEwsAttachmentId(element.mEwsAttachmentId);
        }
        if (element.mWebUrl != null) {
            attachment.setWebUrl(element.mWebUrl);
        }
        final boolean isInline = element.mIsInline != null && element.mIsInline.toInt() == 1;
        if (element.mContentId != null && element.mContentId.value() != null) {
            final String contentId = element.mContentId.value().replace("<", "").replace(">", "");
            final String mimeType = attachment.getMimeType();
            if (mimeType != null && mimeType.startsWith("image") && !"image/tiff".equals(mimeType)
                    && InlineUtilities.checkIsInlineImage(contentId, html)) {
                attachment.setContentId(contentId);
            } else if (isInline) {
                attachment.setRichAttachment(contentId);
            }
        }
        return attachment;
    }

    /** A message in Gmail's trash belongs there only: its other labels are dropped. */
    public void checkLabelTrash(List<GmailLabel> labels) {
        boolean trashed = false;
        for (GmailLabel label : labels) {
            if (GMAIL_LABEL_TRASH.equals(label.getId())) {
                trashed = true;
                break;
            }
        }
        if (!trashed) {
            return;
        }
        for (Iterator<GmailLabel> it = labels.iterator(); it.hasNext(); ) {
            if (!GMAIL_LABEL_TRASH.equals(it.next().getId())) {
                it.remove();
            }
        }
    }

    /**
     * The follow-up flag of the email; null when the item has no flag element (an empty element
     * clears the flag: status 0).
     */
    public MessageFlags parseFlag(Email.FlagElement flag) {
        if (flag == null) {
            return null;
        }
        final String reminderSet = value(flag.mReminderSet);
        return new MessageFlags(
                flag.mStatus == null ? 0 : flag.mStatus.intValue(),
                value(flag.mFlagType),
                value(flag.mSubject),
                value(flag.mStartDate),
                value(flag.mUtcStartDate),
                value(flag.mDueDate),
                value(flag.mUtcDueDate),
                flag.mDateCompleted != null ? value(flag.mDateCompleted) : value(flag.mCompleteTime),
                "1".equals(reminderSet) || "true".equalsIgnoreCase(reminderSet),
                value(flag.mReminderTime));
    }

    /**
     * The meeting of a meeting message, packed (keys MEETING_*); null when the email has none.
     */
    public String parseMeetingRequest(MessageEntity msg, Email.MeetingRequestElement meeting) {
        if (meeting == null) {
            return null;
        }
        final PackedString.Builder builder = new PackedString.Builder();
        put(builder, MEETING_UID, meeting.mGlobalObjId);
        put(builder, MEETING_DTSTAMP, meeting.mDtStamp);
        put(builder, MEETING_DTSTART, meeting.mStartTime);
        put(builder, MEETING_DTEND, meeting.mEndTime);
        put(builder, MEETING_ALL_DAY, meeting.mAllDayEvent);
        put(builder, MEETING_LOCATION, meeting.mLocation);
        put(builder, MEETING_RESPONSE_REQUESTED, meeting.mResponseRequested);
        put(builder, MEETING_INSTANCE_TYPE, meeting.mInstanceType);
        put(builder, MEETING_RECURRENCE_ID, meeting.mRecurrenceId);
        final String organizer = bareAddress(meeting.mOrganizer != null ? meeting.mOrganizer.value() : msg.getFrom());
        if (organizer != null) {
            builder.put(MEETING_ORGANIZER_EMAIL, organizer);
        }
        return builder.toString();
    }

    /** The address of the first entry of an address list ("Name" <a@b.com>, ...). */
    private static String bareAddress(String addresses) {
        if (TextUtils.isEmpty(addresses)) {
            return null;
        }
        String first = addresses;
        final int open = first.indexOf('<');
        final int close = first.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            first = first.substring(open + 1, close);
        } else if (first.indexOf(',') > 0) {
            first = first.substring(0, first.indexOf(','));
        }
        first = first.trim();
        return first.isEmpty() ? null : first;
    }

    private static void put(PackedString.Builder builder, String key, StringElement element) {
        if (element != null && element.value() != null) {
            builder.put(key, element.value());
        }
    }

    /**
     * True when the message is a meeting message sent to this account by its own organizer
     * address, i.e. a free/busy ("availability") message the user sent, whose MIME is needed to
     * show it.
     */
    public boolean hasSendAvailability(MessageEntity msg) {
        if (msg.getMeetingInfo() == null || mEmailAddress == null) {
            return false;
        }
        final String organizer = new PackedString(msg.getMeetingInfo()).get(MEETING_ORGANIZER_EMAIL);
        return mEmailAddress.equalsIgnoreCase(organizer);
    }

    /**
     * Stores the rights a RightsManagement license gives on the message (IRM_* bits; 0 = not protected).
     */
    public void parseIRM(MessageEntity msg, ContainerElement license) {
        if (license == null) {
            msg.setIrmPolicyFlags(0L);
            return;
        }
        long flags = IRM_PROTECTED;
        for (Element child : license.children()) {
            if (!(child instanceof StringElement) || !"0".equals(((StringElement) child).value())) {
                continue;
            }
            switch (child.tag()) {
                case "EditAllowed":
                    flags |= IRM_NO_EDIT;
                    break;
                case "ReplyAllowed":
                    flags |= IRM_NO_REPLY;
                    break;
                case "ReplyAllAllowed":
                    flags |= IRM_NO_REPLY_ALL;
                    break;
                case "ForwardAllowed":
                    flags |= IRM_NO_FORWARD;
                    break;
                case "ModifyRecipientsAllowed":
                    flags |= IRM_NO_MODIFY_RECIPIENTS;
                    break;
                case "ExtractAllowed":
                    flags |= IRM_NO_EXTRACT;
                    break;
                case "PrintAllowed":
                    flags |= IRM_NO_PRINT;
                    break;
                case "ExportAllowed":
                    flags |= IRM_NO_EXPORT;
                    break;
                case "ProgrammaticAccessAllowed":
                    flags |= IRM_NO_PROGRAMMATIC_ACCESS;
                    break;
                default:
                    break;
            }
        }
        msg.setIrmPolicyFlags(flags);
    }

    private static String value(StringElement element) {
        return element == null ? null : element.value();
    }
}

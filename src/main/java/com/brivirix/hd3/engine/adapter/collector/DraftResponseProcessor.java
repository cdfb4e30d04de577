/*
 * Applies a server's replies to draft sync requests to the local message and attachment stores. An
 * Add reply links a locally created draft, found by its numeric client id, to the new server id,
 * marks it as a remote draft and matches server-acknowledged attachments back to local rows. A
 * Change reply is matched to a local message through a map of local id to server id. When the
 * server gives a changed draft a different conversation id, the message is deleted and reinserted
 * under the same local id together with its attachments. The ids of the latest failed and
 * malformed replies, and any category follow-up work from an Add, stay in fields for the caller to
 * read after processing.
 */
package com.brivirix.hd3.engine.adapter.collector;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentData;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.BodyEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.UpdateDraftInfo;
import com.brivirix.hd3.domain.model.collector.IPostProcess;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DraftResponseProcessor implements ResponseProcessorImpl {

    private static final String TAG = DraftResponseProcessor.class.getSimpleName();
    private final DomainFactory domainFactory;
    private final MessageRepository messageRepository;
    private final AttachmentRepository attachmentRepository;
    private final Context context;
    /**
     * Holds the client id or server id of the most recent reply whose status was not success.
     * Later successful replies leave it unchanged, and it stays null until such a reply is seen.
     */
    private String failed;
    /**
     * Holds the id of the most recent successful reply that lacked the ids needed to process it.
     */
    private String malformed;
    /**
     * Stays null until an Add reply succeeds for a draft with non-empty categories. Each such
     * reply replaces the list with a single PostProcessUpdateDraft.
     */
    private List<IPostProcess> postProcessData;

    /**
     * The repositories are fetched once from the factory and reused for every reply.
     */
    public DraftResponseProcessor(Context context, DomainFactory domainFactory) {
        this.context = context;
        this.domainFactory = domainFactory;
        this.messageRepository = domainFactory.getMessageRepository();
        this.attachmentRepository = domainFactory.getAttachmentRepository();
    }

    @Override
    public String getClassType() {
        return "Email";
    }

    /**
     * Handles an Add reply. It returns true for any success status, even when the reply is
     * malformed or the local draft is not found, and false otherwise. The client id is the local
     * message id, so Long.parseLong in the lookups throws NumberFormatException if it is not
     * numeric.
     */
    @Override
    public boolean process(AddElement response) {
        StatusElement status = response.getStatus();
        if (status == StatusElement.SUCCESS) {
            if (response.mServerId != null && response.mClientId != null) {
                final String msgRecordId = response.mClientId.value();
                MessageEntity draftMsg = getMessage(msgRecordId);
                getMessageBody(msgRecordId);
                AttachmentEntity[] draftAtts = getAttachments(msgRecordId);

                if (draftMsg != null) {
                    String oldConversationId = draftMsg.getConversationId();
                    String newConversationId = getConversationId(response.mApplicationData);
                    int flags2 = draftMsg.getFlags2();
                    // The remote-draft bit is ORed into the existing flags, so the other bits
                    // survive.
                    flags2 |= MessageEntity.FLAG2_REMOTE_DRAFT;
                    UpdateDraftInfo draftInfo = new UpdateDraftInfo(flags2, response.mServerId.value(), newConversationId);
                    if (response.mApplicationData != null && response.mApplicationData.mEmail != null) {
                        if (response.mApplicationData.mEmail.mConversationIndex != null) {
                            draftInfo.setConversationIndex(response.mApplicationData.mEmail.mConversationIndex.value());
                        }
                    }

                    // When the server kept the same conversation id, the id is removed from the
                    // update info, so the update does not carry a conversation id.
                    // TextUtils.equals treats two nulls as equal, so a draft with no conversation
                    // id and a reply without one also take this branch.
                    if (TextUtils.equals(oldConversationId, newConversationId)) {
                        LogTimber.tag(TAG).v("[ADD] conversationId NOT changed. [%s]", oldConversationId);
                        draftInfo.setConversationId(null);
                        messageRepository.updateMessage(draftMsg, draftInfo);
                        final AttachmentsElement serverAttachment = getAttachments(response.mApplicationData);
                        final AttachmentData[] addedValues = getUpdateAttachments(draftAtts, serverAttachment);
                        if (addedValues != null) {
                            attachmentRepository.updateAttachment(addedValues);
                        }
                    } else {
                        // Here the new conversation id stays in the update info. It can be null
                        // when the reply carries none, because TextUtils.equals of a non-null id
                        // and null is false.
                        LogTimber.tag(TAG).v("[ADD] conversationId changed. [%s]->[%s]", oldConversationId, newConversationId);
                        messageRepository.updateMessage(draftMsg, draftInfo);
                        // Acknowledged attachments are matched to local rows by the record id
                        // inside their client id and updated in one call. Nothing is written when
                        // none match.
                        final AttachmentsElement serverAttachment = getAttachments(response.mApplicationData);
                        final AttachmentData[] addedValues = getUpdateAttachments(draftAtts, serverAttachment);
                        if (addedValues != null) {
                            attachmentRepository.updateAttachment(addedValues);
                        }
                    }

                    // The categories are read from the draft as it was loaded before the update.
                    String categoriesStr = draftMsg.getCategories();
                    if (!TextUtils.isEmpty(categoriesStr)) {
                        postProcessData = Lists.newArrayList();
                        postProcessData.add(new PostProcessUpdateDraft(messageRepository, categoriesStr, response.mServerId.value()));
                    }
                }
            } else {
                LogTimber.tag(TAG).e("Sync Drafts [Add] response is malformed. " +
                        "%s, %s, %s",
                        response.mClass != null ? response.mClass.value() : null,
                        response.mServerId != null ? response.mServerId.value() : null,
                        response.mClientId != null ? response.mClientId.value() : null
                );
                // Malformed is recorded only when a client id is present, and the method still
                // returns true.
                if (response.mClientId != null) {
                    malformed = response.mClientId.value();
                }
            }
            return true;
        } else {
            LogTimber.tag(TAG).e("Sync Drafts [Add] failed..." + status);
            // A failed Add is remembered by its client id, since no server id exists yet.
            if (response.mClientId != null) {
                failed = response.mClientId.value();
            }
        }
        return false;
    }

    /**
     * Handles a Change reply. messageDetail maps local message id to server id and is searched for
     * the reply's server id, with -1 used as the local id when nothing matches. Returns true on
     * any success status and false otherwise.
     */
    @Override
    public boolean process(ChangeElement response, HashMap<Long, String> messageDetail) {
        StatusElement status = response.getStatus();
        if (status == StatusElement.SUCCESS) {
            // conversation id를 기억하고, 업데이트 된 경우에 만 처리한다.
            if (response.mServerId != null) {
                long draftMsgId = findMessageId(response.mServerId.value(), messageDetail);
                MessageEntity draftMsg = getMessage(String.valueOf(draftMsgId));
                BodyEntity draftBody = getMessageBody(String.valueOf(draftMsgId));
                AttachmentEntity[] draftAtts = getAttachments(String.valueOf(draftMsgId));
                if (draftMsg != null) {
                    String oldConversationId = draftMsg.getConversationId();
                    String newConversationId = getConversationId(response.mApplicationData);
                    // A new conversation id counts only when it is non-empty and differs from the
                    // stored one. An empty or absent id keeps the draft in place and takes the
                    // update branch.
                    if (!TextUtils.equals(oldConversationId, newConversationId) && !TextUtils.isEmpty(newConversationId)) {
                        LogTimber.tag(TAG).v("[UPDATE] conversationId changed. [%s]->[%s]", oldConversationId, newConversationId);
                        // 기존 conversationId가 바뀐 경우
                        // 1. 해당 메시지 삭제
                        messageRepository.deleteMessageById(draftMsgId, DeleteOptionParam.None);
                        // 2. 새로운 conversation ID로 만듬
                        if (!TextUtils.isEmpty(newConversationId)) {
                            draftMsg.setConversationId(newConversationId);
                        }
                        // The draft is reinserted with its original local id and with the body
                        // from getMessageBody, whose text content, reply and intro text are
                        // already cleared and whose source key is -1.
                        messageRepository.insertDraft(draftMsg, draftBody, draftMsgId);
                        // 3. 첨부파일 들을 삽입함...
                        // 3.1 server-acknowledged attachments, with cached file and content uri cleared
                        final AttachmentsElement serverAttachment = getAttachments(response.mApplicationData);
                        // getAddedAttachments edits the matched local entities in place, clearing
                        // the cached file uri and content uri and setting UI state 0 before they
                        // are inserted.
                        final AttachmentEntity[] addedValues = getAddedAttachments(draftAtts, serverAttachment);
                        if (addedValues != null) {
                            for (AttachmentEntity draftAtt : addedValues) {
                                attachmentRepository.insertAttachment(draftAtt);
                            }
                        }
                        // 3.2 새로운 메시지에 새로운 첨부파일을 생성함.
                        final AttachmentEntity[] existedValues = getAlreadyExistedAttachments(draftAtts, addedValues);
                        // Local attachments the server did not acknowledge are reinserted
                        // unchanged after the acknowledged ones, so every attachment loaded for
                        // the draft is inserted once.
                        if (existedValues != null) {
                            for (AttachmentEntity draftAtt : existedValues) {
                                attachmentRepository.insertAttachment(draftAtt);
                            }
                        }
                    } else {
                        // This path updates only the acknowledged attachments and does not touch
                        // the message row.
                        LogTimber.tag(TAG).v("[UPDATE] conversationId NOT changed. [%s]", oldConversationId);
                        final AttachmentsElement serverAttachment = getAttachments(response.mApplicationData);
                        final AttachmentData[] draftAttValues = getUpdateAttachments(draftAtts, serverAttachment);
                        if (draftAttValues != null) {
                            attachmentRepository.updateAttachment(draftAttValues);
                        }
                    }
                }
            } else {
                LogTimber.tag(TAG).e("Sync Drafts [Update] response is malformed. " +
                        "%s, %s",
                        response.mClass != null ? response.mClass.value() : null,
                        response.mServerId != null ? response.mServerId.value() : null
                );
                if (response.mServerId != null) {
                    malformed = response.mServerId.value();
                }
            }
            return true;
        } else {
            LogTimber.tag(TAG).e("Sync Drafts [Update] failed..." + status);
            if (response.mServerId != null) {
                // A failed Change is remembered by its server id.
                failed = response.mServerId.value();
            }
        }
        return false;
    }

    @Override
    public String getFailed() {
        return failed;
    }

    @Override
    public String getMalformed() {
        return malformed;
    }

    @Override
    public List<IPostProcess> getPostProcessData() {
        return postProcessData;
    }

    /**
     * Returns null when any link from application data to email to conversation id is missing.
     */
    private String getConversationId(final ApplicationDataElement appData) {
        String value = null;
        if (appData != null && appData.mEmail != null && appData.mEmail.mConversationId != null) {
            value = appData.mEmail.mConversationId.value();
        }
        return value;
    }

    /**
     * Returns the email's new-attachments element, or null when any link on the way is missing.
     */
    private AttachmentsElement getAttachments(final ApplicationDataElement appData) {
        AttachmentsElement attachments = null;
        if (appData != null && appData.mEmail != null && appData.mEmail.mNewAttachments != null) {
            attachments = appData.mEmail.mNewAttachments;
        }
        return attachments;
    }

    /**
     * The record id must be decimal long text. The "-1" produced when findMessageId finds nothing
     * parses and is passed on as is.
     */
    private MessageEntity getMessage(final String recordId) {
        return messageRepository.getMessage(Long.parseLong(recordId));
    }

    /**
     * Loads the full body, then blanks the text content, text reply and intro text and sets the
     * source key to -1 on the returned object. The Change path reinserts this body with the draft.
     * Returns null when there is no body.
     */
    private BodyEntity getMessageBody(final String messageKey) {
        BodyEntity body = messageRepository.getMessageFullBodyByMessageId(Long.parseLong(messageKey));
        if (body != null) {
            body.setTextContent(null);
            body.setTextReply(null);
            body.setSourceKey(-1L);
            body.setIntroText(null);
        }
        return body;
    }

    private AttachmentEntity[] getAttachments(final String messageKey) {
        return attachmentRepository.getAttachmentWithMessageId(Long.parseLong(messageKey));
    }

    /**
     * Builds update rows for server-acknowledged attachments. Each response element's client id
     * gives a local record id, and each matching local attachment becomes AttachmentData holding
     * the local id and the server file reference. Returns null when the response has no attachment
     * elements or none match. Each element's client id and file reference are read without null
     * checks, so both must be present.
     */
    private AttachmentData[] getUpdateAttachments(
            final AttachmentEntity[] currentAttachments,
            final AttachmentsElement responseAttachments) {
        LogTimber.tag(TAG).v("getAddedAttachments()");
        List<AttachmentData> success = Lists.newArrayList();
        if (responseAttachments != null &&
                responseAttachments.mAttachment != null &&
                responseAttachments.mAttachment.length > 0) {
        } else {
            return null;
        }

        if (responseAttachments != null && responseAttachments.mAttachment != null) {
            for(AttachmentElement attEl : responseAttachments.mAttachment) {
                long recordId = extractRecordId(attEl.mClientId.value());
                AttachmentEntity attachment = findAttachment(currentAttachments, recordId);
                if (attachment != null) {
                    LogTimber.tag(TAG).v("!!! found new added : %s", attachment.toString());
                    AttachmentData attachmentData = new AttachmentData(attachment.getId(), attEl.mFileReference.value());
                    // The cached file is copied into the attachment first, and the cached file
                    // reference is cleared in both cases. If no content was kept, the content uri
                    // is also cleared and UI save becomes 0. Otherwise UI save becomes 3 and the
                    // content uri is not set.
                    boolean cacheFileToNormalFile = cacheFileToNormalFileIfNeed(context, attachment);
                    if (!cacheFileToNormalFile) {
                        attachmentData.setCachedFile(null);
                        attachmentData.setContentUri(null);
                        attachmentData.setUiSave(0);
                    } else {
                        attachmentData.setCachedFile(null);
                        attachmentData.setUiSave(3);
                    }
                    // The existing flag bits are kept and 0x40000 is added to them.
                    int flags = attachment.getFlags();
                    flags |= 0x40000;
                    attachmentData.setFlags(flags);
                    success.add(attachmentData);
                }
            }
        }

        if (!success.isEmpty()) {
            return success.toArray(new AttachmentData[0]);
        }
        return null;
    }

    /**
     * Uses the same matching as getUpdateAttachments but returns the local entities themselves,
     * changed in place, for reinsertion. Returns null when nothing matches.
     */
    private AttachmentEntity[] getAddedAttachments(
            final AttachmentEntity[] currentAttachments,
            final AttachmentsElement responseAttachments) {
        LogTimber.tag(TAG).v("getAddedAttachments()");
        List<AttachmentEntity> success = Lists.newArrayList();
        if (responseAttachments != null &&
                responseAttachments.mAttachment != null &&
                responseAttachments.mAttachment.length > 0) {
        } else {
            return null;
        }

        if (responseAttachments != null && responseAttachments.mAttachment != null) {
            for(AttachmentElement attEl : responseAttachments.mAttachment) {
                long recordId = extractRecordId(attEl.mClientId.value());
                AttachmentEntity attachment = findAttachment(currentAttachments, recordId);
                if (attachment != null) {
                    LogTimber.tag(TAG).v("!!! found new added : %s", attachment.toString());
                    attachment.setCachedFileUri(null);
                    attachment.setContentUri(null);
                    attachment.setUiState(0);
                    success.add(attachment);
                }
            }
        }

        if (!success.isEmpty()) {
            return success.toArray(new AttachmentEntity[0]);
        }
        return null;
    }

    /**
     * Returns true when the attachment's content survives without the cache. That holds when the
     * cached file was opened and written into the attachment by updateAttachment, or when there is
     * no cached uri but a content uri exists. An IOException on open, or any exception during the
     * write, gives false. The stream is closed whenever it was opened.
     */
    private boolean cacheFileToNormalFileIfNeed(final Context context, final AttachmentEntity attachment) {
        final String cacheFileUri = attachment.getCachedFileUri();
        boolean cacheFileToNormalFile;
        if (!TextUtils.isEmpty(cacheFileUri)) {
            // copy the cached file content into the attachment
            Uri cachedFileUri = Uri.parse(cacheFileUri);
            InputStream inStream = null;
            cacheFileToNormalFile = false;
            try {
                inStream = domainFactory.getFileManager().openInputStream(cachedFileUri);
            } catch (IOException e) {

            }
            if (inStream != null) {
                try {
                    attachmentRepository.updateAttachment(inStream, attachment);
                    cacheFileToNormalFile = true;
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        inStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            cacheFileToNormalFile = !TextUtils.isEmpty(attachment.getContentUri());
        }
        return cacheFileToNormalFile;
    }

    /**
     * Returns the current attachments whose ids are not among responseAttachments, ignoring null
     * ids there. Returns null when all are listed or current is null. Example: current ids 5, 6
     * and 7 with response id 6 give 5 and 7.
     */
    private AttachmentEntity[] getAlreadyExistedAttachments(
            final AttachmentEntity[] currentAttachments,
            final AttachmentEntity[] responseAttachments) {
        LogTimber.tag(TAG).v("getAlreadyExistAttachments()");
        ContentValues[] values = null;
        // 해당 메시지에 대한 현재 저장된 attachment를 알아냄.
        List<AttachmentEntity> success = Lists.newArrayList();
        List<Long> newAdded = Lists.newArrayList();
        if (responseAttachments != null && responseAttachments.length > 0) {
            for(AttachmentEntity response : responseAttachments) {
                Long attId = response.getId();
                if (attId != null) {
                    newAdded.add(attId);
                }
            }
        }
        if (currentAttachments != null) {
            for(AttachmentEntity exist : currentAttachments) {
                boolean found = false;
                for (Long attId : newAdded) {
                    if (exist.getId() == attId.longValue()) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    LogTimber.tag(TAG).v("!!! found already exist: %s", exist.toString());
                    success.add(exist);
                }
            }
        }

        if (!success.isEmpty()) {
            return success.toArray(new AttachmentEntity[0]);
        }
        return null;
    }

    /**
     * Reads the number before the first hyphen of an attachment client id: "42-x" gives 42. Text
     * with no hyphen, an empty or non-numeric prefix such as "-7", or a null id gives -1, because
     * the exception is caught.
     */
    private long extractRecordId(final String contentId) {
        long id = -1;
        try {
            int idx = contentId.indexOf("-");
            if (idx >= 0) {
                String idStr = contentId.substring(0, idx);
                id = Long.parseLong(idStr);
            }
        } catch (Exception e) {
            // malformed client id, keep -1
        }
        return id;
    }

    /**
     * Searches by id one entry at a time. A null array or a non-positive record id, including the
     * -1 from extractRecordId, returns null without searching.
     */
    private AttachmentEntity findAttachment(final AttachmentEntity[] attachments, final long recordId) {
        if (attachments == null || recordId <= 0) {
            return null;
        }

        for (AttachmentEntity att : attachments) {
            if (att.getId() == recordId) {
                return att;
            }
        }

        return null;
    }

    /**
     * Returns the first key whose value equals serverId, in HashMap order, which is unspecified,
     * so if two local ids share a server id either may be returned. Returns -1 when none match.
     * serverId must be non-null.
     */
    private long findMessageId(final String serverId, final HashMap<Long, String> messageDetail) {
        for (Map.Entry<Long, String> entry : messageDetail.entrySet()) {
            Long messageId = entry.getKey();
            String entryServerId = entry.getValue();
            if (serverId.equals(entryServerId)) {
                return messageId;
            }
        }
        return -1;
    }
}

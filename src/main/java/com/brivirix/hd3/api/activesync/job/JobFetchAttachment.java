package com.brivirix.hd3.api.activesync.job;

import android.content.Context;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.activesync.protocol.request.EasRequest;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.Properties;

/**
 * Download of one attachment by its FileReference: ItemOperations Fetch (EAS 12.0+) or GetAttachment
 * (below 12.0, the raw content as the answer); the content is stored as the attachment's file.
 */
public class JobFetchAttachment extends Job {
    private static final String GET_ATTACHMENT = "GetAttachment";

    final AttachmentEntity mAttachment;

    public JobFetchAttachment(Context context, CommandNotifier notifier, DomainFactory domainFactory,
                              AttachmentEntity attachment, boolean over2007) {
        super(context, notifier, domainFactory, over2007 ? "ItemOperations" : GET_ATTACHMENT);
        mAttachment = attachment;
    }

    /** @return the ItemOperations status (1 = success); GetAttachment answers 1 or fails with its HTTP status */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final byte[] content;
        if (GET_ATTACHMENT.equals(getCommand())) {
            final EasRequest request = new EasRequest(GET_ATTACHMENT, auth, new byte[0]);
            request.addQuery("AttachmentName", mAttachment.getLocation());
            final NxCommonResponse response = request.execute(mNotifier);
            mNotifier.onResponsePrepared(request, response);
            content = response.getBody() == null ? new byte[0] : response.getBody();
        } else {
            final ItemOperationsFetch fetch = ItemOperationsFetch.attachment(mAttachment.getLocation());
            final int status = fetch.run(this, auth);
            if (status != 1) {
                return status;
            }
            if (fetch.mProperties == null || fetch.mProperties.mData == null) {
                throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "ItemOperations: no attachment data");
            }
            content = Base64.getMimeDecoder().decode(fetch.mProperties.mData.value());
        }
        mDomainFactory.getAttachmentRepository().updateAttachment(new ByteArrayInputStream(content), mAttachment);
        return 1;
    }
}

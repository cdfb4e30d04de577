package com.brivirix.hd3.api.activesync.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.activesync.exception.EasCommonException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.ContainerElement;
import com.brivirix.hd3.api.base.protocol.namespace.Element;
import com.brivirix.hd3.api.base.protocol.namespace.MeetingResponse;
import com.brivirix.hd3.api.base.protocol.namespace.TopLevelElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.io.IOException;
import java.util.Properties;

/**
 * Answers a meeting request (MeetingResponse): UserResponse, CollectionId and RequestId, with InstanceId for
 * one occurrence of a recurring meeting (14.1 and later). From 16.0 SendResponse asks the server to mail the
 * organizer, with the response's comment as body and, from 16.1, a proposed new time.
 */
public class JobMeetingResponse extends Job {
    private static final String NS = MeetingResponse.NAMESPACE;

    private final double mProtocolVersion;
    private final String mCollectionId;
    private final String mRequestId;
    private final String mInstanceId;
    private final int mUserResponse;
    private final MeetingResponseInfo mInfo;

    public JobMeetingResponse(Context context, CommandNotifier notifier, DomainFactory domainFactory, double protocolVersion,
                              String collectionId, String requestId, String instanceId, int userResponse,
                              MeetingResponseInfo info) {
        super(context, notifier, domainFactory, "MeetingResponse");
        mProtocolVersion = protocolVersion;
        mCollectionId = collectionId;
        mRequestId = requestId;
        mInstanceId = instanceId;
        mUserResponse = userResponse;
        mInfo = info;
    }

    /** @return the Status of the response's Result, 1 = success */
    @Override
    protected int exchange(AccountEntity account, Properties auth) throws EasCommonException, IOException {
        final ContainerElement request = new ContainerElement(NS, "Request");
        request.addString(NS, "UserResponse", String.valueOf(mUserResponse));
        request.addString(NS, "CollectionId", mCollectionId);
        request.addString(NS, "RequestId", mRequestId);
        if (mProtocolVersion >= 14.1) {
            request.addString(NS, "InstanceId", mInstanceId);
        }
        if (mProtocolVersion >= 16.0 && mInfo != null && mInfo.sendResponse) {
            final ContainerElement sendResponse = request.addChild(new ContainerElement(NS, "SendResponse"));
            if (!TextUtils.isEmpty(mInfo.description)) {
                final ContainerElement body = sendResponse.addChild(new ContainerElement(AirSyncBase.NAMESPACE, "Body"));
                body.addString(AirSyncBase.NAMESPACE, "Type", "1");
                body.addString(AirSyncBase.NAMESPACE, "Data", mInfo.description);
            }
            if (mProtocolVersion >= 16.1) {
                sendResponse.addString(NS, "ProposedStartTime", mInfo.proposedStartTime);
                sendResponse.addString(NS, "ProposedEndTime", mInfo.proposedEndTime);
            }
        }
        final TopLevelElement meetingResponse = Element.createTopLevel(NS, "MeetingResponse");
        meetingResponse.addChild(request);
        final TopLevelElement response = send(auth, meetingResponse);
        final Element result = response == null ? null : response.child(NS, "Result");
        if (!(result instanceof ContainerElement)) {
            throw new EasCommonException(EasCommonException.STATUS_GENERAL_FAILURE, "MeetingResponse: no Result");
        }
        return intValue(((ContainerElement) result).childValue(NS, "Status"));
    }
}

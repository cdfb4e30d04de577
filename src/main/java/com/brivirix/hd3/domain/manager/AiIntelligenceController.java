// Stand-in for the AI summary/extraction service: no AI service is reachable, so nothing is sent and no summary exists.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteRequest;
import com.rework.foundation.model.ai.AiSummary;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class AiIntelligenceController {

    /** Returns null: no summary request is queued, so {@code onRequested} is not called. */
    public CompleteChannel<Unit> batchCreateEmailSummery(AccountEntity account, MailboxEntity mailbox,
            List<MessageEntity> messages, Function1<List<MessageEntity>, Unit> onRequested) {
        return null;
    }

    public Map<String, AiSummary> batchGetEmailSummery(AccountEntity account, List<MessageEntity> messages) {
        return Collections.emptyMap();
    }

    public CompleteChannel<Unit> batchAiExtraction(AccountEntity account, MailboxEntity mailbox,
            List<MessageEntity> messages, boolean force) {
        return null;
    }

    public void requestDeleteMessage(AccountEntity account, List<String> internetMessageIds, DeleteRequest request) {
    }
}

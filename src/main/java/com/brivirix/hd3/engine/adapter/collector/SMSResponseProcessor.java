package com.brivirix.hd3.engine.adapter.collector;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.domain.model.collector.IPostProcess;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.List;

public class SMSResponseProcessor implements ResponseProcessorImpl {
    private final static String TAG = SMSResponseProcessor.class.getSimpleName();
    private final MessageRepository repository;
    private String failed;
    private String malformed;

    public SMSResponseProcessor(MessageRepository repository) {
        this.repository = repository;
    }

    @Override
    public String getClassType() {
        return SMSCollector.TYPE;
    }

    @Override
    public boolean process(AddElement response) {

        StatusElement statusElement = response.getStatus();
        if (statusElement == StatusElement.SUCCESS) {
            if (response.mServerId != null && response.mClientId != null) {
                repository.updateServerIdByClientId(
                        Long.parseLong(response.mClientId.value()),
                        response.mServerId.value());
            } else {
                LogTimber.tag(TAG).e("Sync SMS [Add] response is malformed. %s, %s, %s",
                        response.mClass != null ? response.mClass.value() : null,
                        response.mServerId != null ? response.mServerId.value() : null,
                        response.mClientId != null ? response.mClientId.value() : null);
                if (response.mClientId != null) {
                    malformed = response.mClientId.value();
                }
            }

            return true;
        } else {
            LogTimber.tag(TAG).e("Sync SMS [Add] failed..." + statusElement);
            if (response.mClientId != null) {
                failed = response.mClientId.value();
            }

            return false;
        }
    }

    @Override
    public boolean process(ChangeElement response, HashMap<Long, String> messageIds) {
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
        return null;
    }
}

package com.brivirix.hd3.engine.adapter.collector;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.collector.ResponseResult;

import java.util.HashMap;
import java.util.List;

public class ResponseProcessor {
    private final static String TAG = ResponseProcessor.class.getSimpleName();
    private final Context context;
    private final DomainFactory domainFactory;
    private ResponseProcessorImpl impl;

    public ResponseProcessor(Context context, DomainFactory factory) {
        this.context = context;
        this.domainFactory = factory;
    }

    public boolean isSMS(final String type) {
        if (type == null) {
            return false;
        }

        return "SMS".equals(type);
    }

    public List<ResponseResult> process(AddElement[] responses) {
        final List<ResponseResult> results = Lists.newArrayList();

        for (AddElement res : responses) {
            ResponseResult result = null;
            String classType = res.mClass != null ? res.mClass.value() : null;

            if (isSMS(classType)) {
                impl = new SMSResponseProcessor(domainFactory.getMessageRepository());
            } else {
                impl = new DraftResponseProcessor(context, domainFactory);
            }

            result = new ResponseResult(impl.getClassType(), "Add");
            result.success = impl.process(res);
            result.failed = impl.getFailed();
            result.malformed = impl.getMalformed();
            result.postProcessData = impl.getPostProcessData();

            results.add(result);
        }

        return results;
    }

    public List<ResponseResult> process(ChangeElement[] responses, HashMap<Long, String> messageIds) {
        final List<ResponseResult> results = Lists.newArrayList();

        for (ChangeElement res : responses) {
            ResponseResult result = null;
            String classType = res.mClass != null ? res.mClass.value() : null;

            if (isSMS(classType)) {
                impl = new SMSResponseProcessor(domainFactory.getMessageRepository());
            } else {
                impl = new DraftResponseProcessor(context, domainFactory);
            }

            result = new ResponseResult(impl.getClassType(), "Update");
            result.success = impl.process(res, messageIds);
            result.failed = impl.getFailed();
            result.malformed = impl.getMalformed();
            result.postProcessData = impl.getPostProcessData();

            results.add(result);
        }

        return results;
    }
}

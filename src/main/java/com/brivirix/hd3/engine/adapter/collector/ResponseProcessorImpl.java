package com.brivirix.hd3.engine.adapter.collector;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.domain.model.collector.IPostProcess;

import java.util.HashMap;
import java.util.List;

public interface ResponseProcessorImpl {
    String getClassType();
    boolean process(AddElement response);
    boolean process(ChangeElement response, HashMap<Long, String> messageIds);
    String getFailed();
    String getMalformed();
    List<IPostProcess> getPostProcessData();
}

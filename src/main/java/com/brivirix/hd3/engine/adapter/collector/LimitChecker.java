package com.brivirix.hd3.engine.adapter.collector;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;

public interface LimitChecker {
    /**
     * 
     * @param applicationData 最新のmessage情報
     * @return true=最大数達した false: まだ余裕あり
     */
    public boolean isMaximumReached(final ApplicationDataElement applicationData);
}

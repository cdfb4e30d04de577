package com.brivirix.hd3.domain.model.ews;

import java.util.List;

/** Receives what an EWS streaming subscription reports. */
public interface IEWSStreamingNotificationCb {
    /** Items changed (created, modified, moved, deleted, new mail) in these folders (EWS folder ids). */
    void onNotification(List<String> folderIds);

    /** The stream ended; statusCode 0 = closed normally. */
    void onDisconnected(int statusCode);
}

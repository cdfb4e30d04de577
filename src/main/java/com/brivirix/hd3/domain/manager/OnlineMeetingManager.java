// Stand-in for the online-meeting service: no meeting provider is known here, so no conference is found in an event.
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.model.BodyType;
import com.brivirix.hd3.domain.model.event.ConferenceItem;

public class OnlineMeetingManager {

    /** The conference that the event's link or description joins, or null when none is recognised. */
    public ConferenceItem parsingBody(String onlineLink, String description, BodyType bodyType) {
        return null;
    }
}

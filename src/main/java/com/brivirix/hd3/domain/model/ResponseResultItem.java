package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.model.event.ConferenceItem;

import java.util.Objects;

/** What a server returned for a sent item besides its id: etag, schedule tag, conference data. */
public final class ResponseResultItem {
    private final String mEtag;
    private final String mScheduleTag;
    private final ConferenceItem mConferenceData;

    public ResponseResultItem(String etag, String scheduleTag, ConferenceItem conferenceData) {
        mEtag = etag;
        mScheduleTag = scheduleTag;
        mConferenceData = conferenceData;
    }

    public String getEtag() {
        return mEtag;
    }

    public String getScheduleTag() {
        return mScheduleTag;
    }

    public ConferenceItem getConferenceData() {
        return mConferenceData;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResponseResultItem)) return false;
        ResponseResultItem that = (ResponseResultItem) o;
        return Objects.equals(mEtag, that.mEtag)
                && Objects.equals(mScheduleTag, that.mScheduleTag)
                && Objects.equals(mConferenceData, that.mConferenceData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEtag, mScheduleTag, mConferenceData);
    }

    @Override
    public String toString() {
        return "ResponseResultItem(" + "etag=" + mEtag + ", scheduleTag=" + mScheduleTag + ", conferenceData=" + mConferenceData + ")";
    }
}

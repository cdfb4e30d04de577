package com.brivirix.hd3.domain.model.event;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Online meeting data of an event: its state, the conference link and the entry points
 * (Google Calendar conferenceData.entryPoints), kept on the event as a JSON array.
 */
public final class ConferenceItem {
    private final ConferenceFlags mConfFlag;
    private final List<EntryPoint> mEntryPoints;
    private final String mConfLink;

    public ConferenceItem(ConferenceFlags confFlag, List<EntryPoint> entryPoints, String confLink) {
        mConfFlag = confFlag == null ? ConferenceFlags.None : confFlag;
        mEntryPoints = entryPoints == null ? Collections.emptyList() : entryPoints;
        mConfLink = confLink;
    }

    public ConferenceFlags getConfFlag() {
        return mConfFlag;
    }

    public String getHangoutLink() {
        return mConfLink;
    }

    /** The entry points as a JSON array, or null when there are none. */
    public String toConferenceEntryPointJson() {
        if (mEntryPoints.isEmpty()) {
            return null;
        }
        JSONArray array = new JSONArray();
        for (EntryPoint entryPoint : mEntryPoints) {
            array.put(entryPoint.toJson());
        }
        return array.toString();
    }

    /** Reads the entry points stored by {@link #toConferenceEntryPointJson()}; empty for null or unreadable input. */
    public static List<EntryPoint> toEntryPoints(String json) {
        List<EntryPoint> result = new ArrayList<>();
        if (TextUtils.isEmpty(json)) {
            return result;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.optJSONObject(i);
                if (o != null) {
                    result.add(new EntryPoint(str(o, "entryPointType"), str(o, "uri"), str(o, "label"), str(o, "pin")));
                }
            }
        } catch (JSONException e) {
            result.clear();
        }
        return result;
    }

    private static String str(JSONObject o, String name) {
        return o.isNull(name) ? null : o.optString(name, null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConferenceItem)) return false;
        ConferenceItem that = (ConferenceItem) o;
        return mConfFlag == that.mConfFlag && mEntryPoints.equals(that.mEntryPoints)
                && Objects.equals(mConfLink, that.mConfLink);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mConfFlag, mEntryPoints, mConfLink);
    }

    @Override
    public String toString() {
        return "ConferenceItem(" + mConfFlag + ", " + mConfLink + ", " + mEntryPoints + ")";
    }

    /** One way to join the meeting: type ("video", "phone", "more", ...), uri, label, pin. */
    public static final class EntryPoint {
        public final String type;
        public final String uri;
        public final String label;
        public final String pin;

        public EntryPoint(String type, String uri, String label, String pin) {
            this.type = type;
            this.uri = uri;
            this.label = label;
            this.pin = pin;
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.putOpt("entryPointType", type);
                o.putOpt("uri", uri);
                o.putOpt("label", label);
                o.putOpt("pin", pin);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return o;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EntryPoint)) return false;
            EntryPoint that = (EntryPoint) o;
            return Objects.equals(type, that.type) && Objects.equals(uri, that.uri)
                    && Objects.equals(label, that.label) && Objects.equals(pin, that.pin);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, uri, label, pin);
        }

        @Override
        public String toString() {
            return type + ":" + uri;
        }
    }
}

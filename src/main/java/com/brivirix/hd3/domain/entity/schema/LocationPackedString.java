package com.brivirix.hd3.domain.entity.schema;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * An event location packed into one string (the event's location column).
 * <p>
 * A location that has only a display name is stored as that plain name (the legacy form, which
 * old servers take as is); otherwise the fields are stored as {@code key\2value} elements joined
 * by {@code \1}. A string without {@code \2} is read as a plain display name.
 */
public class LocationPackedString {
    private static final char DELIMITER_ELEMENT = '\1';
    private static final char DELIMITER_TAG = '\2';

    private static final String[] KEYS = {
            "displayName", "country", "state", "city", "street", "postalCode", "altitude",
            "altitudeAccuracy", "longitude", "latitude", "accuracy", "annotation", "locationUri"
    };
    private static final int DISPLAY_NAME = 0;
    private static final int COUNTRY = 1;
    private static final int STATE = 2;
    private static final int CITY = 3;
    private static final int STREET = 4;
    private static final int POSTAL_CODE = 5;
    private static final int ALTITUDE = 6;
    private static final int ALTITUDE_ACCURACY = 7;
    private static final int LONGITUDE = 8;
    private static final int LATITUDE = 9;
    private static final int ACCURACY = 10;
    private static final int ANNOTATION = 11;
    private static final int LOCATION_URI = 12;

    private final String[] mValues = new String[KEYS.length];

    public LocationPackedString() {
    }

    public LocationPackedString(String packed) {
        setPackedString(packed);
    }

    public LocationPackedString(String displayName, String country, String state, String city,
                                String street, String postalCode, String altitude,
                                String altitudeAccuracy, String longitude, String latitude,
                                String accuracy, String annotation, String locationUri) {
        mValues[DISPLAY_NAME] = displayName;
        mValues[COUNTRY] = country;
        mValues[STATE] = state;
        mValues[CITY] = city;
        mValues[STREET] = street;
        mValues[POSTAL_CODE] = postalCode;
        mValues[ALTITUDE] = altitude;
        mValues[ALTITUDE_ACCURACY] = altitudeAccuracy;
        mValues[LONGITUDE] = longitude;
        mValues[LATITUDE] = latitude;
        mValues[ACCURACY] = accuracy;
        mValues[ANNOTATION] = annotation;
        mValues[LOCATION_URI] = locationUri;
    }

    /** Packed form of a location that has only a display name. */
    public static String createLocation(String displayName) {
        final LocationPackedString location = new LocationPackedString();
        location.mValues[DISPLAY_NAME] = displayName;
        return location.getString();
    }

    /** Display name of a packed location. */
    public static String getDisplayName(String packed) {
        return new LocationPackedString(packed).getDisplayName();
    }

    /**
     * Text to show for a packed location: its display name, or when it has none its address
     * (street, city, state, postal code, country).
     */
    public static String getLocation(String packed) {
        final LocationPackedString location = new LocationPackedString(packed);
        final String displayName = location.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            return displayName;
        }
        final List<String> parts = new ArrayList<>();
        for (int index : new int[]{STREET, CITY, STATE, POSTAL_CODE, COUNTRY}) {
            if (!TextUtils.isEmpty(location.mValues[index])) {
                parts.add(location.mValues[index]);
            }
        }
        return parts.isEmpty() ? displayName : TextUtils.join(", ", parts);
    }

    /** Replaces all fields with those of a packed string. */
    public void setPackedString(String packed) {
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = null;
        }
        if (packed == null) {
            return;
        }
        if (packed.indexOf(DELIMITER_TAG) < 0) {
            mValues[DISPLAY_NAME] = packed;
            return;
        }
        for (String element : TextUtils.split(packed, String.valueOf(DELIMITER_ELEMENT))) {
            final int tag = element.indexOf(DELIMITER_TAG);
            if (tag < 0) {
                continue;
            }
            final String key = element.substring(0, tag);
            for (int i = 0; i < KEYS.length; i++) {
                if (KEYS[i].equals(key)) {
                    mValues[i] = element.substring(tag + 1);
                    break;
                }
            }
        }
    }

    /** The packed string of these fields (null when no field is set). */
    public String getString() {
        boolean onlyDisplayName = true;
        for (int i = 0; i < mValues.length; i++) {
            if (i != DISPLAY_NAME && !TextUtils.isEmpty(mValues[i])) {
                onlyDisplayName = false;
                break;
            }
        }
        final String displayName = mValues[DISPLAY_NAME];
        if (onlyDisplayName && (displayName == null || displayName.indexOf(DELIMITER_TAG) < 0)) {
            return displayName;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mValues.length; i++) {
            if (TextUtils.isEmpty(mValues[i])) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(DELIMITER_ELEMENT);
            }
            sb.append(KEYS[i]).append(DELIMITER_TAG)
                    .append(mValues[i].replace(DELIMITER_ELEMENT, ' ').replace(DELIMITER_TAG, ' '));
        }
        return sb.toString();
    }

    public String getDisplayName() {
        return mValues[DISPLAY_NAME];
    }

    public String getCountry() {
        return mValues[COUNTRY];
    }

    public String getState() {
        return mValues[STATE];
    }

    public String getCity() {
        return mValues[CITY];
    }

    public String getStreet() {
        return mValues[STREET];
    }

    public String getPostalCode() {
        return mValues[POSTAL_CODE];
    }

    public String getAltitude() {
        return mValues[ALTITUDE];
    }

    public String getAltitudeAccuracy() {
        return mValues[ALTITUDE_ACCURACY];
    }

    public String getLongitude() {
        return mValues[LONGITUDE];
    }

    public String getLatitude() {
        return mValues[LATITUDE];
    }

    /** Accuracy of the latitude/longitude position. */
    public String getLatitudeAccuracy() {
        return mValues[ACCURACY];
    }

    public String getAnnotation() {
        return mValues[ANNOTATION];
    }

    public String getLocationUri() {
        return mValues[LOCATION_URI];
    }

    @Override
    public String toString() {
        return String.valueOf(getString());
    }
}

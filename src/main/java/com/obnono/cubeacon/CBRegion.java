package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;

/**
 * The defining Region class which represents 3 possible types of regions:
 * <ul>
 * <li>{@link #CBRegion()} - to represent all beacons</li>
 * <li>{@link #CBRegion(String, String, Integer, Integer)} where only proximityUUID is filled - to represent all beacons
 * from specified proximityUUID</li>
 * <li>{@link #CBRegion(String, String, Integer, Integer)} where proximityUUID, major and minor is filled</li>
 * </ul>
 */
class CBRegion implements Parcelable {
    /**
     * The state in which phone has entered in the specified CBRegion.
     */
    enum State {
        /**
         * Reported in a monitoring result: INSIDE when the region is entered, OUTSIDE when it is
         * exited.
         */
        INSIDE,
        OUTSIDE,
    }

    private final String identifier;
    private final String proximityUUID;
    private final Integer major;
    private final Integer minor;

    CBRegion() {
        // Region with no UUID, major or minor, so every part prints as "*".
        this("CubeaconSDK", null, null, null);
    }

    /**
     * Any part may be null. A null or empty proximityUUID, or a null major or minor, is shown as
     * the "*" wildcard.
     */
    CBRegion(@Nullable String identifier, @Nullable String proximityUUID, @Nullable Integer major, @Nullable Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    String getIdentifier() {
        return identifier;
    }

    String getProximityUUID() {
        return proximityUUID;
    }

    Integer getMajor() {
        return major;
    }

    Integer getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        // Example: identifier "a", null UUID, major 1, null minor gives "a^*.1.*". A null
        // identifier prints as "null".
        String proximityUUID = TextUtils.isEmpty(this.proximityUUID) ? "*" : this.proximityUUID;
        String major = (this.major == null) ? "*" : this.major.toString();
        String minor = (this.minor == null) ? "*" : this.minor.toString();
        return String.format("%s^%s.%s.%s", identifier, proximityUUID, major, minor);
    }

    /**
     * Same wildcards as toString() but without the identifier. The example above gives "*-1-*".
     */
    String getDescription() {
        String proximityUUID = TextUtils.isEmpty(this.proximityUUID) ? "*" : this.proximityUUID;
        String major = (this.major == null) ? "*" : this.major.toString();
        String minor = (this.minor == null) ? "*" : this.minor.toString();
        return String.format("%s-%s-%s", proximityUUID, major, minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.identifier);
        dest.writeString(this.proximityUUID);
        // writeValue is used for the Integers, so a null major or minor survives the round trip.
        // The read order below must match this write order.
        dest.writeValue(this.major);
        dest.writeValue(this.minor);
    }

    protected CBRegion(Parcel in) {
        this.identifier = in.readString();
        this.proximityUUID = in.readString();
        this.major = (Integer) in.readValue(Integer.class.getClassLoader());
        this.minor = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<CBRegion> CREATOR = new Parcelable.Creator<CBRegion>() {
        @Override
        public CBRegion createFromParcel(Parcel source) {
            return new CBRegion(source);
        }

        @Override
        public CBRegion[] newArray(int size) {
            return new CBRegion[size];
        }
    };
}

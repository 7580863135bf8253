package com.obnono.cubeacon;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivelor.cloud.storage.KiiObject;

public class CBBeacon implements Parcelable {

    private static final String CLASS = "Beacons";

    static final String KEY_NAME = "name";
    static final String KEY_UUID = "uuid";
    static final String KEY_MAJOR = "major";
    static final String KEY_MINOR = "minor";
    static final String KEY_COLOR = "color";

    /**
     * Throws when the SDK is not initialized. Returns null for a null object.
     */
    static CBBeacon createObject(KiiObject object) {
        CBApp.getInstance();

        if (object == null) {
            return null;
        } else {
            // The id is the last segment of the object's URI. The UUID is normalized as Beacon's
            // is, so both give the same toString key. Color.parseColor throws
            // IllegalArgumentException for strings it cannot parse, such as an empty color.
            return new CBBeacon(
                    object,
                    object.toUri().getLastPathSegment(),
                    object.getString(KEY_NAME),
                    Utility.normalizeProximityUUID(object.getString(KEY_UUID)),
                    object.getInt(KEY_MAJOR),
                    object.getInt(KEY_MINOR),
                    Color.parseColor(object.getString(KEY_COLOR)));
        }
    }

    private KiiObject object;

    private String beaconId;
    private String name;
    private String UUID;
    private int major;
    private int minor;
    private int color;

    /**
     * Latest reading, attached on region entry and when ranging sights the beacon. It is null
     * until then, and the getters below return defaults.
     */
    private Beacon beacon;

    private CBBeacon(KiiObject object, String beaconId, String name, String UUID, int major, int minor, int color) {
        super();

        this.object = object;

        this.beaconId = beaconId;
        this.name = name;
        this.UUID = UUID;
        this.major = major;
        this.minor = minor;
        this.color = color;
    }

    public KiiObject getObject() {
        return object;
    }

    public String getBeaconId() {
        return beaconId;
    }

    public String getName() {
        return name;
    }

    public String getUUID() {
        return UUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getColor() {
        return color;
    }

    /**
     * @return A color hex representation of {@link #color}
     */
    public String getColorHex() {
        // Drops the alpha byte, so 0xFF00FF00 gives "#00FF00".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * @return Unique identifier of beacon's hardware.
     */
    public String getMacAddress() {
        return beacon == null ? null : beacon.getMacAddress();
    }

    /**
     * Expressed in dBm.
     *
     * @return Beacon's measured power at one meter distance.
     */
    public int getMeasuredPower() {
        // Without a reading, measured power, rssi and accuracy return 0, while getProximity
        // returns UNKNOWN rather than deriving it from 0.0.
        return beacon == null ? 0 : beacon.getMeasuredPower();
    }

    /**
     * @return Received signal strength indicator in dBm.
     * The higher the RSSI, the stronger the signal.
     */
    public int getRssi() {
        return beacon == null ? 0 : beacon.getRssi();
    }

    /**
     * Contains estimation of distance between beacon and the Android device.
     *
     * @return distance in meters
     */
    public double getAccuracy() {
        return beacon == null ? 0.0 : beacon.getAccuracy();
    }

    /**
     * @return Proximity enum value which corresponds to beacon's distance from the Android device. Depends on the accuracy value.
     */
    public Beacon.Proximity getProximity() {
        return beacon == null ? Beacon.Proximity.UNKNOWN : Beacon.Proximity.fromAccuracy(beacon.getAccuracy());
    }

    Beacon getCLBeacon() {
        return beacon;
    }

    void setCLBeacon(Beacon beacon) {
        this.beacon = beacon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (o instanceof CBBeacon) {
            CBBeacon beacon = (CBBeacon) o;
            // Equality uses only UUID, major and minor, ignoring id, name, color and the attached
            // reading. UUID must be non-null.
            return UUID.equals(beacon.getUUID())
                    && major == beacon.major
                    && minor == beacon.minor;

        }

        return false;
    }

    @Override
    public int hashCode() {
        int result = UUID.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public String toString() {
        // Same format as Beacon.toString. CBApp uses it as the beaconMaps key.
        return String.format("%s-%d-%d", UUID, major, minor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in CBBeacon(Parcel).
        dest.writeParcelable(this.object, 0);
        dest.writeString(this.beaconId);
        dest.writeString(this.name);
        dest.writeString(this.UUID);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.color);
        dest.writeParcelable(this.beacon, 0);
    }

    protected CBBeacon(Parcel in) {
        this.object = in.readParcelable(KiiObject.class.getClassLoader());
        this.beaconId = in.readString();
        this.name = in.readString();
        this.UUID = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.color = in.readInt();
        // Yields null when no reading was attached before writing.
        this.beacon = in.readParcelable(Beacon.class.getClassLoader());
    }

    public static final Parcelable.Creator<CBBeacon> CREATOR = new Parcelable.Creator<CBBeacon>() {
        @Override
        public CBBeacon createFromParcel(Parcel source) {
            return new CBBeacon(source);
        }

        @Override
        public CBBeacon[] newArray(int size) {
            return new CBBeacon[size];
        }
    };
}

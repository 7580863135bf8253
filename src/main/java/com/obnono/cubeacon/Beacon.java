package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a beacon model.
 * It is parcelable so it can be written to a {@link Parcel}.
 */
class Beacon implements Parcelable {

    /**
     * Represents beacon's distance
     * UNKNOWN - no data is available
     * IMMEDIATE - less than 0.5 meters away from the beacon
     * NEAR - between 0.5 and 3 meters away
     * FAR - over 3 meters away
     */
    public static enum Proximity {
        UNKNOWN, IMMEDIATE, NEAR, FAR;

        /**
         * Negative accuracy maps to UNKNOWN. Below 0.5 is IMMEDIATE, and 0.5 up to 3.0 inclusive
         * is NEAR, so 3.0 gives NEAR while 3.01 gives FAR.
         */
        static Proximity fromAccuracy(double accuracy) {
            if (accuracy < 0) {
                return Proximity.UNKNOWN;
            } else if (accuracy < 0.5) {
                return Proximity.IMMEDIATE;
            } else if (accuracy <= 3.0) {
                return Proximity.NEAR;
            }
            return Proximity.FAR;
        }
    }

    private final String proximityUUID;
    private final String name;
    private final String macAddress;
    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;
    private final double accuracy;

    Beacon(String proximityUUID, String name, String macAddress, int major, int minor, int measuredPower, int rssi) {
        // Only the UUID is normalized. The other fields are stored exactly as passed in.
        this.proximityUUID = Utility.normalizeProximityUUID(proximityUUID);
        this.name = name;
        this.macAddress = macAddress;
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;

        // Accuracy is computed once from rssi and measuredPower. Because the fields are final, it
        // never changes for this reading.
        this.accuracy = Utility.computeAccuracy(rssi, measuredPower);
    }

    String getProximityUUID() {
        return proximityUUID;
    }

    String getName() {
        return name;
    }

    String getMacAddress() {
        return macAddress;
    }

    int getMajor() {
        return major;
    }

    int getMinor() {
        return minor;
    }

    /**
     * @return Received signal strength indicator in dBm. The higher the RSSI, the stronger the signal.
     */
    int getRssi() {
        return rssi;
    }

    /**
     * Expressed in dBm.
     *
     * @return Beacon's measured power at one meter distance.
     */
    int getMeasuredPower() {
        return measuredPower;
    }

    /**
     * Contains estimation of distance between beacon and the Android device.
     *
     * @return distance in meters
     */
    double getAccuracy() {
        return accuracy;
    }

    /**
     * @return Proximity enum value which corresponds to beacon's distance from the Android device. Depends on the accuracy value.
     */
    Proximity getProximity() {
        return Proximity.fromAccuracy(accuracy);
    }

    @Override
    public String toString() {
        // Produces "uuid-major-minor", for example "<uuid>-1-2". CBApp looks up beaconMaps with
        // this string, so it must keep the same format as CBBeacon.toString.
        return String.format("%s-%d-%d", proximityUUID, major, minor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (o instanceof Beacon) {
            Beacon beacon = (Beacon) o;
            // Two readings of the same hardware are equal even when name, rssi, power or accuracy
            // differ. macAddress must be non-null here.
            return macAddress.equals(beacon.getMacAddress())
                    && proximityUUID.equals(beacon.proximityUUID)
                    && major == beacon.major
                    && minor == beacon.minor;

        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal beacons hash alike.
        int result = macAddress.hashCode();
        result = 31 * result + proximityUUID.hashCode();
        result = 31 * result + major;
        result = 31 * result + minor;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in Beacon(Parcel).
        dest.writeString(this.proximityUUID);
        dest.writeString(this.name);
        dest.writeString(this.macAddress);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeInt(this.measuredPower);
        dest.writeInt(this.rssi);
        dest.writeDouble(this.accuracy);
    }

    /**
     * Reads in the order writeToParcel writes. The UUID is taken as written, without normalizing
     * it again, and accuracy is restored rather than recomputed.
     */
    protected Beacon(Parcel in) {
        this.proximityUUID = in.readString();
        this.name = in.readString();
        this.macAddress = in.readString();
        this.major = in.readInt();
        this.minor = in.readInt();
        this.measuredPower = in.readInt();
        this.rssi = in.readInt();
        this.accuracy = in.readDouble();
    }

    public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };
}

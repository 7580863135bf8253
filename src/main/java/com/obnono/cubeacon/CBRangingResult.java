package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for a ranging result.
 */
class CBRangingResult implements Parcelable {

    /**
     * Region in which this data has been aquired.
     */
    final CBRegion region;

    /**
     * List of Beacons visible right now in the region.
     */
    final List<Beacon> beacons;

    /**
     * Takes a copy of the list, so later changes to the caller's list do not alter this result. A
     * null list throws here.
     */
    CBRangingResult(CBRegion region, List<Beacon> beacons) {
        this.region = region;
        this.beacons = new ArrayList<>(beacons);
    }

    /**
     * The region's description. Example: UUID "u", major 1, minor 2 gives "u-1-2"; a missing part
     * gives "*".
     */
    String getDescription() {
        return region.getDescription();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor, which reads the region first and
        // then the list.
        dest.writeParcelable(this.region, 0);
        dest.writeTypedList(this.beacons);
    }

    private CBRangingResult(Parcel in) {
        this.region = in.readParcelable(CBRegion.class.getClassLoader());
        this.beacons = in.createTypedArrayList(Beacon.CREATOR);
    }

    public static final Parcelable.Creator<CBRangingResult> CREATOR = new Parcelable.Creator<CBRangingResult>() {
        @Override
        public CBRangingResult createFromParcel(Parcel source) {
            return new CBRangingResult(source);
        }

        @Override
        public CBRangingResult[] newArray(int size) {
            return new CBRangingResult[size];
        }
    };
}

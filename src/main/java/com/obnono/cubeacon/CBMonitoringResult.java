package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to notify in which state we currently are against any monitored regions.
 * Possible values are :
 * <ul>
 * <li>{@link CBRegion.State#INSIDE} for monitoring entering matching beacon with monitoring region</li>
 * <li>{@link CBRegion.State#OUTSIDE} for monitoring exiting matching beacon with monitoring region</li>
 * </ul>
 */
class CBMonitoringResult implements Parcelable {

  public static final Creator<CBMonitoringResult> CREATOR = new Creator<CBMonitoringResult>() {
    @Override
    public CBMonitoringResult createFromParcel(Parcel source) {
      return new CBMonitoringResult(source);
    }

    @Override
    public CBMonitoringResult[] newArray(int size) {
      return new CBMonitoringResult[size];
    }
  };

  final CBRegion region;
  final CBRegion.State state;
  final List<Beacon> beacons;
  long lastIntervalSeenTime;

  /**
   * With this constructor lastIntervalSeenTime stays 0.
   */
  CBMonitoringResult(CBRegion region, CBRegion.State state, List<Beacon> beacons) {
    this.region = region;
    this.state = state;
    // Copied, so later changes to the caller's list don't reach this result. A null list throws
    // NullPointerException.
    this.beacons = new ArrayList<>(beacons);
  }

  CBMonitoringResult(CBRegion region, CBRegion.State state, List<Beacon> beacons, long lastIntervalSeenTime) {
    this(region, state, beacons);
    this.lastIntervalSeenTime = lastIntervalSeenTime;
  }

  /**
   * Fields are read in the exact order writeToParcel writes them, so both must change together.
   */
  protected CBMonitoringResult(Parcel in) {
    this.region = in.readParcelable(CBRegion.class.getClassLoader());
    int tmpState = in.readInt();
    // The state travels as its ordinal, -1 for null, so reordering CBRegion.State changes what is
    // read back.
    this.state = tmpState == -1 ? null : CBRegion.State.values()[tmpState];
    this.beacons = in.createTypedArrayList(Beacon.CREATOR);
    this.lastIntervalSeenTime = in.readLong();
  }

  String getDescription() {

    // E.g. a region with major 100 and minor 5 gives "<uuid>-100-5"; a missing part gives "*".
    return region.getDescription();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(this.region, 0);
    dest.writeInt(this.state == null ? -1 : this.state.ordinal());
    dest.writeTypedList(this.beacons);
    dest.writeLong(this.lastIntervalSeenTime);
  }
}

package com.obnono.cubeacon;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Scan period data.
 * <p>
 * <b>Default values</b>:
 * <ul>
 * <li>{@link CBService#foregroundScanPeriod} = <i>scanPeriod: 1000ms, waitTime: 0ms</i></li>
 * <li>{@link CBService#backgroundScanPeriod} = <i>scanPeriod: 1000ms, waitTime: 6000ms</i></li>
 * </ul>
 */
class CBScanPeriodData implements Parcelable {
    /**
     * Duration of a single scan.
     */
    final long scanPeriodMillis;
    /**
     * Time inbetween two scans.
     */
    final long waitTimeMillis;

    /**
     * Both values are in milliseconds. A wait time of 0 means the next scan follows right after
     * the previous one.
     */
    CBScanPeriodData(long scanPeriodMillis, long waitTimeMillis) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.waitTimeMillis = waitTimeMillis;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes scan period and then wait time. The Parcel constructor reads them in this order,
        // so they must stay in step.
        dest.writeLong(this.scanPeriodMillis);
        dest.writeLong(this.waitTimeMillis);
    }

    private CBScanPeriodData(Parcel in) {
        this.scanPeriodMillis = in.readLong();
        this.waitTimeMillis = in.readLong();
    }

    public static final Parcelable.Creator<CBScanPeriodData> CREATOR = new Parcelable.Creator<CBScanPeriodData>() {
        @Override
        public CBScanPeriodData createFromParcel(Parcel source) {
            return new CBScanPeriodData(source);
        }

        @Override
        public CBScanPeriodData[] newArray(int size) {
            return new CBScanPeriodData[size];
        }
    };
}

package com.obnono.cubeacon;

import android.os.Messenger;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A region being ranged for one client: the beacons of that region seen lately, each with the time
 * it was last seen. Used on the service's handler thread only.
 */
class CBRangingRegion {

    /**
     * Nearest first; a beacon whose distance is unknown (negative accuracy) comes last.
     */
    static final Comparator<Beacon> BEACON_ACCURACY_COMPARATOR = new Comparator<Beacon>() {
        @Override
        public int compare(Beacon lhs, Beacon rhs) {
            return Double.compare(distance(lhs), distance(rhs));
        }

        private double distance(Beacon beacon) {
            return beacon.getAccuracy() < 0 ? Double.MAX_VALUE : beacon.getAccuracy();
        }
    };

    final CBRegion region;
    final Messenger replyTo;
    private final Map<Beacon, Long> beacons = new HashMap<>();

    CBRangingRegion(@NonNull CBRegion region, @NonNull Messenger replyTo) {
        this.region = region;
        this.replyTo = replyTo;
    }

    /**
     * Keeps the beacons of this region among those found, with the time each was seen. The latest
     * reading replaces an earlier one of the same beacon.
     */
    void processFoundBeacons(Map<Beacon, Long> beaconsFound) {
        for (Map.Entry<Beacon, Long> entry : beaconsFound.entrySet()) {
            if (Utility.isBeaconInRegion(entry.getKey(), region)) {
                beacons.remove(entry.getKey());
                beacons.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Drops the beacons not seen for {@link CBService#EXPIRATION_MILLIS}.
     */
    void removeNotSeenBeacons(long currentTimeMillis, String label) {
        for (Iterator<Map.Entry<Beacon, Long>> iterator = beacons.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Beacon, Long> entry = iterator.next();
            if (currentTimeMillis - entry.getValue() > CBService.EXPIRATION_MILLIS) {
                Logger.d("Beacon no longer seen in " + label + " region " + region + " : " + entry.getKey());
                iterator.remove();
            }
        }
    }

    List<Beacon> getSortedBeacons() {
        List<Beacon> sorted = new ArrayList<>(beacons.keySet());
        Collections.sort(sorted, BEACON_ACCURACY_COMPARATOR);
        return sorted;
    }
}

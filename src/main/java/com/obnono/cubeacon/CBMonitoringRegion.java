/*
 * Tracks whether a monitored region is occupied, using beacon sighting times. markAsSeen records
 * each sighting and returns true only for the first one after being outside. isInside holds while
 * the last sighting is newer than CBService.EXPIRATION_MILLIS, and didJustExit returns true once
 * when that lapses. A value of -1 means unset.
 */
package com.obnono.cubeacon;

import android.os.Messenger;
import android.support.annotation.NonNull;

/**
 * Class used to monitor located beacons in particular region.
 */
class CBMonitoringRegion extends CBRangingRegion {

	private long lastSeenTimeMillis = -1;
	private long lastIntervalSeenTime = -1;
	private long firstSeenTime = -1;
	private boolean wasInside;

	CBMonitoringRegion(@NonNull CBRegion region, @NonNull Messenger replyTo) {

		super(region, replyTo);
	}

	boolean markAsSeen(long currentTimeMillis) {

		this.lastSeenTimeMillis = currentTimeMillis;
		if (!wasInside) {
			this.firstSeenTime = currentTimeMillis;
			this.wasInside = true;
			return true;
		}
		return false;
	}

	boolean isInside(long currentTimeMillis) {

		return lastSeenTimeMillis != -1
				&& (currentTimeMillis - lastSeenTimeMillis) < CBService.EXPIRATION_MILLIS;
	}

	boolean didJustExit(long currentTimeMillis) {

		if(wasInside && !isInside(currentTimeMillis)) {
			// Spans the first sighting up to this exit check; for example, first seen at 1000 and
			// checked at 13000 gives 12000.
			this.lastIntervalSeenTime = currentTimeMillis - firstSeenTime;
			this.lastSeenTimeMillis = -1;
			this.wasInside = false;
			return true;
		}
		return false;
	}

	long getIntervalSeenTime() {

		return lastIntervalSeenTime;
	}
}

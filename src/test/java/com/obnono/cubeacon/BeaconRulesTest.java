/*
 * Checks the beacon rules without the scanner: parsing records built by BeaconTest.iBeacon,
 * matching beacons to regions, when a monitored region is entered and left, beacon expiry,
 * accuracy to proximity and sort order, and a Beacon's round trip through a Parcel. Every beacon
 * here has the same UUID, major 1 and measured power -59, and they differ only by minor.
 */
package com.obnono.cubeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import id.telkom.sinergy.smartoffice.AppTest;

/**
 * The rules check-in and check-out rest on: iBeacon parsing, region matching, entering and
 * leaving a region, distance to proximity.
 */
public class BeaconRulesTest extends AppTest {
    private static final String UUID = "b9407f30-f5f8-466e-aff9-25556b57fe6d";
    private final BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

    /**
     * The MAC address ends in the minor, so beacons with different minors have different
     * addresses, and one minor always gives the same address.
     */
    private static Beacon beacon(int minor, int rssi) {
        return new Beacon(UUID, "b", "00:11:22:33:44:5" + minor, 1, minor, -59, rssi);
    }

    @Test
    public void iBeaconPacketsParseAndOthersDoNot() {
        // Major 513 is 0x0201, so its two bytes must be read high byte first. Minor 65535 is
        // 0xFFFF, which reads back only if each byte is masked rather than sign-extended.
        byte[] packet = BeaconTest.iBeacon(UUID, 513, 65535);
        Beacon beacon = Utility.beaconFromLeScan(device, -70, packet);
        assertEquals(UUID, beacon.getProximityUUID());
        assertEquals(513, beacon.getMajor());
        assertEquals(65535, beacon.getMinor());
        assertEquals(-59, beacon.getMeasuredPower());
        assertEquals("00:11:22:33:44:55", beacon.getMacAddress());

        byte[] otherMaker = packet.clone();
        // Index 5 is the first byte of the manufacturer prefix and index 7 is its type byte, so
        // each change fails the prefix check.
        otherMaker[5] = 0x75;
        byte[] otherType = packet.clone();
        otherType[7] = 0x03;
        assertNull(Utility.beaconFromLeScan(device, -70, otherMaker));
        assertNull(Utility.beaconFromLeScan(device, -70, otherType));
        // Cut to 20 bytes, the second structure claims 26 bytes from index 3, which runs past the
        // end, so parsing returns null. All-zero bytes stop at the first zero length.
        assertNull(Utility.beaconFromLeScan(device, -70, Arrays.copyOf(packet, 20)));
        assertNull(Utility.beaconFromLeScan(device, -70, new byte[62]));
    }

    @Test
    public void regionMatchesWithWildcardsAndAnyUuidSpelling() {
        Beacon beacon = beacon(2, -60);
        // The no-argument region matches every beacon. An upper-case UUID without dashes matches
        // once it is normalized, and a null minor matches any minor.
        assertTrue(Utility.isBeaconInRegion(beacon, new CBRegion()));
        assertTrue(Utility.isBeaconInRegion(beacon, new CBRegion("a", UUID.toUpperCase().replace("-", ""), 1, 2)));
        assertTrue(Utility.isBeaconInRegion(beacon, new CBRegion("a", UUID, 1, null)));
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("a", UUID, 1, 3)));
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("a", UUID, 2, null)));
        assertFalse(Utility.isBeaconInRegion(beacon, new CBRegion("a", "e2c56db5-dffb-48d2-b060-d0f5a71096e0", null, null)));
    }

    @Test
    public void regionIsEnteredOnceAndLeftOnceAfterExpiry() {
        CBMonitoringRegion region = new CBMonitoringRegion(new CBRegion("a", UUID, 1, 2), new android.os.Messenger(new android.os.Handler()));
        // markAsSeen is true for the first sighting and false for the next. With the last sighting
        // at 2000, the exit comes exactly EXPIRATION_MILLIS later and is reported once. The
        // asserted interval runs from the first sighting at 1000 to that exit at 2000 +
        // EXPIRATION_MILLIS.
        assertTrue(region.markAsSeen(1000));
        assertFalse(region.markAsSeen(2000));
        assertFalse(region.didJustExit(2000 + CBService.EXPIRATION_MILLIS - 1));
        assertTrue(region.didJustExit(2000 + CBService.EXPIRATION_MILLIS));
        assertFalse(region.didJustExit(2000 + CBService.EXPIRATION_MILLIS + 1000));
        assertEquals(CBService.EXPIRATION_MILLIS + 1000, region.getIntervalSeenTime());

        Map<Beacon, Long> found = new HashMap<>();
        found.put(beacon(2, -80), 1000L);
        found.put(beacon(3, -50), 1000L);
        region.processFoundBeacons(found);
        found.clear();
        // Minor 2, seen again at 5000, replaces its reading from 1000, and the removal below
        // relies on this. It keeps minor 2 and drops minor 3, whose last sighting at 1000 is
        // EXPIRATION_MILLIS + 4000 old.
        found.put(beacon(2, -50), 5000L);
        region.processFoundBeacons(found);
        assertEquals(-50, region.getSortedBeacons().get(0).getRssi());
        region.removeNotSeenBeacons(5000 + CBService.EXPIRATION_MILLIS, "test");
        assertEquals(1, region.getSortedBeacons().size());
        // One millisecond later, minor 2 is more than EXPIRATION_MILLIS old; at exactly that age
        // it was kept.
        region.removeNotSeenBeacons(5001 + CBService.EXPIRATION_MILLIS, "test");
        assertTrue(region.getSortedBeacons().isEmpty());
    }

    @Test
    public void accuracyGivesProximityNearestFirst() {
        // Equal RSSI and measured power give 10^0 = 1 m. RSSI -40 gives 10^(-19/20), about 0.11 m,
        // and -80 gives 10^(21/20), about 11.2 m. RSSI 0 gives -1, which means unknown.
        assertEquals(1.0, Utility.computeAccuracy(-59, -59), 1e-9);
        assertEquals(Beacon.Proximity.NEAR, beacon(1, -59).getProximity());
        assertEquals(Beacon.Proximity.IMMEDIATE, beacon(1, -40).getProximity());
        assertEquals(Beacon.Proximity.FAR, beacon(1, -80).getProximity());
        assertEquals(Beacon.Proximity.UNKNOWN, beacon(1, 0).getProximity());
        assertTrue(CBRangingRegion.BEACON_ACCURACY_COMPARATOR.compare(beacon(1, -40), beacon(2, -80)) < 0);
        // An unknown distance sorts as Double.MAX_VALUE, after even 11.2 m.
        assertTrue(CBRangingRegion.BEACON_ACCURACY_COMPARATOR.compare(beacon(1, 0), beacon(2, -80)) > 0);
    }

    @Test
    public void beaconReadingCrossesAParcelAndWildcardResultsDescribeThemselves() {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(beacon(2, -60), 0);
        // Rewinds the parcel so that reading starts where writing began.
        parcel.setDataPosition(0);
        Beacon copy = parcel.readParcelable(Beacon.class.getClassLoader());
        assertEquals(beacon(2, -60), copy);
        assertEquals(-60, copy.getRssi());

        List<Beacon> none = new ArrayList<>();
        // Wildcard parts of the region print as "*", in the order UUID, major, minor.
        assertEquals("*-*-*", new CBMonitoringResult(new CBRegion(), CBRegion.State.OUTSIDE, none).getDescription());
        assertEquals(UUID + "-1-*", new CBRangingResult(new CBRegion("a", UUID, 1, null), none).getDescription());
    }
}

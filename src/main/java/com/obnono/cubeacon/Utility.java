package com.obnono.cubeacon;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * iBeacon parsing, region matching, distance estimation and hashing.
 */
class Utility {
    /**
     * Advertising data type of manufacturer specific data.
     */
    private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
    /**
     * Start of an iBeacon's manufacturer data: Apple's company id 0x004C (little endian), type
     * 0x02, then 0x15 (21) bytes of UUID, major, minor and measured power.
     */
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};
    private static final int IBEACON_DATA_LENGTH = IBEACON_PREFIX.length + 21;
    /**
     * Path-loss exponent of the log-distance model; 2 is free space.
     */
    private static final double PATH_LOSS_EXPONENT = 2.0;

    /**
     * @return the beacon advertised in scanRecord, or null when the record holds no iBeacon data
     */
    static Beacon beaconFromLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        int index = 0;
        // The record is a list of structures: length, type, then length - 1 bytes of data.
        while (scanRecord != null && index < scanRecord.length && scanRecord[index] != 0) {
            int length = scanRecord[index] & 0xFF;
            int data = index + 2;
            if (index + 1 + length > scanRecord.length) {
                return null;
            }
            if ((scanRecord[index + 1] & 0xFF) == MANUFACTURER_SPECIFIC_DATA
                    && length - 1 >= IBEACON_DATA_LENGTH && startsWithIBeaconPrefix(scanRecord, data)) {
                int uuid = data + IBEACON_PREFIX.length;
                int major = ((scanRecord[uuid + 16] & 0xFF) << 8) | (scanRecord[uuid + 17] & 0xFF);
                int minor = ((scanRecord[uuid + 18] & 0xFF) << 8) | (scanRecord[uuid + 19] & 0xFF);
                int measuredPower = scanRecord[uuid + 20];
                return new Beacon(hex(scanRecord, uuid, uuid + 16), device.getName(), device.getAddress(),
                        major, minor, measuredPower, rssi);
            }
            index += length + 1;
        }
        return null;
    }

    /**
     * @return bytes[from] up to bytes[to - 1] as lower-case hex digits, two a byte
     */
    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder hex = new StringBuilder();
        for (int i = from; i < to; i++) {
            hex.append(String.format("%02x", bytes[i] & 0xFF));
        }
        return hex.toString();
    }

    private static boolean startsWithIBeaconPrefix(byte[] scanRecord, int from) {
        for (int i = 0; i < IBEACON_PREFIX.length; i++) {
            if (scanRecord[from + i] != IBEACON_PREFIX[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The beacon's UUID is normalized already (see Beacon's constructor); the region's is
     * normalized here. A null (or empty) UUID, a null major or minor in the region matches any value.
     */
    static boolean isBeaconInRegion(Beacon beacon, CBRegion region) {
        return (TextUtils.isEmpty(region.getProximityUUID())
                || normalizeProximityUUID(region.getProximityUUID()).equals(beacon.getProximityUUID()))
                && (region.getMajor() == null || region.getMajor() == beacon.getMajor())
                && (region.getMinor() == null || region.getMinor() == beacon.getMinor());
    }

    /**
     * Lower case, dashed 8-4-4-4-12, e.g. "B9407F30F5F8466EAFF925556B57FE6D" gives
     * "b9407f30-f5f8-466e-aff9-25556b57fe6d". A value that is not 32 hex digits is only lower-cased.
     */
    static String normalizeProximityUUID(String proximityUUID) {
        String hex = proximityUUID.replace("-", "").toLowerCase(Locale.US);
        if (!hex.matches("[0-9a-f]{32}")) {
            return proximityUUID.toLowerCase(Locale.US);
        }
        return String.format("%s-%s-%s-%s-%s", hex.substring(0, 8), hex.substring(8, 12),
                hex.substring(12, 16), hex.substring(16, 20), hex.substring(20));
    }

    /**
     * Distance in metres from the log-distance path-loss model: the measured power is the RSSI at
     * one metre. Negative when it can't be known: an RSSI or measured power that is not a negative
     * dBm value.
     */
    static double computeAccuracy(int rssi, int measuredPower) {
        if (rssi >= 0 || measuredPower >= 0) {
            return -1.0;
        }
        return Math.pow(10.0, (measuredPower - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    /**
     * @return the MD5 digest of the text as 32 lower-case hex digits
     */
    static String generateMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return hex(digest, 0, digest.length);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

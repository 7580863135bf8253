/*
 * Wraps a stored attendance record and reads its fields through the key constants: the enter flag,
 * the nested beacon JSON, that beacon's name as the place, and the creation time as display text.
 */
package id.telkom.sinergy.smartoffice.model;

import com.brivelor.cloud.storage.KiiObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Attendance {

    /**
     * This key is looked up inside the nested beacon object, not on the record itself.
     */
    public final static String KEY_BEACON_NAME = "name";
    public final static String KEY_BEACON_ID = "beaconId";
    public final static String KEY_USER_ID = "userId";
    public final static String KEY_BEACON = "beacon";
    public final static String KEY_USER = "user";
    public final static String KEY_IS_ENTER_STATE = "isEnterState";

    private KiiObject object;

    public Attendance(KiiObject object) {
        this.object = object;
    }

    public KiiObject getObject() {
        return this.object;
    }

    public boolean isEnterState() {
        return object.getBoolean(Attendance.KEY_IS_ENTER_STATE);
    }

    public JSONObject getBeacon() {
        return object.getJSONObject(Attendance.KEY_BEACON);
    }

    public String getPlace() {
        String place = null;
        try {
            place = getBeacon().getString(KEY_BEACON_NAME);
        } catch (JSONException e) {
            // A beacon without a name gives null instead of an exception, so callers must handle a
            // null place.
            place = null;
        }
        return place;
    }

    public String getTime() {
        long time = object.getCreatedTime();
        // Each call makes its own formatter, so no SimpleDateFormat instance is shared. Month
        // names follow the default locale, and hours use a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy HH:mm", Locale.getDefault());
        // Date reads the creation time as milliseconds since the epoch, and it is shown in the
        // default time zone.
        return sdf.format(new Date(time));
    }
}

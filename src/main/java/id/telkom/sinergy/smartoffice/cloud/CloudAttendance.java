/*
 * Records one beacon entry or exit event for the signed-in user as a new object in the
 * "Attendance" bucket. Progress is reported through a two-step Callback.
 */
package id.telkom.sinergy.smartoffice.cloud;

import android.support.annotation.NonNull;

import com.obnono.cubeacon.CBBeacon;
import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

import id.telkom.sinergy.smartoffice.model.Attendance;

public class CloudAttendance {

    public static final String CLASS = "Attendance";

    /**
     * onPreExecute is always called first, on the calling thread. onPostExecute is then called
     * exactly once: straight away with a "Session timeout" exception when no user is signed in, or
     * later from the save callback.
     */
    public static void sendAttendance(@NonNull CBBeacon beacon, boolean isEnterState, @NonNull final Callback<KiiObject> callback) {
        callback.onPreExecute();

        if (KiiUser.getCurrentUser() == null) {
            callback.onPostExecute(new Exception("Session timeout"), null);
        } else {
            KiiObject object = Kii.bucket(CLASS).object();
            // The user id is the last path segment of the user's URI. This is the same form that
            // CloudUser.updateInBackground queries on.
            object.set(CloudUser.USER_ID, KiiUser.getCurrentUser().toUri().getLastPathSegment());
            // Full JSON snapshots of the user and the beacon are stored next to their ids.
            object.set(CloudUser.USER, KiiUser.getCurrentUser().toJSON());
            object.set(Attendance.KEY_BEACON_ID, beacon.getBeaconId());
            object.set(Attendance.KEY_BEACON, beacon.getObject().toJSON());
            object.set(Attendance.KEY_IS_ENTER_STATE, isEnterState);

            object.save(new KiiObjectCallBack() {
                @Override
                public void onSaveCompleted(int token, KiiObject object, Exception e) {
                    if (e != null) {
                        // On failure the result is null; on success the exception is null and the
                        // saved object is returned.
                        callback.onPostExecute(e, null);
                    } else {
                        callback.onPostExecute(null, object);
                    }
                }
            });
        }
    }

    public interface Callback<T> {
        void onPreExecute();
        void onPostExecute(Exception e, T callback);
    }

}

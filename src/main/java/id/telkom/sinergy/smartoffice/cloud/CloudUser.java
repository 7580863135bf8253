/*
 * Keeps a per-user profile record in the "User" bucket and holds the current one as a process-wide
 * singleton. registerInBackground creates a new record. updateInBackground finds the record whose
 * userId matches the user and rewrites it, or registers one when none exists. Both end in
 * saveInBackground, which copies the user's id and JSON into the record and saves it, setting the
 * singleton on success before calling back. Once set, initialize does not replace the singleton
 * until logout clears it.
 */
package id.telkom.sinergy.smartoffice.cloud;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.brivelor.cloud.storage.Kii;
import com.brivelor.cloud.storage.KiiObject;
import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.callback.KiiObjectCallBack;
import com.brivelor.cloud.storage.callback.KiiQueryCallBack;
import com.brivelor.cloud.storage.query.KiiClause;
import com.brivelor.cloud.storage.query.KiiQuery;
import com.brivelor.cloud.storage.query.KiiQueryResult;

import java.util.List;

import org.json.JSONObject;

public class CloudUser {

    public static final String CLASS = "User";
    public static final String USER_ID = "userId";
    public static final String USER = "user";

    /**
     * volatile makes a value written by initialize on a callback thread visible to getInstance on
     * any other thread.
     */
    private static volatile CloudUser instance;
    private KiiObject object;

    private CloudUser(KiiObject object) {
        this.object = object;
    }

    /**
     * Sets the singleton only when it is null. A later call with a different record is ignored
     * until logout.
     */
    public static void initialize(@NonNull KiiObject object) {
        synchronized (CloudUser.class) {
            if (instance == null) {
                synchronized (CloudUser.class) {
                    instance = createObject(object);
                }
            }
        }
    }

    /**
     * Returns null before the first successful initialize and after logout.
     */
    public static CloudUser getInstance() {
        return instance;
    }

    /**
     * Clearing the singleton lets the next initialize store a new user's record.
     */
    public static void logout() {
        instance = null;
    }

    /**
     * Builds a wrapper without touching the singleton.
     */
    public static CloudUser createObject(@NonNull KiiObject object) {
        return new CloudUser(object);
    }

    /**
     * The getters read the fields that saveInBackground wrote into the wrapped record.
     */
    public String getUserId() {
        return object.getString(USER_ID);
    }

    public Uri getKiiReservedUri() {
        return object.toUri();
    }

    public JSONObject getUser() {
        return object.getJSONObject(USER);
    }

    public static void registerInBackground(@NonNull final KiiUser kiiUser, @NonNull final CloudUserCallback callback) {
        final KiiObject object = Kii.bucket(CLASS).object();
        saveInBackground(object, kiiUser, callback);
    }

    public static void updateInBackground(@NonNull final KiiUser kiiUser, @NonNull final CloudUserCallback callback) {
        // Matches records on the last path segment of the user's URI.
        KiiClause clause = KiiClause.equals(USER_ID, kiiUser.toUri().getLastPathSegment());
        KiiQuery query = new KiiQuery(clause);
        Kii.bucket(CLASS).query(new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception exception) {
                if (exception != null) {
                    Log.e("CloudUser", "Querying cloud user failed, cause : " + exception.getMessage());
                    callback.done(exception);
                } else {
                    List<KiiObject> objLists = result.getResult();
                    if (objLists.isEmpty()) {
                        // With no matching record, the update falls back to creating a new one.
                        registerInBackground(kiiUser, callback);
                    } else {
                        // If several records match, only the first is used.
                        KiiObject object = objLists.get(0);
                        initialize(object);
                        // createByUri builds a handle to the singleton's existing record, so the
                        // save rewrites that record instead of adding another.
                        KiiObject user = KiiObject.createByUri(getInstance().getKiiReservedUri());
                        saveInBackground(user, kiiUser, callback);
                    }
                }
            }
        }, query);
    }

    /**
     * Overwrites the userId and user fields on whatever record it is given, whether new or
     * existing, then saves it.
     */
    public static void saveInBackground(@NonNull final KiiObject object, @NonNull KiiUser kiiUser, @NonNull final CloudUserCallback callback) {
        object.set(USER_ID, kiiUser.getID());
        object.set(USER, kiiUser.toJSON());

        object.save(new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int i, KiiObject kiiObject, Exception e) {
                // initialize runs before the callback, and only when the record was saved.
                if (e == null) {
                    initialize(kiiObject);
                }
                // The callback receives null when the save succeeded, otherwise the save
                // exception.
                callback.done(e);
            }
        });
    }

    public static interface CloudUserCallback {
        void done(Exception e);
    }

}

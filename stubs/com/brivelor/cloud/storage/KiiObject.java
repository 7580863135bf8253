/*
 * Stand-in for the cloud SDK's object (not the real SDK, which no registry serves): its fields
 * are kept as JSON and saved into Cloud's memory.
 */
package com.brivelor.cloud.storage;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivelor.cloud.storage.callback.KiiObjectCallBack;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Fields live as JSON in memory, with no network: save merges them into Cloud's copy, adding the
 * id and creation time when the id is new to the bucket, reloads this object from that copy, and
 * always reports success through the main looper.
 */
public class KiiObject implements Parcelable {
    static final String ID = "_id";
    static final String CREATED = "_created";

    private final String bucket;
    private String id;
    private JSONObject fields;

    KiiObject(String bucket, String id, JSONObject fields) {
        this.bucket = bucket;
        this.id = id;
        this.fields = fields;
    }

    /** An object of a bucket known by its URI; saving it updates the stored one. */
    public static KiiObject createByUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return new KiiObject(segments.get(0), segments.get(2), new JSONObject());
    }

    public void set(String key, String value) {
        Cloud.put(fields, key, value);
    }

    public void set(String key, boolean value) {
        Cloud.put(fields, key, value);
    }

    public void set(String key, int value) {
        Cloud.put(fields, key, value);
    }

    public void set(String key, JSONObject value) {
        Cloud.put(fields, key, value);
    }

    public String getString(String key) {
        return fields.optString(key, null);
    }

    public int getInt(String key) {
        return fields.optInt(key);
    }

    public boolean getBoolean(String key) {
        return fields.optBoolean(key);
    }

    public JSONObject getJSONObject(String key) {
        return fields.optJSONObject(key);
    }

    public long getCreatedTime() {
        return fields.optLong(CREATED, -1);
    }

    public Uri toUri() {
        return id == null ? null : Uri.parse("kiicloud://buckets/" + bucket + "/objects/" + id);
    }

    public JSONObject toJSON() {
        return Cloud.copy(fields);
    }

    /** A new object is created; a known one gets the fields set on this copy, the others stay. */
    public void save(final KiiObjectCallBack callback) {
        if (id == null) {
            id = Cloud.newId();
        }
        JSONObject stored = Cloud.bucket(bucket).get(id);
        if (stored == null) {
            stored = new JSONObject();
            Cloud.put(stored, ID, id);
            Cloud.put(stored, CREATED, Cloud.now());
            Cloud.bucket(bucket).put(id, stored);
        }
        Cloud.merge(fields, stored);
        fields = Cloud.copy(stored);
        Cloud.deliver(new Runnable() {
            @Override
            public void run() {
                callback.onSaveCompleted(0, KiiObject.this, null);
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(bucket);
        dest.writeString(id);
        dest.writeString(fields.toString());
    }

    public static final Creator<KiiObject> CREATOR = new Creator<KiiObject>() {
        @Override
        public KiiObject createFromParcel(Parcel source) {
            try {
                return new KiiObject(source.readString(), source.readString(), new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public KiiObject[] newArray(int size) {
            return new KiiObject[size];
        }
    };
}

/*
 * Stand-in for the cloud SDK's service side (not the real SDK, which no registry serves): users,
 * passwords, access tokens and app-scope buckets held in this process's memory. Nothing goes to
 * the network.
 */
package com.brivelor.cloud.storage;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class Cloud {
    /** Bucket name to object id to the object's fields. */
    static final Map<String, Map<String, JSONObject>> buckets = new HashMap<>();
    /** User id to the user's fields, password, and access token to user id. */
    static final Map<String, JSONObject> users = new LinkedHashMap<>();
    static final Map<String, String> passwords = new HashMap<>();
    static final Map<String, String> tokens = new HashMap<>();

    private static long lastCreated;

    private Cloud() {
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The service's clock: strictly increasing, so creation order is also time order. */
    static synchronized long now() {
        lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1);
        return lastCreated;
    }

    static Map<String, JSONObject> bucket(String name) {
        Map<String, JSONObject> bucket = buckets.get(name);
        if (bucket == null) {
            bucket = new LinkedHashMap<>();
            buckets.put(name, bucket);
        }
        return bucket;
    }

    static String userIdByEmail(String email) {
        for (Map.Entry<String, JSONObject> user : users.entrySet()) {
            if (user.getValue().optString(KiiUser.EMAIL).equalsIgnoreCase(email)) {
                return user.getKey();
            }
        }
        return null;
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Copies every field of {@code from} into {@code to}. */
    static void merge(JSONObject from, JSONObject to) {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(to, key, from.opt(key));
        }
    }

    /** Answers arrive on the main thread's Looper after the call has returned, as from a network SDK. */
    static void deliver(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}

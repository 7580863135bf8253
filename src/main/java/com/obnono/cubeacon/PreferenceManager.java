/*
 * Wraps the app's default SharedPreferences in a process-wide singleton that stores strings,
 * string lists and booleans under prefixed keys. initialize must run before getInstance, which
 * otherwise returns null, and each call to initialize replaces the instance. Every write uses
 * apply, so the change is visible in memory at once and is written to disk asynchronously.
 */
package com.obnono.cubeacon;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class PreferenceManager {
    /**
     * volatile, so an instance assigned by initialize on one thread is seen by getInstance on
     * another.
     */
    private static volatile PreferenceManager instance;
    private final SharedPreferences sharedPreferences;

    private PreferenceManager(Context context) {
        this.sharedPreferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    static void initialize(@NonNull Context context) {
        Preconditions.checkNotNull(context, "context == null");
        instance = new PreferenceManager(context);
    }

    static PreferenceManager getInstance() {
        return instance;
    }

    /**
     * Every key gets a fixed prefix. For example, "id" is stored as
     * "com.obnono.cubeacon~!@#$%^&*id", which keeps these entries apart from other keys in the
     * shared default file.
     */
    private String unique(String key) {
        return "com.obnono.cubeacon".concat("~!@#$%^&*").concat(key);
    }

    String getString(@NonNull String key) {
        // Returns null when the key was never written.
        return sharedPreferences.getString(unique(key), null);
    }

    void setString(@NonNull String key, @NonNull String value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(unique(key), value);
        editor.apply();
    }

    List<String> getStringList(@NonNull String key) {
        // A missing key reads as "", and splitting "" yields an empty array, so the result is an
        // empty list rather than null.
        String[] beaconArray = TextUtils.split(sharedPreferences.getString(unique(key), ""), "‚‗‚");
        // Copied into an ArrayList so the caller can add or remove entries.
        return new ArrayList<>(Arrays.asList(beaconArray));
    }

    void setStringList(@NonNull String key, List<String> array) {

        SharedPreferences.Editor editor = sharedPreferences.edit();
        String[] arrayStringList = array.toArray(new String[array.size()]);
        // Elements are joined with the same separator that getStringList splits on. An element
        // that itself contains the separator comes back as several entries. An empty list is
        // stored as "" and reads back empty.
        editor.putString(unique(key), TextUtils.join("‚‗‚", arrayStringList));
        editor.apply();
    }

    boolean getBoolean(@NonNull String key) {
        // Returns false when the key was never written.
        return sharedPreferences.getBoolean(unique(key), false);
    }

    void setBoolean(@NonNull String key, boolean value) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(unique(key), value);
        editor.apply();
    }
}

package id.telkom.sinergy.smartoffice.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

/**
 * The app's stored session: the cloud token and the attendance filter, kept in SharedPreferences.
 * initialize runs in SmartOffice.onCreate, before any activity calls getInstance.
 */
public class SessionManager {
    private static final String PREFERENCES = "SmartOfficeSession";

    private static volatile SessionManager instance;
    private final SharedPreferences preferences;

    private SessionManager(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void initialize(@NonNull Context context) {
        instance = new SessionManager(context.getApplicationContext());
    }

    public static SessionManager getInstance() {
        return instance;
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setString(String key, String value) {
        if (value == null) {
            preferences.edit().remove(key).apply();
        } else {
            preferences.edit().putString(key, value).apply();
        }
    }

    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * An integer never stored reads as Integer.MAX_VALUE, which the attendance filter's limit takes
     * as "All".
     */
    public int getInteger(String key) {
        return preferences.getInt(key, Integer.MAX_VALUE);
    }

    public void setInteger(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}

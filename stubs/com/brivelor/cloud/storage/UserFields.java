/*
 * Stand-in for the cloud SDK's user fields (not the real SDK, which no registry serves): the
 * fields a user update sets.
 */
package com.brivelor.cloud.storage;

import org.json.JSONObject;

public class UserFields {
    final JSONObject fields = new JSONObject();

    public void putCountry(String country) {
        Cloud.put(fields, "country", country);
    }

    public void putDisplayName(String displayName) {
        Cloud.put(fields, KiiUser.DISPLAY_NAME, displayName);
    }

    public void set(String key, String value) {
        Cloud.put(fields, key, value);
    }

    public void set(String key, boolean value) {
        Cloud.put(fields, key, value);
    }
}

/*
 * Stand-in for the cloud SDK's entry point (not the real SDK, which no registry serves); the
 * service behind it is Cloud, in this process's memory.
 */
package com.brivelor.cloud.storage;

import android.content.Context;

public class Kii {
    /** The setting that holds the apps base URL; by default it points at this machine. */
    static final String APPS_BASE_URL_SETTING = "kii.apps.base.url";

    public enum Site {
        SG
    }

    private static String appId;

    public static void initialize(Context context, String appId, String appKey, Site site, boolean enableAnalytics) {
        Kii.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getKiiAppsBaseURL() {
        return System.getProperty(APPS_BASE_URL_SETTING, "http://localhost:8080/api");
    }

    public static KiiBucket bucket(String name) {
        return new KiiBucket(name);
    }
}

/*
 * Stand-in for the cloud SDK's settings (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.utils;

import android.content.Context;

import com.brivelor.cloud.storage.Kii;

public class SettingUtils {
    /** The same setting that Kii reads: the stand-in service's apps base URL. */
    public static String getKiiAppsBaseUrl(Context context) {
        return Kii.getKiiAppsBaseURL();
    }
}

/*
 * Stand-in for the cloud SDK's logger (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.utils;

public class Log {
    public static void v(String tag, String message) {
        android.util.Log.v(tag, message);
    }
}

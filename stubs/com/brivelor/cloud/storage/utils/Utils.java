/*
 * Stand-in for the cloud SDK's helpers (not the real SDK, which no registry serves).
 */
package com.brivelor.cloud.storage.utils;

import android.text.TextUtils;

public class Utils {
    /** Joins URL segments with single slashes, e.g. ("http://h/api/", "apps") gives "http://h/api/apps". */
    public static String path(String... segments) {
        StringBuilder path = new StringBuilder();
        for (String segment : segments) {
            if (path.length() > 0 && path.charAt(path.length() - 1) != '/') {
                path.append('/');
            }
            path.append(path.length() > 0 && segment.startsWith("/") ? segment.substring(1) : segment);
        }
        return path.toString();
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }
}

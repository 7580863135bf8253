/*
 * Validates a reference and returns it unchanged, so a check can wrap an expression inline. A
 * null, an empty String or a JSONObject with no keys fails. Any other type passes as long as it is
 * non-null.
 */
package com.obnono.cubeacon;

import org.json.JSONObject;

class Preconditions {
    /**
     * Rejects the same cases as checkNotNull but throws IllegalStateException. An empty List still
     * passes, because emptiness is only checked for String and JSONObject.
     */
    static <T> T checkState(T reference, String errorMessage) {
        if (reference == null) {
            throw new IllegalStateException(errorMessage);
        } else {
            if (reference instanceof String) {
                if (((String) reference).length() == 0) {
                    throw new IllegalStateException(errorMessage);
                }
            } else if (reference instanceof JSONObject) {
                if (((JSONObject) reference).length() == 0) {
                    throw new IllegalStateException(errorMessage);
                }
            }
            return reference;
        }

    }


    /**
     * An empty String or JSONObject also raises NullPointerException here, not only a real null.
     */
    static <T> T checkNotNull(T reference, String errorMessage) {
        if (reference == null) {
            throw new NullPointerException(errorMessage);
        } else {
            if (reference instanceof String) {
                if (((String) reference).length() == 0) {
                    throw new NullPointerException(errorMessage);
                }
            } else if (reference instanceof JSONObject) {
                if (((JSONObject) reference).length() == 0) {
                    throw new NullPointerException(errorMessage);
                }
            }
            return reference;
        }
    }

    static void checkArgument(boolean expression, Object errorMessage) {
        if(!expression) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
    }
}

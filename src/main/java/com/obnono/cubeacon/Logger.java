/*
 * Writes SDK messages to the Android log under one tag, each prefixed with the calling class,
 * method and line number. A static flag, off until setDebugLogging turns it on, gates verbose and
 * debug output; info, warning, error and wtf messages are always written.
 */
package com.obnono.cubeacon;

import android.util.Log;

/**
 * Logger class.
 */
class Logger {
    private final static String TAG = "CubeaconSDK";
    private static boolean ENABLE_DEBUG_LOGGING = false;

    static void setDebugLogging(boolean enableDebugLogging) {
        ENABLE_DEBUG_LOGGING = enableDebugLogging;
    }

    // verbose and debug messages are only logged when debug logging is enabled

    static void v(String msg) {
        if (ENABLE_DEBUG_LOGGING) {
            // The prefix is built only inside the check, so the stack walk is skipped when debug
            // logging is off.
            String logMsg = debugInfo() + msg;
            Log.v(TAG, logMsg);
        }
    }

    static void d(String msg) {
        if (ENABLE_DEBUG_LOGGING) {
            String logMsg = debugInfo() + msg;
            Log.d(TAG, logMsg);
        }
    }

    static void i(String msg) {
        String logMsg = debugInfo() + msg;
        Log.i(TAG, logMsg);
    }

    static void w(String msg) {
        String logMsg = debugInfo() + msg;
        Log.w(TAG, logMsg);
    }

    static void e(String msg) {
        String logMsg = debugInfo() + msg;
        Log.e(TAG, logMsg);
    }

    static void e(String msg, Throwable e) {
        String logMsg = debugInfo() + msg;
        Log.e(TAG, logMsg, e);
    }

    static void wtf(String msg) {
        String logMsg = debugInfo() + msg;
        Log.wtf(TAG, logMsg);
    }

    static void wtf(String msg, Exception exception) {
        String logMsg = debugInfo() + msg;
        Log.wtf(TAG, logMsg, exception);
    }

    /**
     * Method for the debugging info
     *
     * @return the calling class name, method name and line number as a message prefix
     */
    static String debugInfo() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 4 assumes debugInfo is called directly from a Logger method, so the frame lands on
        // that method's caller; any other call depth would name the wrong frame.
        String className = stackTrace[4].getClassName();
        String methodName = Thread.currentThread().getStackTrace()[4].getMethodName();
        int lineNumber = stackTrace[4].getLineNumber();
        return className + "." + methodName + ":" + lineNumber + " ";
    }
}

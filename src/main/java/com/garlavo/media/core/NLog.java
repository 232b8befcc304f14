/*
 * Thin wrapper over android.util.Log that writes every message under one fixed tag.
 */
package com.garlavo.media.core;

import android.util.Log;

/**
 * Library Log, written through android.util.Log.
 */
public class NLog {
    private static final String TAG = "NeuMedia";

    /**
     * @param level android.util.Log priority, e.g. 2 (VERBOSE) to 6 (ERROR)
     * @param msg   message
     */
    public static void log(int level, String msg) {
        Log.println(level, TAG, msg);
    }

    public static void exception(Exception e) {
        // Logs the exception's toString as the message, plus its stack trace, at ERROR priority.
        Log.e(TAG, e.toString(), e);
    }
}

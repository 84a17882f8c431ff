/*
 * Thin wrapper over android.util.Log: the one-argument e, w, i and v always log under a fixed tag,
 * while d and every two-argument form log only when IS_DEBUG is true.
 */
package com.obmemex.android.uhub.util;

import android.util.Log;

public class LogCat {

    /**
     * Set this to true to let d and the tagged overloads reach Log; while it is false they are
     * silent.
     */
    public static final boolean IS_DEBUG = false;

    private static final String LOG_TAG = "LOG_TAG";

    public static void d(String msg) {
        d(LOG_TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (IS_DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void e(String msg) {
        Log.e(LOG_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (IS_DEBUG) {
            Log.e(tag, msg);
        }
    }

    public static void w(String msg) {
        Log.w(LOG_TAG, msg);
    }

    public static void w(String tag, String msg) {
        if (IS_DEBUG) {
            Log.w(tag, msg);
        }
    }

    public static void i(String msg) {
        Log.i(LOG_TAG, msg);
    }

    public static void i(String tag, String msg) {
        if (IS_DEBUG) {
            Log.i(tag, msg);
        }
    }

    public static void v(String msg) {
        Log.v(LOG_TAG, msg);
    }

    public static void v(String tag, String msg) {
        if (IS_DEBUG) {
            Log.v(tag, msg);
        }
    }

}

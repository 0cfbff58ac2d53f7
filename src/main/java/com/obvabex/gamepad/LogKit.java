/*
 * Gates Android error and info logging behind one static debug flag, off by default, with messages
 * written under a settable shared tag.
 */
package com.obvabex.gamepad;

import android.util.Log;

/**
 * 控制日志的输出
 */
public class LogKit {

    /**
     * Log是否打印
     */
    private static boolean debug = false;

    /**
     * Used by both e and i, so setTag changes the tag for all later calls.
     */
    private static String tag = "kw";

    public static void e(String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        LogKit.debug = debug;
    }

    public static void setTag(String tag) {
        LogKit.tag = tag;
    }
}

/*
 * Stand-in for the crash-reporting SDK's log, the lines it would attach to a report: each is
 * written to Android's log under the tag BuglyLog, with the caller's tag in front.
 */
package com.tencent.bugly.crashreport;

import android.util.Log;

public class BuglyLog {

    private static final String TAG = "BuglyLog";

    public static void v(String tag, String msg) {
        Log.v(TAG, tag + ": " + msg);
    }

    public static void d(String tag, String msg) {
        Log.d(TAG, tag + ": " + msg);
    }

    public static void i(String tag, String msg) {
        Log.i(TAG, tag + ": " + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(TAG, tag + ": " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(TAG, tag + ": " + msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(TAG, tag + ": " + msg, throwable);
    }
}

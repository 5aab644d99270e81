/*
 * Stand-in for the analytics SDK's calls that report to a given target instead of the app's own
 * key: each event is logged as the report it would send.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatServiceImpl {

    public static void trackCustomEvent(Context context, String eventId, StatSpecifyReportedInfo info) {
        Log.i(StatService.TAG, "event " + eventId + " to [" + info + "]");
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties, StatSpecifyReportedInfo info) {
        Log.i(StatService.TAG, "event " + eventId + " " + properties + " to [" + info + "]");
    }
}

/*
 * Stand-in for the cloud SDK's logger: formats each message, writes it to Android's log and hands
 * it to every added LogAdapter that takes its priority.
 */
package com.tencent.qcloud.core.logger;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class QCloudLogger {

    private static final List<LogAdapter> adapters = new CopyOnWriteArrayList<>();

    private QCloudLogger() {
    }

    public static void addAdapter(LogAdapter adapter) {
        if (adapter != null) {
            adapters.add(adapter);
        }
    }

    public static boolean isTagLoggable(String tag) {
        return Log.isLoggable(tag, Log.DEBUG);
    }

    public static void d(String tag, String format, Object... args) {
        print(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        print(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        print(Log.WARN, tag, format, args);
    }

    private static void print(int priority, String tag, String format, Object... args) {
        String message = args == null || args.length == 0 ? format : String.format(format, args);
        Log.println(priority, tag, message);
        for (LogAdapter adapter : adapters) {
            if (adapter.isLoggable(priority, tag)) {
                adapter.log(priority, tag, message, null);
            }
        }
    }
}

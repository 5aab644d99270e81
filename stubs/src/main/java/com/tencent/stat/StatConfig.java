/*
 * Stand-in for the analytics SDK's configuration: keeps every value it is given (StatService logs
 * them when it starts) and reads back the user properties that StatService.reportCustomProperty
 * stored.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Each setter only records its value in the shared sorted map, which startStatService prints,
 * whereas the analytics SDK's setters change how it gathers and sends reports. No value set here
 * changes what StatService does.
 */
public class StatConfig {

    static final Map<String, Object> values = new TreeMap<>();

    private static synchronized void put(String name, Object value) {
        values.put(name, value);
    }

    public static void setSessionTimoutMillis(int millis) {
        put("sessionTimeoutMillis", millis);
    }

    public static void setMaxSendRetryCount(int count) {
        put("maxSendRetryCount", count);
    }

    public static void setEnableConcurrentProcess(boolean enable) {
        put("concurrentProcess", enable);
    }

    public static void setDebugEnable(boolean enable) {
        put("debug", enable);
    }

    public static void setEnableSmartReporting(boolean enable) {
        put("smartReporting", enable);
    }

    public static void setMaxReportEventLength(int length) {
        put("maxReportEventLength", length);
    }

    public static void setSendPeriodMinutes(int minutes) {
        put("sendPeriodMinutes", minutes);
    }

    public static void setMaxBatchReportCount(int count) {
        put("maxBatchReportCount", count);
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        put("strategy", strategy);
    }

    public static void setMaxParallelTimmingEvents(int count) {
        put("maxParallelTimingEvents", count);
    }

    public static void setMaxSessionStatReportCount(int count) {
        put("maxSessionStatReportCount", count);
    }

    public static void setMaxDaySessionNumbers(int count) {
        put("maxDaySessionNumbers", count);
    }

    public static void setMaxStoreEventCount(int count) {
        put("maxStoreEventCount", count);
    }

    public static void setAppKey(Context context, String appKey) {
        put("appKey", appKey);
    }

    public static void setTLinkStatus(boolean enable) {
        put("tlink", enable);
    }

    public static void setEnableAutoMonitorActivityCycle(boolean enable) {
        put("autoMonitorActivityCycle", enable);
    }

    public static void setInstallChannel(Context context, String channel) {
        put("installChannel", channel);
    }

    public static void setCustomUserId(Context context, String userId) {
        put("customUserId", userId);
        Log.i(StatService.TAG, "custom user id: " + userId);
    }

    public static void invokeTBSSdkOnUiThread(Context context) {
        Log.i(StatService.TAG, "TBS SDK hooked on the UI thread");
    }

    public static String getCustomProperty(Context context, String key) {
        return getCustomProperty(context, key, null);
    }

    /**
     * Reads only the properties that StatService.reportCustomProperty stored on this device, so a
     * key never reported here gives defaultValue.
     */
    public static String getCustomProperty(Context context, String key, String defaultValue) {
        String value = StatService.customProperties(context).optString(key, null);
        return value != null ? value : defaultValue;
    }
}

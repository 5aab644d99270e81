/*
 * Stand-in for the analytics SDK: logs under its tag each event, page, session and report it
 * would send, keeps the user properties it is given in the app's preferences, and tracks
 * activities as pages once registerActivityLifecycleCallbacks is called.
 */
package com.tencent.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes each event, page, session, commit and flush only to Android's log under the tag
 * StatService, whereas the analytics SDK sends them to its servers. Begin and end calls are paired
 * through a static map from event id to start time, so an end without a begin only logs a warning.
 * A second begin for the same id replaces the first start time.
 */
public class StatService {

    static final String TAG = "StatService";

    private static final Map<String, Long> timedEvents = new HashMap<>();

    public static void startStatService(Context context, String appKey, String sdkVersion) throws MtaSDkException {
        if (appKey == null || appKey.isEmpty()) {
            throw new MtaSDkException("appKey is empty");
        }
        synchronized (StatConfig.class) {
            Log.i(TAG, "start " + appKey + " (sdk " + sdkVersion + ") config " + StatConfig.values);
        }
    }

    public static void setContext(Context context) {
        Log.d(TAG, "context " + context.getPackageName());
    }

    public static void registerActivityLifecycleCallbacks(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                trackBeginPage(activity, activity.getClass().getName());
            }

            @Override
            public void onActivityPaused(Activity activity) {
                trackEndPage(activity, activity.getClass().getName());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public static void trackBeginPage(Context context, String pageName) {
        Log.i(TAG, "page begin " + pageName);
    }

    public static void trackEndPage(Context context, String pageName) {
        Log.i(TAG, "page end " + pageName);
    }

    public static void startNewSession(Context context) {
        Log.i(TAG, "new session");
    }

    public static void trackCustomEvent(Context context, String eventId, String... labels) {
        Log.i(TAG, "event " + eventId + " " + Arrays.toString(labels));
    }

    public static void trackCustomKVEvent(Context context, String eventId, Properties properties) {
        Log.i(TAG, "event " + eventId + " " + properties);
    }

    public static void trackCustomBeginEvent(Context context, String eventId, String... labels) {
        begin(eventId);
    }

    public static void trackCustomBeginKVEvent(Context context, String eventId, Properties properties) {
        begin(eventId);
    }

    public static void trackCustomEndEvent(Context context, String eventId, String... labels) {
        end(eventId, Arrays.toString(labels));
    }

    public static void trackCustomEndKVEvent(Context context, String eventId, Properties properties) {
        end(eventId, String.valueOf(properties));
    }

    public static void trackCustomKVTimeIntervalEvent(Context context, int seconds, String eventId, Properties properties) {
        Log.i(TAG, "event " + eventId + " " + properties + " lasted " + seconds + " s");
    }

    private static synchronized void begin(String eventId) {
        timedEvents.put(eventId, SystemClock.elapsedRealtime());
    }

    private static synchronized void end(String eventId, String args) {
        Long start = timedEvents.remove(eventId);
        if (start == null) {
            Log.w(TAG, "event " + eventId + " ended without a begin");
        } else {
            Log.i(TAG, "event " + eventId + " " + args + " lasted " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void reportAppMonitorStat(Context context, StatAppMonitor monitor) {
        Log.i(TAG, "app monitor " + monitor);
    }

    /**
     * Merges the given keys into one JSON object kept in the preferences file stat_custom, where
     * the analytics SDK would report them to its servers. A key given again overwrites its stored
     * value. Stored text that is not valid JSON is dropped, and the merge starts from an empty
     * object.
     */
    public static synchronized void reportCustomProperty(Context context, JSONObject properties) {
        JSONObject stored = customProperties(context);
        try {
            for (java.util.Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                String key = keys.next();
                stored.put(key, properties.get(key));
            }
        } catch (JSONException e) {
            Log.w(TAG, "custom property", e);
        }
        preferences(context).edit().putString("properties", stored.toString()).commit();
        Log.i(TAG, "custom property " + properties);
    }

    static synchronized JSONObject customProperties(Context context) {
        try {
            return new JSONObject(preferences(context).getString("properties", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static android.content.SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("stat_custom", Context.MODE_PRIVATE);
    }

    public static void commitEvents(Context context, int maxNumber) {
        Log.i(TAG, "commit " + maxNumber + " events");
    }

    public static void flushDataToDB(Context context) {
        Log.i(TAG, "flush to db");
    }
}

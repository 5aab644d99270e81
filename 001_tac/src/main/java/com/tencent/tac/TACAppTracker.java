/*
 * Reports the SDK's own usage events through the stat library: app launch, config source and
 * active services. Every event carries the one shared reportInfo with its fixed app key, channel
 * and version.
 */
package com.tencent.tac;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.stat.StatServiceImpl;
import com.tencent.stat.StatSpecifyReportedInfo;

import java.util.Properties;

public class TACAppTracker {

    /**
     * Filled once by the static block below, before any event method can run, and reused by every
     * event.
     */
    private static StatSpecifyReportedInfo reportInfo = new StatSpecifyReportedInfo();

    static {
        reportInfo.setAppKey("YOUR_MTA_APP_KEY");
        reportInfo.setInstallChannel("TAC_SDK");
        reportInfo.setVersion("1.2.3");
        reportInfo.setSendImmediately(true);
    }

    public static void onAppLaunched(@NonNull Context ctx) {
        trackEvent(ctx, "app_launched", null);
    }

    public static void onConfigLoaded(@NonNull Context ctx, boolean fromResource) {
        Properties props = new Properties();
        // true means the config came from resources and is tagged "xml"; false is tagged "json".
        props.put("from", fromResource ? "xml" : "json");
        trackEvent(ctx, "config_loaded", props);
    }

    public static void trackServiceActive(@NonNull String serviceName) {
        Context context = TACApplication.getAppContext();
        // Before an app context exists the event is dropped silently.
        if (context != null) {
            trackServiceActive(context, serviceName);
        }
    }

    public static void trackServiceActive(@NonNull Context ctx, @NonNull String serviceName) {
        Properties props = new Properties();
        props.put("name", serviceName);
        trackEvent(ctx, "service_active", props);
    }

    public static void trackEvent(@NonNull Context ctx, @NonNull String eventId, @Nullable Properties props) {
        // Null props choose the plain event call. Any Properties object, even an empty one,
        // chooses the key-value call.
        if (props != null) {
            StatServiceImpl.trackCustomKVEvent(ctx, eventId, props, reportInfo);
        } else {
            StatServiceImpl.trackCustomEvent(ctx, eventId, reportInfo);
        }
    }
}

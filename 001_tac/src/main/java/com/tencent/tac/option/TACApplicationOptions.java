/*
 * Builds the per-service options that the library starts from. newDefaultOptions first records the
 * package name and debuggable flag in static fields. It then parses the asset config file and
 * hands each object-valued top-level entry to that service's options class. When the file is
 * absent or unreadable, it offers the app's Resources to each of the five listed services instead.
 * Each options object is made by reflection and stored under its service name, and sub returns it
 * cast to whatever type the caller expects.
 */
package com.tencent.tac.option;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.TACAppTracker;
import com.tencent.tac.TACApplication;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * 全局配置，每个已集成的服务一份选项
 * Read from the JSON file CONFIG_FILE among the app's assets, whose top-level keys are service
 * names, else from the app's resource values. A service whose options class is absent is skipped.
 */
public final class TACApplicationOptions {

    public static final String CONFIG_FILE = "tac_config.json";

    /**
     * The services read from resource values when the app has no config file.
     */
    private static final String[] serviceNames = {"analytics", "crash", "storage", "social", "authorization"};

    /**
     * Set by every newDefaultOptions call before any options class is built, because
     * TACServiceOptions looks up resource names in this package.
     */
    static String packageName;
    private static boolean debuggable;

    private final Map<String, Object> services = new HashMap<>();

    private TACApplicationOptions() {
    }

    @NonNull
    public static TACApplicationOptions newDefaultOptions(@NonNull Context context) {
        packageName = context.getPackageName();
        // Re-read on every call, so a change to the app's flags affects options built afterwards.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        TACApplicationOptions options = new TACApplicationOptions();
        JSONObject config = readConfigFile(context);
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String name = keys.next();
                // An entry whose value is not a JSON object is skipped, so no options exist under
                // that name.
                JSONObject entry = config.optJSONObject(name);
                if (entry != null) {
                    options.addService(context, name, JSONObject.class, entry);
                }
            }
        } else {
            for (String name : serviceNames) {
                options.addService(context, name, android.content.res.Resources.class, context.getResources());
            }
        }
        // Tells the tracker whether values came from resources rather than the file; the tests see
        // this as from=xml versus from=json.
        TACAppTracker.onConfigLoaded(context, config == null);
        return options;
    }

    @Nullable
    private static JSONObject readConfigFile(@NonNull Context context) {
        try {
            InputStream input = context.getAssets().open(CONFIG_FILE);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop. The bytes are
                // decoded as UTF-8 only once the whole file is collected, so a multibyte character
                // split across two buffers stays intact.
                for (int n; (n = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            } finally {
                input.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file is the normal case for resource-based configuration, so it is not
            // logged.
            return null;
        } catch (Exception e) {
            QCloudLogger.w(TACApplication.TAG, "Cannot read " + CONFIG_FILE + " : " + e);
            // Unparsable JSON and other read errors are logged, and they also fall back to
            // resources.
            return null;
        }
    }

    /**
     * Builds com.tencent.tac.<name>.TAC<Name>Options through its private (Context, source)
     * constructor.
     */
    private <S> void addService(@NonNull Context context, @NonNull String name, @NonNull Class<S> sourceType, @NonNull S source) {
        // For the name analytics this yields com.tencent.tac.analytics.TACAnalyticsOptions; only
        // the first letter is upper-cased.
        String className = "com.tencent.tac." + name + ".TAC" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "Options";
        try {
            // The constructor is chosen by the source type, so a class can accept JSON, Resources,
            // or both.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class, sourceType);
            constructor.setAccessible(true);
            services.put(name, constructor.newInstance(context, source));
        } catch (ClassNotFoundException e) { // 宽容处理，允许不集成某个服务
        } catch (NoSuchMethodException e) { // 该服务不支持此配置来源
        } catch (Exception e) {
            QCloudLogger.w(TACApplication.TAG, "Load options " + className + " failed : " + e);
        }
    }

    /**
     * 获取指定服务的选项，未集成时为 null
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T sub(@NonNull String name) {
        return (T) services.get(name);
    }

    public static boolean isDebuggable() {
        return debuggable;
    }

    public static boolean isEnableLogging() {
        return debuggable;
    }
}

package com.tencent.tac;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import com.tencent.qcloud.core.logger.QCloudLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by every module's tests: Robolectric keeps static state between tests, so each test
 * starts from a library that was never configured.
 */
public final class TACTestSupport {

    private TACTestSupport() {
    }

    /** Forgets the configuration, ids, services and log adapters, and renews the given singletons. */
    public static void reset(Class<?>... singletons) throws Exception {
        for (String name : new String[]{"appOptions", "appContext", "currentUserId", "deviceId", "deviceIdTask"}) {
            setStatic(TACApplication.class, name, null);
        }
        ((List<?>) getStatic(TACApplication.class, "services")).clear();
        ((List<?>) getStatic(QCloudLogger.class, "adapters")).clear();
        for (Class<?> singleton : singletons) {
            Constructor<?> constructor = singleton.getDeclaredConstructor();
            constructor.setAccessible(true);
            setStatic(singleton, "instance", constructor.newInstance());
        }
        ShadowLog.clear();
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Whether a line containing text was written to Android's log under tag. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public static void assertLogged(String tag, String text) {
        assertTrue(tag + " did not log: " + text, logged(tag, text));
    }

    /** The app without its config file, so options come from its resource values. */
    public static Context withoutConfigFile(Context app) {
        return new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
    }

    /** Configures with the given context's config and waits until the services have started. */
    public static void configureAndLaunch(Context context) throws Exception {
        TACApplication.configure(context);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged("StatService", "event app_launched");
            }
        });
    }
}

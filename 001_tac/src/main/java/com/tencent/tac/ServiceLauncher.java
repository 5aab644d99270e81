/*
 * Starts the optional SDK services once the device id task has finished. startServices falls back
 * to default options when none are set, then queues bootServices behind TACApplication's device id
 * task. bootServices walks a fixed list of class names and finds each one's options by the package
 * segment after com.tencent.tac. When auto start is on, it loads the class by reflection and calls
 * its static getInstance and then start(Context). After booting, an app launch event is tracked.
 */
package com.tencent.tac;

import android.content.Context;
import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.option.TACApplicationOptions;
import com.tencent.tac.option.TACServiceOptions;

import java.lang.reflect.InvocationTargetException;

class ServiceLauncher {

    /**
     * The order here is the boot order. Each entry must name a class with a static no-argument
     * getInstance() and an instance method start(Context). These classes are reached only by
     * reflection, so any of them may be absent from the build.
     */
    private static final String[] serviceClassNames = new String[]{
            "com.tencent.tac.analytics.TACAnalyticsService",
            "com.tencent.tac.crash.TACCrashService",
            "com.tencent.tac.messaging.TACMessagingService"
    };

    static void startServices(@NonNull Context appContext) {
        // configure sets appOptions before it calls startServices itself, so that nested call
        // skips this branch.
        if (TACApplication.options() == null) {
            configureApp(appContext);
        }

        // Context and options are read again when the continuation runs, not captured here.
        // deviceIdTask is only created in the main process. Where it is null, this continuation is
        // never attached and no services boot.
        TACApplication.continueWhenDeviceIdCompleteOnUiThread(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                Context context = TACApplication.getAppContext();
                TACApplicationOptions options = TACApplication.options();
                if (context == null || options == null) {
                    return null;
                }

                bootServices(context, options);
                TACAppTracker.onAppLaunched(context);

                return null;
            }
        });
    }

    private static void configureApp(@NonNull Context appContext) {
        // 容错机制，使用默认 Options 配置 App
        TACApplication.configure(appContext);
    }

    private static void bootServices(@NonNull Context appContext, @NonNull TACApplicationOptions appOptions) {
        for (String serviceClassName : serviceClassNames) {
            try {
                // Derives the options key from the class name. For example,
                // "com.tencent.tac.analytics.TACAnalyticsService" loses the prefix and becomes
                // "analytics.TACAnalyticsService", and splitting on the dot gives "analytics".
                String subKey = serviceClassName.replace("com.tencent.tac.","").split("\\.")[0];
                TACServiceOptions subOptions = appOptions.sub(subKey);
                // A service with no options entry under that key is skipped without any log line.
                if (subOptions != null) {
                    if (subOptions.isAutoStart()) {
                        Class<?> clazz = Class.forName(serviceClassName);
                        // getInstance is static, so the target passed to invoke is null.
                        Object instance = clazz.getDeclaredMethod("getInstance").invoke(null);
                        clazz.getDeclaredMethod("start", Context.class).invoke(instance, appContext);
                        QCloudLogger.i(TACApplication.TAG, "Boot Up : " + serviceClassName);
                    } else {
                        QCloudLogger.i(TACApplication.TAG, "AutoStart " + serviceClassName + " is Disabled.");
                    }
                }
            } catch (ClassNotFoundException e) { // 宽容处理，允许不集成某个服务
            } catch (NoSuchMethodException e) {
                // Each failure below is printed and logged, and the loop moves on to the next
                // service.
                e.printStackTrace();
                QCloudLogger.w(TACApplication.TAG, "启动 " + serviceClassName + " 失败 : " + e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                QCloudLogger.w(TACApplication.TAG, "启动 " + serviceClassName + " 失败 : " + e);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                QCloudLogger.w(TACApplication.TAG, "启动 " + serviceClassName + " 失败 : " + e);
            } catch (Exception e) {
                e.printStackTrace();
                QCloudLogger.w(TACApplication.TAG, "启动 " + serviceClassName + " 失败 : " + e);
            }
        }
    }
}

/*
 * Holds process-wide SDK state: the options, the application context, the current user id, the
 * device id and a list of registered services. configure or configureWithOptions sets the options
 * once and stores the application context. In the main process it then starts the device id
 * lookup, and finally hands off to ServiceLauncher, which waits on deviceIdTask before booting
 * services. When the device id arrives, and whenever a user id is bound, every registered service
 * is told. Options and ids are volatile fields read without locks, while the service list is
 * guarded by its own monitor.
 */
package com.tencent.tac;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import com.tencent.mid.api.MidCallback;
import com.tencent.mid.api.MidEntity;
import com.tencent.mid.api.MidService;
import com.tencent.mid.b.g;
import com.tencent.mid.util.Util;
import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * TAC 全局实例
 * 配置各个服务选项、获取全局上下文、用户 ID 设定
 */
public class TACApplication {

    public static final String TAG = "tacApp";

    /**
     * Once non-null, later configure calls only log a warning.
     */
    private static volatile TACApplicationOptions appOptions = null;
    private static Context appContext = null;
    private static volatile String currentUserId = null;
    private static volatile String deviceId = null;

    /**
     * Stays null outside the main process. Continuations offered while it is null are dropped.
     */
    private static Task<String> deviceIdTask = null;
    private static final List<TACBaseService> services = new ArrayList<>(10);

    @Nullable
    public static TACApplicationOptions options() {
        return appOptions;
    }

    /**
     * 使用默认配置
     */
    public static void configure(@NonNull Context appContext) {
        // Double-checked locking on the class. The volatile read skips the lock once options
        // exist, and the second check stops two threads from both building defaults.
        if (appOptions == null) {
            synchronized (TACApplication.class) {
                if (appOptions == null) {
                    appOptions = TACApplicationOptions.newDefaultOptions(appContext);
                    QCloudLogger.i(TAG, "App configures with default options.");
                    // An Application is kept as is. Any other context is replaced by its
                    // application context before being held in a static field.
                    if (appContext instanceof Application) {
                        TACApplication.appContext = appContext;
                    } else {
                        TACApplication.appContext = appContext.getApplicationContext();
                    }

                    // Must come after appContext is set, because initDeviceId returns at once when
                    // appContext is null. Must come before startServices, which attaches to
                    // deviceIdTask.
                    if (isMainProcess(appContext)) {
                        initDeviceId();
                    }
                    ServiceLauncher.startServices(TACApplication.appContext);
                }
            }
        } else {
            QCloudLogger.w(TAG, "App options is already configured yet.");
        }
    }

    /**
     * 使用指定配置
     */
    public static void configureWithOptions(@NonNull Context appContext, @NonNull TACApplicationOptions options) {
        // Same steps in the same order as configure, but with the caller's options instead of
        // defaults.
        if (appOptions == null) {
            appOptions = options;
            QCloudLogger.i(TAG, "App configures with given options.");
            if (appContext instanceof Application) {
                TACApplication.appContext = appContext;
            } else {
                TACApplication.appContext = appContext.getApplicationContext();
            }

            if (isMainProcess(appContext)) {
                initDeviceId();
            }
            ServiceLauncher.startServices(TACApplication.appContext);
        } else {
            QCloudLogger.w(TAG, "App options is already configured yet.");
        }
    }

    /**
     * True only when a running process has this pid and a name equal to the package name. A
     * process named, for example, "<package>:remote" gives false.
     */
    private static boolean isMainProcess(@NonNull Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * 全局上下文
     */
    @Nullable
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 获取当前用户 ID
     */
    @Nullable
    public static String getCurrentUserId() {
        return currentUserId;
    }

    /**
     * 获取设备 ID
     */
    @Nullable
    public static String getDeviceId() {
        return deviceId;
    }

    /**
     * 设置用户 ID，并通知各个服务
     */
    public static void bindUserId(@Nullable String userId) {
        // A null or empty id clears the user. notifyIdChanged then calls onDeviceIdChanged with the
        // device ID instead of onUserIdChanged.
        TACApplication.currentUserId = userId;
        TACApplication.notifyIdChanged(currentUserId, deviceId);
    }

    /**
     * 使用指定 ID 作为当前用户 ID，并通知各个服务
     */
    public static void useOpenId(@NonNull String userId) {
        // Has the same effect as bindUserId. An empty id also falls back to the device id
        // notification.
        TACApplication.currentUserId = userId;
        TACApplication.notifyIdChanged(currentUserId, deviceId);
    }

    /**
     * 在设备 ID 获取完成后执行指定操作
     */
    public static <T> void continueWhenDeviceIdCompleteOnUiThread(@NonNull Continuation<String, T> continuation) {
        // With no executor given, Bolts runs the continuation on the thread that completes
        // deviceIdTask, which is the UI thread for the async lookup. A task that has already
        // completed runs it at once on the caller's thread.
        if (deviceIdTask != null) {
            deviceIdTask.continueWith(continuation);
        }
    }

    /**
     * 在设备 ID 获取完成后，指定线程执行指定操作
     */
    public static <T> void continueWhenDeviceIdComplete(@NonNull Continuation<String, T> continuation, @NonNull Executor executor) {
        // Does nothing when deviceIdTask is null, so the continuation is never run outside the
        // main process.
        if (deviceIdTask != null) {
            deviceIdTask.continueWith(continuation, executor);
        }
    }

    static <T extends TACBaseService> void registerService(@NonNull T service) {
        synchronized (services) {
            // Registration order is notification order. Adding a service twice notifies it twice,
            // and remove takes out only its first entry.
            services.add(service);
        }
    }

    static <T extends TACBaseService> void unregisterService(@NonNull T service) {
        synchronized (services) {
            services.remove(service);
        }
    }

    private static void notifyIdChanged(@Nullable String customUserId, @Nullable String deviceId) {
        // Notify a copy of the service list so the callbacks run outside the lock.
        List<TACBaseService> referenceServices;
        synchronized (services) {
            referenceServices = new ArrayList<>(services);
        }

        for (TACBaseService service : referenceServices) {
            // A non-empty user id wins. Null or empty falls back to the device id, which may
            // itself still be null.
            if (!TextUtils.isEmpty(customUserId)) {
                service.onUserIdChanged(appContext, customUserId);
            } else {
                service.onDeviceIdChanged(appContext, deviceId);
            }
        }
    }

    /**
     * Later calls return early once deviceId is non-null, so at most one lookup runs after a valid
     * id is known.
     */
    private static void initDeviceId() {
        if (appContext == null) {
            return;
        }

        if (deviceId != null) {
            return;
        }

        deviceId = g.a(appContext).f();
        // A value accepted by Util.isMidValid completes the task right away. Waiting continuations
        // then run without calling MidService.
        if (Util.isMidValid(deviceId)) {
            QCloudLogger.i(TAG, "Current device id : " + deviceId);
            deviceIdTask = Task.forResult(deviceId);
            return;
        }

        Callable<String> callIdTask = new Callable<String>() {
            @Override
            public String call() throws Exception {
                // A fresh lock per call, held across requestMid and wait. A callback on another
                // thread cannot notify before this thread is waiting, because wait is what
                // releases the lock.
                final Object asyncLock = new Object();

                // Wait up to 30 seconds for the MID request callback
                synchronized (asyncLock) {
                    MidService.requestMid(appContext, new MidCallback() {
                        @Override
                        public void onFail(int resultCode, String msg) {
                            synchronized (asyncLock) {
                                asyncLock.notify();
                            }
                        }

                        @Override
                        public void onSuccess(Object mid) {
                            // The callback may pass the id as a String, or as an object whose text
                            // MidEntity.parse reads.
                            if (mid instanceof String) {
                                deviceId = (String)mid;
                            } else {
                                deviceId = MidEntity.parse(mid.toString()).getMid();
                            }

                            synchronized (asyncLock) {
                                asyncLock.notify();
                            }
                        }
                    });
                    // Wakes on a callback's notify or after 30 000 ms, whichever comes first. On
                    // failure or timeout the callable returns whatever deviceId holds, which may
                    // be the value rejected above or null.
                    asyncLock.wait(TimeUnit.SECONDS.toMillis(30));
                }
                return deviceId;
            }
        };

        // The lookup runs on the command executor, and logging and notifying run on the UI thread.
        // deviceIdTask is the continuation's task, so anything attached later runs only after
        // services have heard the new id.
        deviceIdTask = Task.call(callIdTask, TaskExecutors.COMMAND_EXECUTOR).continueWith(new Continuation<String, String>() {
            @Override
            public String then(Task<String> task) throws Exception {
                QCloudLogger.i(TAG, "Current device id : " + deviceId);
                TACApplication.notifyIdChanged(null, deviceId);
                // If the lookup threw, getResult is null, and this continuation still completes
                // deviceIdTask normally with null.
                return task.getResult();
            }
        }, TaskExecutors.UI_THREAD_EXECUTOR);
    }
}

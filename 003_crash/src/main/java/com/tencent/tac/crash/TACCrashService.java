/*
 * Runs the crash-reporting service as a single eagerly created instance. start() captures the
 * application context and defers initialization to a continuation run after the device id is
 * ready. Initialization reads the "crash" options, stops with a warning if the options or appId
 * are missing, and builds a CrashReport strategy. It then wires in an optional log adapter and
 * crash callback, initializes CrashReport, and only then marks the service active. The remaining
 * public methods delegate directly to CrashReport or BuglyLog.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import bolts.Continuation;
import bolts.Task;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.Map;
import java.util.Set;

/**
 * 错误收集服务
 *
 * 使用方法：
 *      TACCrashService.getInstance().start(context);
 */
public class TACCrashService extends TACBaseService {

    private static TACCrashService instance = new TACCrashService();

    public static TACCrashService getInstance() {
        return instance;
    }

    /**
     * 自动错误上报回调处理
     */
    private TACCrashHandleCallback handleCallback;

    private TACCrashService() {
    }

    public void start(@NonNull Context context) {
        // The continuation runs later, so it captures only the application-wide context, not the
        // caller's context.
        final Context appContext = context.getApplicationContext();
        // The task result is ignored; initCrashSdk fetches the device id again itself.
        TACApplication.continueWhenDeviceIdCompleteOnUiThread(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                initCrashSdk(appContext);
                return null;
            }
        });
    }

    private void initCrashSdk(@NonNull Context context) {
        // Repeated start() calls do nothing once initialization has succeeded. The failed paths
        // below return before setActive, so a later start() retries.
        if (isActive()) {
            return;
        }

        TACApplicationOptions applicationOptions = TACApplication.options();
        if (applicationOptions == null) {
            QCloudLogger.w(TACApplication.TAG, "TACApplicationOptions is Null. Crash Service cannot work !");
            return;
        }

        // Cast because sub returns the general options type. The "crash" entry is expected to be a
        // TACCrashOptions.
        TACCrashOptions options = (TACCrashOptions) applicationOptions.sub("crash");

        String bugAppId = options.getAppId();
        if (TextUtils.isEmpty(bugAppId)) {
            QCloudLogger.w(TACApplication.TAG, "No valid AppId. Crash Service cannot work !");
            return;
        }

        // The id is prefixed only when non-empty. For example, "abc" becomes "TCUD-abc", while an
        // empty id leaves the strategy's device ID unset at the check below.
        String deviceId = TACApplication.getDeviceId();
        if (!TextUtils.isEmpty(deviceId)) {
            deviceId = "TCUD-" + deviceId;
        }

        // Guarded by the active check, so the adapter is added at most once. BuglyLogAdapter
        // forwards only info, warn and error messages.
        if (options.isConsoleLogEnabled()) {
            QCloudLogger.addAdapter(new BuglyLogAdapter());
        }

        QCloudLogger.d(TACApplication.TAG, "Crash set appId = %s, deviceId = %s, userId = %s",
                bugAppId, deviceId, TACApplication.getCurrentUserId());

        // Crash策略设置
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setRecordUserInfoOnceADay(options.isRecordUserInfoOnceADay());
        strategy.setAppReportDelay(options.getReportDelay());
        strategy.setEnableNativeCrashMonitor(options.isNativeCrashMonitor());
        strategy.setEnableANRCrashMonitor(options.isAnrCrashMonitor());
        strategy.setEnableUserInfo(options.isUserInfoEnabled());

        if (!TextUtils.isEmpty(deviceId)) {
            strategy.setDeviceID(deviceId);
        }

        // 自定义上报错误处理
        handleCallback = options.getHandleCallback();
        if (handleCallback != null) {
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {

                @Override
                public synchronized byte[] onCrashHandleStart2GetExtraDatas(int errorType, String errorMsg, String errorStack, String originStack) {
                    // Passes the crash type and the three strings through in the order received.
                    return handleCallback.onCrashUploadBinary(errorType, errorMsg, errorStack, originStack);
                }

                @Override
                public synchronized Map<String, String> onCrashHandleStart(int errorType, String errorMsg, String errorStack, String originStack) {
                    return handleCallback.onCrashUploadKeyValues(errorType, errorMsg, errorStack, originStack);
                }
            });
        }

        // Filters, session interval and user id are set after initCrashReport, using the
        // application-wide logging flag as its third argument. The filters may be null when not
        // configured.
        CrashReport.initCrashReport(context, bugAppId, applicationOptions.isEnableLogging(), strategy);
        CrashReport.setSessionIntervalMills(options.getSessionInterval());
        CrashReport.setCrashFilter(options.getCrashFilter());
        CrashReport.setCrashRegularFilter(options.getCrashRegularFilter());

        // An empty user id is skipped here. Later changes arrive through onUserIdChanged.
        if (!TextUtils.isEmpty(TACApplication.getCurrentUserId())) {
            CrashReport.setUserId(context, TACApplication.getCurrentUserId());
        }

        // Writes a fixed value under a fixed key into the private "BuglySdkInfos" preferences.
        // apply() saves asynchronously.
        SharedPreferences preferences = context
                .getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("f490ee55bd", "1.2.3");
        editor.apply();
        // Set last, so every early return above leaves the service inactive.
        setActive(true);

        QCloudLogger.i(TACApplication.TAG, "Crash Service starts successfully ! ");
    }

    /**
     * 设置当前的用户场景标记ID
     *
     * @param context 不能为空
     * @param id      用户场景标记ID
     * @see #getUserSceneTag(Context) 获取
     */
    public void setUserSceneTag(@NonNull Context context, int id) {
        // These user-data and scene-tag methods call CrashReport directly and do not check whether
        // the service is active.
        CrashReport.setUserSceneTag(context, id);
    }

    /**
     * 获取tag
     */
    public int getUserSceneTag(@NonNull Context context) {
        return CrashReport.getUserSceneTagId(context);
    }

    /**
     * 设置当前用户记录的信息
     *
     * @param context Context
     * @param key     键名
     * @param value   对应值
     */
    public void putUserData(@NonNull Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    /**
     * 获取所设置的键对应的用户信息
     *
     * @param key 键名
     * @return 设置键所对应的值, 如果没有返回null
     */
    @Nullable
    public String getUserData(@NonNull Context context, String key) {
        return CrashReport.getUserData(context, key);
    }

    /**
     * 删除设置的键对应的用户信息
     *
     * @param key 键名
     * @return 设置键所对应的值, 如果没有返回null
     */
    @Nullable
    public String removeUserData(@NonNull Context context, String key) {
        return CrashReport.removeUserData(context, key);
    }

    /**
     * 获取所有用户数据的key
     *
     * @return key集合
     */
    @Nullable
    public Set<String> getAllUserDataKeys(@NonNull Context context) {
        return CrashReport.getAllUserDataKeys(context);
    }

    /**
     * 获取设置键值对的个数
     */
    public int getUserDataSize(@NonNull Context context) {
        return CrashReport.getUserDatasSize(context);
    }

    @Override
    protected void onUserIdChanged(@NonNull Context appContext, @Nullable String userId) {
        // Unlike the startup path, this passes the id through even when it is null.
        CrashReport.setUserId(appContext, userId);
    }

    /**
     * 为WebView开启Javascript异常监控
     */
    public boolean setJavascriptMonitor(@NonNull WebView webView) {
        // Returns CrashReport's result for enabling JavaScript monitoring on this WebView.
        return CrashReport.setJavascriptMonitor(webView, true);
    }

    /**
     * 判断上一次是否出现闪退
     *
     * @return true为闪退，false为无闪退
     */
    public boolean isLastSessionCrash() {
        return CrashReport.isLastSessionCrash();
    }

    /**
     * Java层捕获的异常上报接口
     *
     * @param error 需要上报的异常
     */
    public void postCatchedException(@NonNull Throwable error) {
        CrashReport.postCatchedException(error);
    }

    /**
     * 日志信息
     *
     * @param logLevel 日志等级, {@link TACCrashLogLevel}
     * @param tag      标签
     * @param msg      日志信息
     */
    public void log(@NonNull TACCrashLogLevel logLevel, @NonNull String tag, @NonNull String msg) {
        // Each listed level goes to the BuglyLog method of the same name, including VERBOSE and
        // DEBUG, which BuglyLogAdapter does not forward.
        switch (logLevel) {
            case VERBOSE:
                BuglyLog.v(tag, msg);
                break;
            case DEBUG:
                BuglyLog.d(tag, msg);
                break;
            case INFO:
                BuglyLog.i(tag, msg);
                break;
            case WARN:
                BuglyLog.w(tag, msg);
                break;
            case ERROR:
                BuglyLog.e(tag, msg);
                break;
        }
    }
}

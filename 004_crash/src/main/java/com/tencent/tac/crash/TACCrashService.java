/*
 * Wraps the Bugly CrashReport library as a TAC service. start waits for the device id task from
 * TACApplication, then builds a UserStrategy from the "crash" sub-options, initializes the library
 * once, and applies the session interval, filters and current user id. The started flag keeps a
 * second start from initializing the library again. The remaining public methods forward to
 * CrashReport or BuglyLog, and onUserIdChanged keeps the library's user id in step with TAC.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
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
 * 当前版本为 1.1.1
 */
public class TACCrashService extends TACBaseService {
    /**
     * Eager singleton created when the class loads. The private constructor keeps it the only
     * instance.
     */
    private static TACCrashService instance = new TACCrashService();

    public static TACCrashService getInstance() {
        return instance;
    }

    private TACCrashService() {}

    /**
     * Becomes true only as the last step of a completed initialization, so if initialization
     * throws part-way, a later start tries again.
     */
    private boolean started;

    @Override
    public void start(@NonNull final Context context) {
        // The application context is used so the deferred callback does not hold a short-lived
        // context such as an Activity.
        final Context appContext = context.getApplicationContext();
        // The task's string result is ignored. Only the timing matters, because the strategy below
        // reads TACApplication.getDeviceId.
        TACApplication.continueWhenDeviceIdCompleteOnUiThread(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                initCrashReport(appContext);
                return null;
            }
        });
    }

    private void initCrashReport(final Context context) {
        if (started) {
            return;
        }
        QCloudLogger.i(TACApplication.TAG, "TACCrashService is starting.");

        TACApplicationOptions options = TACApplication.options();
        // A null result leaves the strategy at its defaults and the app id as "", but the library
        // is still initialized.
        final TACCrashOptions crashOptions = (TACCrashOptions) options.sub("crash");

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        String appId = "";
        if (crashOptions != null) {
            // The anonymous callback captures crashOptions and calls getHandleCallback on every
            // crash instead of caching it.
            strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback() {
                @Override
                public synchronized byte[] onCrashHandleStart2GetExtraDatas(int type, String errorType,
                                                                            String errorMessage, String errorStack) {
                    if (crashOptions.getHandleCallback() != null) {
                        return crashOptions.getHandleCallback().onCrashUploadBinary(type,
                                errorType, errorMessage, errorStack);
                    } else {
                        return super.onCrashHandleStart2GetExtraDatas(type, errorType, errorMessage, errorStack);
                    }
                }

                @Override
                public synchronized Map<String, String> onCrashHandleStart(int type, String errorType,
                                                                           String errorMessage, String errorStack) {
                    // Key/value extras come from the user callback when one is set. Otherwise the
                    // library's default result is used.
                    if (crashOptions.getHandleCallback() != null) {
                        return crashOptions.getHandleCallback().onCrashUploadKeyValues(type,
                                errorType, errorMessage, errorStack);
                    } else {
                        return super.onCrashHandleStart(type, errorType, errorMessage, errorStack);
                    }
                }
            });

            strategy.setRecordUserInfoOnceADay(crashOptions.isRecordUserInfoOnceADay());
            strategy.setAppReportDelay(crashOptions.getReportDelay());
            strategy.setEnableNativeCrashMonitor(crashOptions.isNativeCrashMonitor());
            strategy.setEnableANRCrashMonitor(crashOptions.isAnrCrashMonitor());
            strategy.setEnableUserInfo(crashOptions.isUserInfoEnabled());
            // TextUtils.isEmpty treats null as empty, so no device id is set unless one exists.
            // For example, "abc123" becomes "TCUD-abc123".
            if (!TextUtils.isEmpty(TACApplication.getDeviceId())) {
                strategy.setDeviceID("TCUD-" + TACApplication.getDeviceId());
                QCloudLogger.d(TACApplication.TAG, "TACCrashService set device id : " + strategy.getDeviceID());
            }

            appId = crashOptions.getAppId();
        }

        // This module's VERSION_NAME ("1.1.1") is stored before initCrashReport so the value is
        // already there when the library starts. apply updates the in-memory preferences at once
        // and writes to disk in the background.
        SharedPreferences sharedPreferences = context.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("f490ee55bd", BuildConfig.VERSION_NAME);
        editor.apply();

        // Without crash options, appId is still "" here. The logging flag comes from the shared
        // TAC options, not from the crash options.
        CrashReport.initCrashReport(context, appId, options.isEnableLogging(), strategy);

        // The session interval and both filters are static library settings applied after
        // initialization, and only when crash options exist. Null filter values are passed through
        // unchanged.
        if (crashOptions != null) {
            CrashReport.setSessionIntervalMills(crashOptions.getSessionIntervalMillis());
            CrashReport.setCrashFilter(crashOptions.getCrashFilter());
            CrashReport.setCrashRegularFilter(crashOptions.getCrashRegularFilter());
        }

        // Only a non-empty current user id is sent at start. Later changes arrive through
        // onUserIdChanged.
        if (!TextUtils.isEmpty(TACApplication.getCurrentUserId())) {
            CrashReport.setUserId(context, TACApplication.getCurrentUserId());
        }
        // Set only after every step above has returned.
        started = true;
        QCloudLogger.i(TACApplication.TAG, "TACCrashService start successfully ! ");
    }

    /**
     * 设置用户场景标签
     *
     * @param context 上下文环境
     * @param tag     用户场景标签
     */
    public void setUserSceneTag(@NonNull Context context, int tag) {
        // Forwards directly to the library. This and the other forwarders do not check started.
        CrashReport.setUserSceneTag(context, tag);
    }

    /**
     * 获取用户场景标签
     *
     * @param context 上下文环境
     * @return 返回用户场景标签
     */
    public int getUserSceneTag(@NonNull Context context) {
        // The library call is named getUserSceneTagId, but it returns the same tag set above.
        return CrashReport.getUserSceneTagId(context);
    }

    /**
     * 在诸如找回密码、付款过程等时机可以通过此接口来设置信息
     *
     * @param context
     * @param key     可允许自定义，也可以采用本SDK中约定的关键字：I_GAMEID（游戏ID）、I_ROLEID（角色ID）、I_ROLENAME（角色名）、I_ROLELEVEL（角色等级）、I_SERVER（游戏区服）、I_PLATFORMID（游戏平台）、I_MSG（关键日志）、I_SDKINFO（SDK信息）
     * @param value   参数key对应的信息
     */
    public void putUserData(@NonNull Context context, String key, String value) {
        CrashReport.putUserData(context, key, value);
    }

    /**
     * 在诸如找回密码、付款过程等时机可以通过此接口来获取信息
     *
     * @param context 上下文环境
     * @param key     此接口中的key目前仅支持{@link #putUserData(Context, String, String)}中的key值
     * @return 返回key对应的信息，没有此key的上报信息的话，返回null
     */
    public String getUserData(@NonNull Context context, String key) {
        return CrashReport.getUserData(context, key);
    }

    /**
     * 在诸如找回密码、付款过程等时机可以通过此接口来删除信息
     *
     * @param context 上下文环境
     * @param key     可允许自定义，也可以采用本SDK中约定的关键字：I_GAMEID（游戏ID）、I_ROLEID（角色ID）、I_ROLENAME（角色名）、I_ROLELEVEL（角色等级）、I_SERVER（游戏区服）、I_PLATFORMID（游戏平台）、I_MSG（关键日志）、I_SDKINFO（SDK信息）
     * @return 返回被删除的值
     */
    public String removeUserData(@NonNull Context context, String key) {
        return CrashReport.removeUserData(context, key);
    }

    /**
     * 获取用户上报数据所有key
     *
     * @param context 上下文环境
     * @return 返回所有key值集合
     */
    public Set<String> getAllUserDataKeys(@NonNull Context context) {
        return CrashReport.getAllUserDataKeys(context);
    }

    /**
     * 获取用户数据总大小，单位为字节
     *
     * @param context 上下文环境
     * @return 返回用户数据总大小
     */
    public int getUserDataSize(@NonNull Context context) {
        // The size comes straight from the library's getUserDatasSize.
        return CrashReport.getUserDatasSize(context);
    }

    @Override
    protected void onUserIdChanged(Context context, String userId) {
        // Hook inherited from TACBaseService. It forwards each new user id unchanged, including
        // null or empty values, unlike the non-empty check in initCrashReport.
        CrashReport.setUserId(context, userId);
    }

    /**
     * 通过以下接口，设置需要bugly对WebView的JavaScript崩溃进行捕获
     *
     * @param webView 需要设置crash捕获的WebView
     *                Bugly会重载WebView相关的WebViewClient和WebChromeClient
     *                如果您设置了WebViewClient和WebChromeClient，请把它们置空之后再调用本接口
     *                如果您的App使用intent选择浏览器打开WebView的链接，请重写shouldOverrideUrl方法为如下：
     *                public boolean shouldOverrideUrlLoading(final WebView view, String url) {
     *                if (!url.startsWith("http:") && !url.startsWith("https:")) {
     *                    return true;
     *                }
     *                webView.loadUrl(url);
     *                return false;
     *            }
     * @return true：设置成功　false：WebView修改未生效
     */
    public boolean setJavascriptMonitor(@NonNull WebView webView) {
        // The second argument, true, is passed to the library on every call. The boolean result
        // reports whether the WebView change took effect.
        return CrashReport.setJavascriptMonitor(webView, true);
    }

    /**
     * 可以通过该接口测试是否最后一次启动时发生了native crash
     *
     * @return true：最后一次启动时发生了native crash，false：其他情况
     */
    public boolean isLastSessionCrash() {
        return CrashReport.isLastSessionCrash();
    }

    /**
     * 调用次接口上报一条Java Crash分析时需要关注的事件
     *
     * @param throwable 需要上报的throwable对象
     */
    public void postCatchedException(Throwable throwable) {
        CrashReport.postCatchedException(throwable);
    }

    /**
     * 根据日志级别打印日志
     *
     * @param logLevel 日志级别
     * @param tag      日志标签
     * @param content  日志内容
     */
    public void log(TACCrashLogLevel logLevel, String tag, String content) {
        // Maps each level to the matching BuglyLog method. A null logLevel throws
        // NullPointerException when the switch reads it.
        switch (logLevel) {
            case DEBUG:
                BuglyLog.d(tag, content);
                break;
            case ERROR:
                BuglyLog.e(tag, content);
                break;
            case INFO:
                BuglyLog.i(tag, content);
                break;
            case WARN:
                BuglyLog.w(tag, content);
                break;
            case VERBOSE:
                BuglyLog.v(tag, content);
                break;
        }
    }
}

/*
 * Holds the crash-reporting settings that TACCrashService reads when it builds the library's
 * UserStrategy and applies its filters. The private constructor reads only appId from a JSON
 * object. Every other field starts at its declared default, and four public setters that return
 * this allow chained configuration. Package-private getters serve the service in the same package,
 * and a few getters are public.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * TACCrash 启动时配置参数
 */
public final class TACCrashOptions {
    // 配置 Crash 分配的 AppId
    private String appId;
    /**
     * 设置 App 在后台 sessionIntervalMs 后切到前台算一次新的 session
     */
    private long sessionIntervalMillis = 0;
    /**
     * Passed to UserStrategy.setRecordUserInfoOnceADay at start. It defaults to false.
     */
    private boolean recordUserInfoOnceADay = false;
    /**
     * 设置不需要 bugly 捕获并且上报的事件和类。
     */
    private String crashFilter = null;
    /**
     * 设置需要过滤不去捕获上报的日志的正则数组（如：“.*SocketTimeoutException.*|.*MalformedURLException.*”）
     */
    private String crashRegularFilter = null;
    /**
     * 设置App延迟上报时间
     */
    private long reportDelay = 0;
    /**
     * 设置用户信息是否需要自定义获取
     * App自定义用户信息：指App想要上报的一系列用户信息
     */
    private boolean userInfoEnabled = true;

    // 是否开启 Native Crash 捕获
    private boolean nativeCrashMonitor = true;
    // 是否开启ANR 崩溃捕获
    private boolean anrCrashMonitor = true;
    // Crash 处理回调
    private TACCrashHandleCallback handleCallback = null;

    private TACCrashOptions(Context context, JSONObject jsonObject) {
        // optString returns "" when the key is absent, so appId is never null, and the service
        // then passes that empty string on to the library.
        appId = jsonObject.optString("appId");
        Log.d("crash", "appid is " + appId);
    }

    String getAppId() {
        return appId;
    }

    long getSessionIntervalMillis() {
        return sessionIntervalMillis;
    }

    String getCrashFilter() {
        return crashFilter;
    }

    boolean isUserInfoEnabled() {
        return userInfoEnabled;
    }

    String getCrashRegularFilter() {
        return crashRegularFilter;
    }

    boolean isRecordUserInfoOnceADay() {
        return recordUserInfoOnceADay;
    }

    public long getReportDelay() {
        return reportDelay;
    }

    public TACCrashHandleCallback getHandleCallback() {
        return handleCallback;
    }

    public boolean isAnrCrashMonitor() {
        return anrCrashMonitor;
    }

    public boolean isNativeCrashMonitor() {
        return nativeCrashMonitor;
    }

    /**
     * 设置App延迟上报时间
     */
    public TACCrashOptions setReportDelay(long reportDelay) {
        // Copied into the strategy once during service start, so changing it after start has no
        // effect on reporting.
        this.reportDelay = reportDelay;
        return this;
    }

    /**
     * Crash 处理回调
     */
    public TACCrashOptions setHandleCallback(TACCrashHandleCallback handleCallback) {
        // Unlike the other settings, this one is read at each crash, so a callback set after start
        // still takes effect. Null makes both crash hooks fall back to the library's default
        // behaviour.
        this.handleCallback = handleCallback;
        return this;
    }

    /**
     * 开启 NativeCrash 捕获
     */
    public TACCrashOptions enableNativeCrashMonitor(boolean nativeCrashMonitor) {
        // Read once when the service initializes the library, so later calls change nothing.
        this.nativeCrashMonitor = nativeCrashMonitor;
        return this;
    }

    /**
     * 开启 ANR 捕获
     */
    public TACCrashOptions enableANRCrashMonitor(boolean anrCrashMonitor) {
        this.anrCrashMonitor = anrCrashMonitor;
        return this;
    }
}

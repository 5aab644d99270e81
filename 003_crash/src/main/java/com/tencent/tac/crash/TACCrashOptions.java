/*
 * Holds the crash service settings under the name "crash". Each private constructor reads its
 * values from one source, XML resources or a JSON object, through the superclass loaders. The
 * fluent setters can change values afterwards, and TACCrashService reads everything once, through
 * the getters, when it initializes. Three settings are never read from configuration and keep
 * fixed values.
 */
package com.tencent.tac.crash;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.tencent.tac.option.TACServiceOptions;

import org.json.JSONObject;

/**
 * 崩溃收集服务配置类
 *
 * 请通过{@link com.tencent.tac.option.TACApplicationOptions#sub(String)} 获取
 */
public final class TACCrashOptions extends TACServiceOptions {

    /**
     * Without a non-empty appId, TACCrashService logs a warning and does not start.
     */
    private String appId;
    /**
     * 会话间隔
     */
    private long sessionInterval;
    /**
     * 崩溃过滤回调关键字
     */
    private String crashFilter;
    /**
     * 是否上报控制台日志
     */
    private boolean consoleLogEnabled;
    /**
     * 是否每天只记录一次用户信息，默认不启用
     */
    private boolean recordUserInfoOnceADay;
    /**
     * 是否启用用户信息，默认启用
     */
    private boolean enableUserInfo;
    /**
     * 崩溃过滤正则
     */
    private String crashRegularFilter;
    /**
     * 信息上报延迟
     */
    private long reportDelay;
    /**
     * 收集异常回调
     */
    private TACCrashHandleCallback handleCallback;
    /**
     * 是否启用Native崩溃收集，默认启用
     */
    private boolean nativeCrashEnabled;
    /**
     * 是否启用ANR崩溃收集，默认启用
     */
    private boolean anrCrashEnabled;

    /**
     * The string passed to super matches the key TACCrashService uses to look these options up
     * with sub("crash").
     */
    private TACCrashOptions(@NonNull Context context, @NonNull Resources xmlResources) {
        super("crash");
        loadConfig(context, xmlResources, null);
    }

    private TACCrashOptions(@NonNull Context context, @NonNull JSONObject jsonConfig) {
        super("crash");
        loadConfig(context, null, jsonConfig);
    }

    /**
     * The constructors pass exactly one of xmlResources and jsonObject and null for the other. The
     * last argument of each loader is the default given here, for example true for "nativeCrash"
     * and false for "consolelogEnable".
     */
    private void loadConfig(@NonNull Context context, @Nullable Resources xmlResources, @Nullable JSONObject jsonObject) {
        // The "enable" key feeds the superclass auto-start flag instead of a field of this class.
        setAutoStart(loadBooleanValue(xmlResources, jsonObject, "enable", true));

        // 服务配置
        appId = loadStringValue(xmlResources, jsonObject, "appId", null);
        reportDelay = loadLongValue(xmlResources, jsonObject, "reportDelay", 0L);
        nativeCrashEnabled = loadBooleanValue(xmlResources, jsonObject, "nativeCrash", true);
        anrCrashEnabled = loadBooleanValue(xmlResources, jsonObject, "ANRCrash", true);
        consoleLogEnabled = loadBooleanValue(xmlResources, jsonObject, "consolelogEnable", false);
        crashFilter = loadStringValue(xmlResources, jsonObject, "crashFilter", null);
        crashRegularFilter = loadStringValue(xmlResources, jsonObject, "crashRegularFilter", null);

        // These three values are not read from configuration and have no public setter here, so
        // the service always receives 0, false and true for them.
        sessionInterval = 0;
        recordUserInfoOnceADay = false;
        enableUserInfo = true;
    }

    /**
     * The package-private getters are read by TACCrashService during initialization.
     */
    @Nullable
    String getAppId() {
        return appId;
    }

    long getSessionInterval() {
        return sessionInterval;
    }

    @Nullable
    String getCrashFilter() {
        return crashFilter;
    }

    boolean isUserInfoEnabled() {
        return enableUserInfo;
    }

    @Nullable
    String getCrashRegularFilter() {
        return crashRegularFilter;
    }

    boolean isConsoleLogEnabled() {
        return consoleLogEnabled;
    }

    /**
     * Setters only take effect if called before the service initializes. Once it is active, the
     * options are not read again.
     */
    @NonNull
    public TACCrashOptions setUploadConsoleLogEnabled(boolean enable) {
        consoleLogEnabled = enable;
        return this;
    }

    boolean isRecordUserInfoOnceADay() {
        return recordUserInfoOnceADay;
    }

    /**
     * 错误上报延迟时间，单位ms
     */
    public long getReportDelay() {
        return reportDelay;
    }

    /**
     * 获取Crash错误的回调，为null，表示未设置
     */
    @Nullable
    public TACCrashHandleCallback getHandleCallback() {
        return handleCallback;
    }

    /**
     * 判断ANR错误检测是否开启
     */
    public boolean isAnrCrashMonitor() {
        return anrCrashEnabled;
    }

    /**
     * 判断Native错误检测是否开启
     */
    public boolean isNativeCrashMonitor() {
        return nativeCrashEnabled;
    }

    /**
     * 上传延迟时间间隔，单位：ms，默认不延迟
     */
    @NonNull
    public TACCrashOptions setReportDelay(long delay) {
        reportDelay = delay;
        return this;
    }

    /**
     * 设置回调处理
     */
    @NonNull
    public TACCrashOptions setHandleCallback(@NonNull TACCrashHandleCallback callback) {
        // The service copies this reference into its own field at initialization, so a callback
        // set afterwards is never used.
        handleCallback = callback;
        return this;
    }

    @NonNull
    public TACCrashOptions enableNativeCrashMonitor(boolean enable) {
        nativeCrashEnabled = enable;
        return this;
    }

    @NonNull
    public TACCrashOptions enableANRCrashMonitor(boolean enable) {
        anrCrashEnabled = enable;
        return this;
    }
}

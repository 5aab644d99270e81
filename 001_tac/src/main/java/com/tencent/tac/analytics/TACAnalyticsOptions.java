/*
 * Holds the analytics settings stored under the sub-key "analytics". Each instance is filled once,
 * from either Android resources or a JSON object, through the superclass loaders with fixed
 * fallbacks, plus a channel read from manifest meta-data. Chained setters then let the app change
 * single values. TACAnalyticsService reads the package-private fields only inside start, so
 * changes made after a successful start never reach StatConfig.
 */
package com.tencent.tac.analytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.tencent.tac.option.TACApplicationOptions;
import com.tencent.tac.option.TACServiceOptions;

import org.json.JSONObject;

/**
 * 统计服务选项
 */
public final class TACAnalyticsOptions extends TACServiceOptions{

    String appKey;
    long sessionTimeout;
    String channel;
    boolean enableMultiProcess;
    int maxSendRetryCount;
    long maxEventLength;
    boolean smartReporting;
    long sendPeriodMillis;
    int minBatchReportCount;

    TACAnalyticsStrategy strategy;
    boolean tlinkEnabled;
    int maxParallelTimingEvents;
    int maxSessionStatReportCount;
    int maxDaySessionNumbers;
    int maxStoreEventCount;
    boolean autoTrackPageView;

    private TACAnalyticsOptions(@NonNull Context appContext, @NonNull Resources res) {
        // This key must match both the one ServiceLauncher derives from the analytics service
        // class name and the one TACAnalyticsService.start looks up.
        super("analytics");
        loadOptions(appContext, res, null);
    }

    private TACAnalyticsOptions(@NonNull Context appContext, @NonNull JSONObject object) {
        super("analytics");
        loadOptions(appContext, null, object);
    }

    /**
     * Exactly one of res and object is non-null, depending on which constructor called.
     */
    private void loadOptions(@NonNull Context appContext, @Nullable Resources res, @Nullable JSONObject object) {
        setAutoStart(loadBooleanValue(res, object, "enable", true));
        sessionTimeout = loadLongValue(res, object, "sessionTimeoutMillis", 30000);
        enableMultiProcess = loadBooleanValue(res, object, "multiProcess", true);
        smartReporting = loadBooleanValue(res, object, "smartReporting", false);
        minBatchReportCount = loadIntegerValue(res, object, "minBatchReportCount", 30);
        sendPeriodMillis = loadLongValue(res, object, "sendPeriodMillis", 10800000);
        // A debuggable app always gets INSTANT here, whatever strategy is configured.
        if (TACApplicationOptions.isDebuggable()) {
            strategy = TACAnalyticsStrategy.INSTANT;
        } else {
            // The stored value is an ordinal into TACAnalyticsStrategy.values(), with BATCH's
            // ordinal as the default. A number outside that range throws
            // ArrayIndexOutOfBoundsException.
            int strategyVal = loadIntegerValue(res, object, "strategy", TACAnalyticsStrategy.BATCH.ordinal());
            strategy = TACAnalyticsStrategy.values()[strategyVal];
        }
        // A null appKey is accepted here. TACAnalyticsService.start then logs a warning and does
        // not start.
        appKey = loadStringValue(res, object, "appKey", null);
        channel = readChannel(appContext);
        tlinkEnabled = false;
        autoTrackPageView = loadBooleanValue(res, object, "autoTrackPageView", true);

        // Some defaults
        maxSendRetryCount = 3;
        // These limits are read from neither resources nor JSON, and this class has no setters for
        // them.
        maxEventLength = 4096;
        maxParallelTimingEvents = 4096;
        maxSessionStatReportCount = 0;
        maxDaySessionNumbers = 100;
        maxStoreEventCount = 500000;
    }

    /**
     * Returns "TAC" when there is no meta-data, when the com.tencent.tac.channel entry is missing
     * or empty, or when the package lookup fails.
     */
    @NonNull
    private String readChannel(@NonNull Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            if (appInfo.metaData == null) {
                return "TAC";
            }

            String channel = (String) appInfo.metaData.get("com.tencent.tac.channel");
            if (!TextUtils.isEmpty(channel)) {
                return channel;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return "TAC";
    }

    public @Nullable String getAppKey() {
        return appKey;
    }

    /**
     * 设置会话超时时间
     */
    public @NonNull TACAnalyticsOptions sessionTimeoutMillis(long millis) {
        sessionTimeout = millis;
        return this;
    }

    /**
     * 设置上报渠道
     */
    public @NonNull TACAnalyticsOptions setChannel(String channel) {
        // A null channel makes applyStatConfig skip setting the install channel.
        this.channel = channel;
        return this;
    }

    /**
     * 是否启动多进程发送数据
     */
    public @NonNull TACAnalyticsOptions multiProcess(boolean enable) {
        enableMultiProcess = enable;
        return this;
    }

    /**
     * 是否开启自动页面统计
     */
    public @NonNull TACAnalyticsOptions setAutoTrackPageViewEnabled(boolean enable) {
        autoTrackPageView = enable;
        return this;
    }

    /**
     * 是否在 WiFi 下立即上报数据
     */
    public @NonNull TACAnalyticsOptions setWifiInstantSendEnabled(boolean enable) {
        // Sets the same smartReporting field that loadOptions reads from the "smartReporting" key.
        smartReporting = enable;
        return this;
    }

    /**
     * 批量上报的事件个数
     */
    public @NonNull TACAnalyticsOptions minBatchReportCount(int count) {
        // Passed to StatConfig.setMaxBatchReportCount when the service starts.
        minBatchReportCount = count;
        return this;
    }

    /**
     * 批量上报的事件周期
     */
    public @NonNull TACAnalyticsOptions sendPeriodMillis(long millis) {
        // Applied later in whole minutes by integer division: the default 10800000 becomes 180,
        // and anything under 60000 becomes 0.
        sendPeriodMillis = millis;
        return this;
    }

    /**
     * 上报策略
     */
    public @NonNull TACAnalyticsOptions strategy(@NonNull TACAnalyticsStrategy strategy) {
        // Because this runs after loading, it replaces even the INSTANT strategy forced for
        // debuggable apps.
        this.strategy = strategy;
        return this;
    }
}

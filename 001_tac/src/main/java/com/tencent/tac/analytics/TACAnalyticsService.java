/*
 * Wraps the stat library as a lazily created singleton that ServiceLauncher starts by reflection.
 * start reads the analytics options from TACApplication, copies them into StatConfig, sets up the
 * hybrid WebView handler and starts the stat service. It marks itself active only when that
 * succeeds. The other public methods pass events, page views, durations, network metrics and user
 * properties straight to StatService or StatConfig, without checking isActive.
 */
package com.tencent.tac.analytics;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.tencent.stat.hybrid.StatHybridHandler;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class TACAnalyticsService extends TACBaseService {

    /**
     * volatile, so the double-checked getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile TACAnalyticsService instance = null;

    @NonNull
    public static TACAnalyticsService getInstance() {
        if (instance == null) {
            synchronized (TACAnalyticsService.class) {
                if (instance == null) {
                    instance = new TACAnalyticsService();
                }
            }
        }
        return instance;
    }

    private TACAnalyticsService() {
    }

    /**
     * TACApplication.notifyIdChanged calls this only with a non-empty id. start's own copy of the
     * user id covers only ids bound before start.
     */
    @Override
    protected void onUserIdChanged(@NonNull Context context, @Nullable String customUserId) {
        // 以指定账户设备 ID 上报数据
        StatConfig.setCustomUserId(context, customUserId);
    }

    public void start(@NonNull Context context) {
        // A service becomes active only after startStatService succeeds, so a skipped or failed
        // start can be called again.
        if (isActive()) {
            // 启动成功后不会重复启动
            return;
        }

        TACApplicationOptions appOptions = TACApplication.options();
        if (appOptions == null) {
            QCloudLogger.w(TACApplication.TAG, "TACApplicationOptions is Null. Analytics Service cannot work !");
        } else {
            TACAnalyticsOptions options = (TACAnalyticsOptions) appOptions.sub("analytics");

            // Returns without setActive, so a later start call tries again.
            if (TextUtils.isEmpty(options.appKey)) {
                QCloudLogger.w(TACApplication.TAG, "No valid AppKey. Analytics Service cannot work !");
                return;
            }

            // MTA 通过 StatConfig 配置上报
            applyStatConfig(options, appOptions, context.getApplicationContext());

            // Runs after applyStatConfig and before startStatService, so every setting is in place
            // when the stat service starts.
            initHybridHandler(context);

            try {
                StatService.startStatService(context, options.appKey, "3.4.2");
                // Reached only when startStatService did not throw MtaSDkException.
                setActive(true);
                QCloudLogger.i(TACApplication.TAG, "Analytics Service starts successfully.");
            } catch (MtaSDkException e) {
                e.printStackTrace();
                QCloudLogger.w(TACApplication.TAG, "start Analytics Service failed by : " + e);
            }
        }
    }

    private void initHybridHandler(@NonNull Context context) {
        StatHybridHandler.init(context);
    }

    /**
     * Copies each option into StatConfig's static settings. A null channel is skipped, and the
     * user id is set only when one is already bound.
     */
    private void applyStatConfig(@NonNull TACAnalyticsOptions options, @NonNull TACApplicationOptions mainOptions, @NonNull Context appContext) {
        QCloudLogger.d(TACApplication.TAG, "Analytics set appKey = %s, channel = %s, userId = %s, strategy = %s", options.appKey, options.channel, TACApplication.getCurrentUserId(), options.strategy.name());
        // Narrows the long to an int through Double; the default 30000 stays 30000.
        StatConfig.setSessionTimoutMillis(Double.valueOf(options.sessionTimeout).intValue());
        StatConfig.setMaxSendRetryCount(options.maxSendRetryCount);
        StatConfig.setEnableConcurrentProcess(options.enableMultiProcess);
        StatConfig.setDebugEnable(mainOptions.isEnableLogging());
        StatConfig.setEnableSmartReporting(options.smartReporting);
        StatConfig.setMaxReportEventLength(Double.valueOf(options.maxEventLength).intValue());
        // Milliseconds to whole minutes by integer division: 10800000 gives 180, and 90000 gives
        // 1.
        StatConfig.setSendPeriodMinutes((int) (options.sendPeriodMillis / 60000));
        StatConfig.setMaxBatchReportCount(options.minBatchReportCount);
        // Matches by name, so each TACAnalyticsStrategy constant needs a StatReportStrategy
        // constant of the same name, or valueOf throws IllegalArgumentException.
        StatConfig.setStatSendStrategy(StatReportStrategy.valueOf(options.strategy.name()));
        StatConfig.setMaxParallelTimmingEvents(options.maxParallelTimingEvents);
        StatConfig.setMaxSessionStatReportCount(options.maxSessionStatReportCount);
        StatConfig.setMaxDaySessionNumbers(options.maxDaySessionNumbers);
        StatConfig.setMaxStoreEventCount(options.maxStoreEventCount);
        StatConfig.setAppKey(appContext, options.appKey);
        StatConfig.setTLinkStatus(options.tlinkEnabled);
        StatConfig.setEnableAutoMonitorActivityCycle(options.autoTrackPageView);

        if (options.channel != null) {
            StatConfig.setInstallChannel(appContext, options.channel);
        }

        if (!TextUtils.isEmpty(TACApplication.getCurrentUserId())) {
            // 设置用户 ID
            StatConfig.setCustomUserId(appContext, TACApplication.getCurrentUserId());
        }

        StatService.setContext(appContext.getApplicationContext());
        if (options.autoTrackPageView) {
            // The cast needs appContext to be an Application; start passes
            // context.getApplicationContext() here.
            StatService.registerActivityLifecycleCallbacks((Application) appContext);
        }
    }

    /**
     * 监听指定 WebView
     */
    public void monitorWebViewEvent(@NonNull WebView webView) {
        // Despite @NonNull, null is checked and rejected with IllegalArgumentException.
        if (webView == null) {
            throw new IllegalArgumentException("WebView is null");
        }

        StatHybridHandler.initWebSettings(webView.getSettings());
    }

    /**
     * WebView 的 shouldOverrideUrlLoading 中处理指定 url
     */
    public boolean handleWebViewUrl(@NonNull WebView webView, @NonNull String url) {
        return StatHybridHandler.handleWebViewUrl(webView, url);
    }

    /**
     * 在 UI 线程调用 TBS SDK 相关初始化
     */
    public void invokeTBSSdkOnUiThread(@NonNull Context appContext) {
        StatConfig.invokeTBSSdkOnUiThread(appContext);
    }

    /**
     * 手动生成新的 Session
     */
    public void exchangeNewSession(@NonNull Context appContext) {
        StatService.startNewSession(appContext);
    }

    /**
     * 页面展现，调用在 Activity、Fragment 的 onResume() 中
     */
    public void trackPageAppear(@NonNull Context appContext, @NonNull String pageName) {
        StatService.trackBeginPage(appContext, pageName);
    }

    /**
     * 和 trackPageAppear 配对使用，调用在 Activity、Fragment 的 onPause() 中
     */
    public void trackPageDisappear(@NonNull Context appContext, @NonNull String pageName) {
        StatService.trackEndPage(appContext, pageName);
    }

    /**
     * 上报 App 自定义事件
     */
    public void trackEvent(@NonNull Context appContext, @NonNull TACAnalyticsEvent event) {
        // Each tracking method throws IllegalArgumentException on a null event or context, and
        // none of them checks isActive.
        if (event == null || appContext == null) {
            throw new IllegalArgumentException("event or context is null");
        }

        // Non-null properties choose the key-value call. Otherwise the label call receives
        // getLabels(), which both event constructors leave null.
        if (event.getProperties() != null) {
            StatService.trackCustomKVEvent(appContext, event.getEventId(), event.getProperties());
        } else {
            StatService.trackCustomEvent(appContext, event.getEventId(), event.getLabels());
        }
    }

    /**
     * 耗时事件开始计时，需跟 trackEventDurationEnd 成对使用
     */
    public void trackEventDurationBegin(@NonNull Context appContext, @NonNull TACAnalyticsEvent event) {
        if (event == null || appContext == null) {
            throw new IllegalArgumentException("event or context is null");
        }

        // Picks the variant by the same rule as trackEvent. A begin and its matching
        // trackEventDurationEnd therefore take the same variant for the same event object.
        if (event.getProperties() != null) {
            StatService.trackCustomBeginKVEvent(appContext, event.getEventId(), event.getProperties());
        } else {
            StatService.trackCustomBeginEvent(appContext, event.getEventId(), event.getLabels());
        }
    }

    /**
     * 耗时事件结束计时，需跟 trackEventDurationBegin 成对使用
     */
    public void trackEventDurationEnd(@NonNull Context appContext, @NonNull TACAnalyticsEvent event) {
        if (event == null || appContext == null) {
            throw new IllegalArgumentException("event or context is null");
        }

        // Uses the same properties-or-labels choice as trackEventDurationBegin, so one event
        // object keeps both calls on one variant.
        if (event.getProperties() != null) {
            StatService.trackCustomEndKVEvent(appContext, event.getEventId(), event.getProperties());
        } else {
            StatService.trackCustomEndEvent(appContext, event.getEventId(), event.getLabels());
        }
    }

    /**
     * 统计一个耗时差为 duration 毫秒的事件
     */
    public void trackEventDuration(@NonNull Context appContext, @NonNull TACAnalyticsEvent event, long duration) {
        if (event == null || appContext == null) {
            throw new IllegalArgumentException("event or context is null");
        }

        // Milliseconds are truncated to whole seconds: 2500 gives 2, and anything under 1000 gives
        // 0. Properties are passed even when null.
        StatService.trackCustomKVTimeIntervalEvent(appContext, (int) (duration / 1000),
                event.getEventId(), event.getProperties());
    }

    /**
     * 上报网络监控数据
     */
    public void trackNetworkMetrics(@NonNull Context appContext, @NonNull TACNetworkMetrics metrics) {
        if (metrics == null || appContext == null) {
            throw new IllegalArgumentException("metrics or context is null");
        }

        // The metrics object supplies its stat-library form through getStatAppMonitor.
        StatService.reportAppMonitorStat(appContext, metrics.getStatAppMonitor());
    }

    /**
     * 设置用户属性，比如：设置等级标签
     */
    public void setUserProperties(@NonNull Context appContext, @NonNull Properties userProperties) {
        if (userProperties == null|| appContext == null) {
            throw new IllegalArgumentException("properties or context is null");
        } else {
            try {
                JSONObject args = new JSONObject();
                // propertyNames also lists names that come only from the Properties defaults, and
                // every value is sent as a string.
                Enumeration<?> enums = userProperties.propertyNames();
                String propertyName;
                while (enums.hasMoreElements()) {
                    propertyName = (String)enums.nextElement();
                    args.put(propertyName, userProperties.getProperty(propertyName));
                }
                StatService.reportCustomProperty(appContext, args);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取用户设置属性值
     */
    public @Nullable String getCustomProperty(@NonNull Context appContext, @NonNull String customProperty) {
        return StatConfig.getCustomProperty(appContext, customProperty);
    }

    /**
     * 获取用户设置属性值，可设置默认值
     */
    public @Nullable String getCustomProperty(@NonNull Context appContext, @NonNull String customProperty, @NonNull String defaultValue) {
        return StatConfig.getCustomProperty(appContext, customProperty, defaultValue);
    }

    /**
     * 提交指定个数的事件进行上报
     */
    public void sendEvents(@NonNull Context appContext, int numEvent) {
        // numEvent is passed unchanged to commitEvents.
        StatService.commitEvents(appContext, numEvent);
    }

    /**
     * 将内存中的数据保存到本地数据库
     */
    public void flushData(@NonNull Context appContext) {
        StatService.flushDataToDB(appContext);
    }
}

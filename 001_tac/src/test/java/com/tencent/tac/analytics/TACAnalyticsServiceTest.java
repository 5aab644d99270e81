/*
 * Robolectric tests for the analytics service. Every test starts from a reset library configured
 * with the app's asset config and waits for the launch event. It then calls one group of service
 * methods and checks the lines that StatService writes to the log. The JSON config supplies the
 * AK_JSON key, an INSTANT strategy and a two-minute send period; the app's resources supply a
 * second set, used when the file is hidden.
 */
package com.tencent.tac.analytics;

import static com.tencent.tac.TACTestSupport.assertLogged;
import static com.tencent.tac.TACTestSupport.configureAndLaunch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.webkit.WebView;

import com.tencent.tac.TACApplication;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.option.TACApplicationOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class TACAnalyticsServiceTest {

    private Application app;
    private TACAnalyticsService analytics;

    @Before
    public void setUp() throws Exception {
        TACTestSupport.reset(TACAnalyticsService.class);
        app = RuntimeEnvironment.getApplication();
        configureAndLaunch(app);
        analytics = TACAnalyticsService.getInstance();
    }

    /**
     * Builds a one-entry Properties for the event and user-property calls.
     */
    private static Properties props(String key, String value) {
        Properties properties = new Properties();
        properties.setProperty(key, value);
        return properties;
    }

    @Test
    public void startAppliesTheConfiguredOptionsAndNeedsAnAppKey() throws Exception {
        assertTrue(analytics.isActive());
        // Each fragment in the following loop must also appear somewhere in the logged start
        // output.
        assertLogged("StatService", "start AK_JSON (sdk 3.4.2) config {appKey=AK_JSON, autoMonitorActivityCycle=true, concurrentProcess=true");
        for (String value : new String[]{"debug=true", "installChannel=test-channel", "maxBatchReportCount=5",
                "sendPeriodMinutes=2", "sessionTimeoutMillis=60000", "strategy=INSTANT"}) {
            assertLogged("StatService", value);
        }

        TACTestSupport.reset(TACAnalyticsService.class);
        TACApplicationOptions options = TACApplicationOptions.newDefaultOptions(app);
        // Clearing the key after loading but before configuring makes start refuse to activate.
        options.<TACAnalyticsOptions>sub("analytics").appKey = null;
        TACApplication.configureWithOptions(app, options);
        // start is called directly because the key check happens there; the service must stay
        // inactive and log the reason.
        TACAnalyticsService.getInstance().start(app);
        assertFalse(TACAnalyticsService.getInstance().isActive());
        assertLogged(TACApplication.TAG, "No valid AppKey. Analytics Service cannot work !");
    }

    @Test
    public void optionsComeFromJsonOrResourcesAndDebuggableForcesInstantReports() {
        Context withoutConfigFile = TACTestSupport.withoutConfigFile(app);
        TACAnalyticsOptions fromJson = TACApplicationOptions.newDefaultOptions(app).sub("analytics");
        // The same app is loaded twice: once with its asset file, and once with the assets swapped
        // for the system's, so the file is missing and resources are read.
        TACAnalyticsOptions fromResources = TACApplicationOptions.newDefaultOptions(withoutConfigFile).sub("analytics");
        assertEquals(TACAnalyticsStrategy.INSTANT, fromJson.strategy);
        // The period is held in milliseconds: 120000 here, which start logs as
        // sendPeriodMinutes=2.
        assertEquals(120000L, fromJson.sendPeriodMillis);
        assertEquals("AK_RES", fromResources.appKey);
        assertEquals(45000L, fromResources.sessionTimeout);
        assertEquals(30, fromResources.minBatchReportCount);
        // The resource values switch autoStart off, which is why analytics stays inactive when the
        // file is missing.
        assertFalse(fromResources.isAutoStart());

        // newDefaultOptions re-reads this flag on each call. With the flag cleared, the configured
        // strategies show through: BATCH from JSON and PERIOD from resources. While the app was
        // debuggable, the JSON options read INSTANT.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals(TACAnalyticsStrategy.BATCH, TACApplicationOptions.newDefaultOptions(app).<TACAnalyticsOptions>sub("analytics").strategy);
        assertEquals(TACAnalyticsStrategy.PERIOD, TACApplicationOptions.newDefaultOptions(withoutConfigFile).<TACAnalyticsOptions>sub("analytics").strategy);
    }

    @Test
    public void customEventsAreSentAndNullsRefused() {
        analytics.trackEvent(app, new TACAnalyticsEvent("plain"));
        analytics.trackEvent(app, new TACAnalyticsEvent("buy", props("item", "book")));
        analytics.trackEventDurationBegin(app, new TACAnalyticsEvent("load"));
        analytics.trackEventDurationEnd(app, new TACAnalyticsEvent("load"));
        // 2500 ms is logged as "lasted 2 s", so the duration shows in whole seconds with the
        // remainder dropped.
        analytics.trackEventDuration(app, new TACAnalyticsEvent("play", props("song", "a")), 2500);

        assertLogged("StatService", "event plain null");
        assertLogged("StatService", "event buy {item=book}");
        assertLogged("StatService", "event load null lasted ");
        assertLogged("StatService", "event play {song=a} lasted 2 s");
        try {
            // A null event, like the null context below, is refused with IllegalArgumentException.
            analytics.trackEvent(app, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            analytics.trackEventDuration(null, new TACAnalyticsEvent("play"), 1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pagesAreTrackedByHandAndForEachActivity() {
        analytics.trackPageAppear(app, "home");
        analytics.trackPageDisappear(app, "home");
        analytics.exchangeNewSession(app);
        // setup resumes the activity and pause ends it. Because activity-cycle monitoring is on in
        // the JSON config, each logs a page named after the activity class.
        Robolectric.buildActivity(Activity.class).setup().pause();

        assertLogged("StatService", "page begin home");
        assertLogged("StatService", "page end home");
        assertLogged("StatService", "new session");
        assertLogged("StatService", "page begin android.app.Activity");
        assertLogged("StatService", "page end android.app.Activity");
    }

    @Test
    public void webViewEventsReachTheHybridHandler() {
        WebView webView = new WebView(app);
        analytics.monitorWebViewEvent(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Only stathybrid URLs are claimed, and the part after the scheme is logged as a web
        // event; other URLs return false.
        assertTrue(analytics.handleWebViewUrl(webView, "stathybrid:event?id=open"));
        assertFalse(analytics.handleWebViewUrl(webView, "https://example.com/"));
        analytics.invokeTBSSdkOnUiThread(app);
        assertLogged("StatService", "web event event?id=open");
        assertLogged("StatService", "TBS SDK hooked");
        try {
            analytics.monitorWebViewEvent(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void networkMetricsAreReported() {
        // success(true) is logged as resultType=0, and the other setters appear unchanged in the
        // monitor line.
        analytics.trackNetworkMetrics(app, new TACNetworkMetrics("/login").requestSize(10).responseSize(20)
                .durationMillis(30).returnCode(200).success(true));
        assertLogged("StatService", "app monitor interface=/login, reqSize=10, respSize=20, millis=30, returnCode=200, resultType=0");
    }

    @Test
    public void userPropertiesAreKeptAndReadBack() {
        analytics.setUserProperties(app, props("level", "3"));
        // A second call adds to the stored properties instead of replacing them, so level is still
        // readable.
        analytics.setUserProperties(app, props("vip", "yes"));
        assertEquals("3", analytics.getCustomProperty(app, "level"));
        assertEquals("yes", analytics.getCustomProperty(app, "vip", "no"));
        // An unknown key yields null, or the supplied default when the three-argument form is
        // used.
        assertNull(analytics.getCustomProperty(app, "city"));
        assertEquals("none", analytics.getCustomProperty(app, "city", "none"));
    }

    @Test
    public void eventsAreSentAndFlushed() {
        // The count is passed through to the commit, and flushing writes pending data to the
        // database.
        analytics.sendEvents(app, 7);
        analytics.flushData(app);
        assertLogged("StatService", "commit 7 events");
        assertLogged("StatService", "flush to db");
    }
}

/*
 * Checks the crash service under Robolectric: each case resets the crash and analytics services,
 * configures the app, waits for the service to become active where needed, then drives it through
 * its public calls. Results are read back from log lines under the CrashReport and BuglyLog tags,
 * from a registered handle callback, and from a recording default uncaught-exception handler that
 * is installed before each case and restored after it. The uncaught-crash case resets and
 * relaunches the service to see the previous session's crash.
 */
package com.tencent.tac.crash;

import static com.tencent.tac.TACTestSupport.assertLogged;
import static com.tencent.tac.TACTestSupport.await;
import static com.tencent.tac.TACTestSupport.configureAndLaunch;
import static com.tencent.tac.TACTestSupport.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;
import android.webkit.WebView;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.analytics.TACAnalyticsService;
import com.tencent.tac.option.TACApplicationOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TACCrashServiceTest {

    private Application app;
    /**
     * Saved so tearDown can put back whatever handler was installed before setUp replaced it;
     * otherwise later tests in the same JVM would keep the recorder.
     */
    private Thread.UncaughtExceptionHandler originalHandler;
    /**
     * Errors that reached the recording handler; the crash service's own handler is expected to
     * hand uncaught errors on to it, which the uncaught-crash case checks by identity.
     */
    private final List<Throwable> passedOn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops the service instances a previous case left behind, so each case starts with
        // inactive services.
        TACTestSupport.reset(TACCrashService.class, TACAnalyticsService.class);
        app = RuntimeEnvironment.getApplication();
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Installed before the app is configured, so this recorder is the handler in place when
        // the crash service starts, and it is the one that service later passes errors to.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                passedOn.add(error);
            }
        });
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(originalHandler);
    }

    /**
     * Looked up on every call instead of cached, because reset replaces the instance and the
     * uncaught-crash case uses the service both before and after a reset.
     */
    private static TACCrashService crash() {
        return TACCrashService.getInstance();
    }

    /**
     * Starting is asynchronous, so cases that configure the app themselves poll isActive through
     * await before using the service.
     */
    private static void awaitActive() throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return crash().isActive();
            }
        });
    }

    @Test
    public void startsWithTheConfiguredStrategyDeviceIdAndCallback() throws Exception {
        final List<String> handled = new ArrayList<>();
        TACApplicationOptions options = TACApplicationOptions.newDefaultOptions(app);
        options.<TACCrashOptions>sub("crash").setHandleCallback(new TACCrashHandleCallback() {
            @Override
            public Map<String, String> onCrashUploadKeyValues(int crashType, String name, String message, String stack) {
                // Records the crash type, class name and message, and whether the stack mentions
                // this method; it does, since the reported exception is created inside it.
                handled.add(crashType + " " + name + " " + message + " " + stack.contains("startsWithTheConfigured"));
                return Collections.singletonMap("screen", "home");
            }

            @Override
            public byte[] onCrashUploadBinary(int crashType, String name, String message, String stack) {
                return new byte[3];
            }
        });
        TACApplication.configureWithOptions(app, options);
        awaitActive();

        // The strategy values come from the app's crash configuration, and the device id is the
        // app's id with a TCUD- prefix.
        assertLogged("CrashReport", "init CRASH_APP debug=true strategy{delay=3000, native=false, anr=true, userInfo=true, onceADay=false, device=TCUD-" + TACApplication.getDeviceId() + "}");
        // The console log goes to the crash reporter: info and above only.
        QCloudLogger.i("console", "hello");
        QCloudLogger.d("console", "detail");
        assertLogged("BuglyLog", "console: hello");
        assertFalse(logged("BuglyLog", "console: detail"));

        // A caught exception is reported with crash type 1 and runs the callback synchronously, so
        // handled can be checked at once; the callback's map and three-byte array show up as extra
        // and extraBytes.
        crash().postCatchedException(new IllegalStateException("boom"));
        assertEquals("[1 java.lang.IllegalStateException boom true]", handled.toString());
        assertLogged("CrashReport", "report 1 java.lang.IllegalStateException: boom app=CRASH_APP");
        assertLogged("CrashReport", "extra={screen=home} extraBytes=3");
    }

    @Test
    public void withoutAnAppIdTheServiceStaysInactiveAndKeepsNoConsoleLog() throws Exception {
        // The resource values give the crash options no app id and no console log.
        TACApplication.configure(TACTestSupport.withoutConfigFile(app));
        // With no app id the service never starts, so there is no active state to wait for; the
        // log line is the only sign that configuring has finished.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return logged("tacApp", "No valid AppId. Crash Service cannot work !");
            }
        });

        TACCrashOptions options = TACApplication.options().sub("crash");
        // These values come from the resources even though the service stays inactive.
        assertEquals(2000, options.getReportDelay());
        assertFalse(options.isAnrCrashMonitor());
        assertTrue(options.isNativeCrashMonitor());
        assertFalse(crash().isActive());
        QCloudLogger.i("console", "hello");
        assertFalse(logged("BuglyLog", "console: hello"));
    }

    @Test
    public void userSceneTagAndUserDataAreKept() throws Exception {
        configureAndLaunch(app);
        crash().setUserSceneTag(app, 42);
        crash().putUserData(app, "level", "3");
        crash().putUserData(app, "vip", "yes");
        // removeUserData returns the value it removed, and afterwards the key is gone from
        // lookups, from the key set and from the size.
        assertEquals("yes", crash().removeUserData(app, "vip"));

        assertEquals(42, crash().getUserSceneTag(app));
        assertEquals("3", crash().getUserData(app, "level"));
        assertNull(crash().getUserData(app, "vip"));
        assertEquals("[level]", crash().getAllUserDataKeys(app).toString());
        assertEquals(1, crash().getUserDataSize(app));
        crash().postCatchedException(new RuntimeException("x"));
        // A later report carries the scene tag and the remaining user data.
        assertLogged("CrashReport", "scene=42 userData={level=3}");
    }

    @Test
    public void uncaughtCrashIsReportedPassedOnAndSeenAtTheNextStart() throws Exception {
        configureAndLaunch(app);
        assertTrue(crash().isActive());
        assertFalse(crash().isLastSessionCrash());
        RuntimeException error = new RuntimeException("fatal");

        // Calls whatever is now the default handler, which after launch is the one the crash
        // service installed in place of the recorder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

        // Uncaught errors are reported with crash type 0, against 1 for caught ones.
        assertLogged("CrashReport", "report 0 java.lang.RuntimeException: fatal");
        // The same error object must also reach the previously installed handler.
        assertSame(error, passedOn.get(0));
        // The reset clears the in-memory service, so the last-session flag seen after relaunch has
        // to be kept outside it.
        TACTestSupport.reset(TACCrashService.class, TACAnalyticsService.class);
        configureAndLaunch(app);
        assertTrue(crash().isLastSessionCrash());
    }

    @Test
    public void filteredExceptionsAreNotReported() throws Exception {
        configureAndLaunch(app);
        crash().postCatchedException(new RuntimeException("IgnoredByText here"));
        crash().postCatchedException(new RuntimeException("code Ignored42"));
        // The first two messages match the configured ignore rules and produce no report; the
        // third shares only the word Ignored with them and is still reported.
        crash().postCatchedException(new RuntimeException("Ignored only in part"));

        assertFalse(logged("CrashReport", "report 1 java.lang.RuntimeException: IgnoredByText"));
        assertFalse(logged("CrashReport", "report 1 java.lang.RuntimeException: code Ignored42"));
        assertLogged("CrashReport", "report 1 java.lang.RuntimeException: Ignored only in part");
    }

    @Test
    public void logLevelsJavascriptMonitorAndUserIdReachTheReporter() throws Exception {
        configureAndLaunch(app);
        // Clears earlier output so the BuglyLog lines counted below are exactly the five written
        // by the loop.
        ShadowLog.clear();
        for (TACCrashLogLevel level : TACCrashLogLevel.values()) {
            crash().log(level, "app", level.name());
        }
        List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag("BuglyLog");
        // Each enum level becomes one line at the matching android.util.Log priority, with the
        // message written as tag, colon, text; VERBOSE comes first and ERROR last, in declaration
        // order.
        assertEquals(5, lines.size());
        assertEquals(Log.VERBOSE, lines.get(0).type);
        assertEquals("app: ERROR", lines.get(4).msg);
        assertEquals(Log.ERROR, lines.get(4).type);

        WebView webView = new WebView(app);
        // Enabling the monitor returns true, switches JavaScript on and registers an interface
        // named crashMonitor.
        assertTrue(crash().setJavascriptMonitor(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(webView).getJavascriptInterface("crashMonitor"));

        // A user id bound on the app is carried into later reports.
        TACApplication.bindUserId("user-9");
        crash().postCatchedException(new RuntimeException("x"));
        assertLogged("CrashReport", "user=user-9");
    }
}

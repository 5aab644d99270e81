/*
 * Robolectric tests for how TACApplication handles configuration, the device id and the user id.
 * Each test starts from TACTestSupport.reset, which clears the static configuration, ids,
 * registered services and logs, and renews the analytics singleton. Outcomes are checked mostly
 * through lines written to the log. RecordingService instances register themselves when
 * constructed, so creating one before configure or bindUserId is enough for it to be told about id
 * changes.
 */
package com.tencent.tac;

import static com.tencent.tac.TACTestSupport.assertLogged;
import static com.tencent.tac.TACTestSupport.await;
import static com.tencent.tac.TACTestSupport.configureAndLaunch;
import static com.tencent.tac.TACTestSupport.withoutConfigFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tac.analytics.TACAnalyticsOptions;
import com.tencent.tac.analytics.TACAnalyticsService;
import com.tencent.tac.option.TACApplicationOptions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TACApplicationTest {

    private Application app;

    /** Records the ids that TACApplication hands to a registered service. */
    static class RecordingService extends TACBaseService {
        /**
         * Entries are appended in call order with a user: or device: prefix, so a test can compare
         * the whole sequence as one string.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        protected void onUserIdChanged(Context context, String userId) {
            calls.add("user:" + userId);
        }

        @Override
        protected void onDeviceIdChanged(Context context, String deviceId) {
            calls.add("device:" + deviceId);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Renews the analytics singleton so that its active flag and its registration start fresh
        // in every test.
        TACTestSupport.reset(TACAnalyticsService.class);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void configureReadsTheConfigFileOnceAndStartsServices() throws Exception {
        // Returns only once the app_launched event is logged, so service start-up has already run.
        configureAndLaunch(app);

        TACAnalyticsOptions options = TACApplication.options().sub("analytics");
        assertEquals("AK_JSON", options.getAppKey());
        // A name with no loaded options yields null.
        assertNull(TACApplication.options().sub("messaging"));
        assertSame(app, TACApplication.getAppContext());
        assertLogged("StatService", "event config_loaded {from=json}");
        assertLogged("StatService", "start AK_JSON");
        assertLogged(TACApplication.TAG, "Boot Up : com.tencent.tac.analytics.TACAnalyticsService");
        assertTrue(TACAnalyticsService.getInstance().isActive());

        TACApplicationOptions first = TACApplication.options();
        // Both later configure calls are ignored: the first options object stays, and a warning is
        // logged.
        TACApplication.configure(app);
        TACApplication.configureWithOptions(app, TACApplicationOptions.newDefaultOptions(app));
        assertSame(first, TACApplication.options());
        assertLogged(TACApplication.TAG, "App options is already configured yet.");
    }

    @Test
    public void configureWithGivenOptionsAppliesTheirSetters() throws Exception {
        TACApplicationOptions options = TACApplicationOptions.newDefaultOptions(app);
        // Setters applied before configureWithOptions reach the service when it starts, as the
        // logged channel and session timeout show.
        options.<TACAnalyticsOptions>sub("analytics").sessionTimeoutMillis(90000).setChannel("given");

        TACApplication.configureWithOptions(app, options);
        // The service starts asynchronously, so the test idles the main looper until the service
        // is active.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TACAnalyticsService.getInstance().isActive();
            }
        });

        assertSame(options, TACApplication.options());
        assertLogged("StatService", "installChannel=given");
        assertLogged("StatService", "sessionTimeoutMillis=90000");
    }

    @Test
    public void deviceIdIsFetchedThenCachedAndServicesAreTold() throws Exception {
        // Registered before configure, so it is told when the device id first arrives.
        RecordingService service = new RecordingService();
        TACApplication.configure(app);
        final AtomicReference<String> completed = new AtomicReference<>();
        // This continuation runs on the UI thread, which await drives by idling the main looper.
        TACApplication.continueWhenDeviceIdCompleteOnUiThread(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) {
                completed.set(task.getResult());
                return null;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return completed.get() != null;
            }
        });

        String id = TACApplication.getDeviceId();
        assertEquals(id, completed.get());
        assertEquals("device:" + id, service.calls.get(0));

        // The next start finds the id cached and completes at once, without telling services.
        TACTestSupport.reset(TACAnalyticsService.class);
        service = new RecordingService();
        TACApplication.configure(app);
        // reset cleared the deviceId field and the service list, yet the same id is returned right
        // after configure, so it is kept somewhere that reset does not touch.
        assertEquals(id, TACApplication.getDeviceId());
        final AtomicReference<String> onExecutor = new AtomicReference<>();
        // With the id already known, the continuation runs on the given executor, and the new
        // service receives no device call.
        TACApplication.continueWhenDeviceIdComplete(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) {
                onExecutor.set(task.getResult());
                return null;
            }
        }, TaskExecutors.COMMAND_EXECUTOR);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return onExecutor.get() != null;
            }
        });
        assertEquals(id, onExecutor.get());
        assertTrue(service.calls.isEmpty());
    }

    @Test
    public void servicesStartOnlyWhenEnabledAndLaunchIsReported() throws Exception {
        // The resource values disable analytics.
        configureAndLaunch(withoutConfigFile(app));

        // Without the asset file the resource values are used and reported as from=xml. Their
        // autoStart setting keeps analytics inactive, while the launch is still reported.
        assertLogged("StatService", "event config_loaded {from=xml}");
        assertLogged(TACApplication.TAG, "AutoStart com.tencent.tac.analytics.TACAnalyticsService is Disabled.");
        assertFalse(TACAnalyticsService.getInstance().isActive());
    }

    @Test
    public void userIdNotifiesEveryServiceAndEmptyIdFallsBackToDeviceId() throws Exception {
        RecordingService first = new RecordingService();
        RecordingService second = new RecordingService();
        // Seeds the device id that an empty user id falls back to, without configuring the app.
        TACTestSupport.setStatic(TACApplication.class, "deviceId", "device-0");

        TACApplication.bindUserId("user-1");
        TACApplication.useOpenId("open-2");
        TACApplication.bindUserId("");

        // useOpenId is reported like a user id. The empty id is passed on as the device id, yet
        // getCurrentUserId keeps the empty string.
        assertEquals("[user:user-1, user:open-2, device:device-0]", first.calls.toString());
        // Every registered service sees the same sequence.
        assertEquals(first.calls, second.calls);
        assertEquals("", TACApplication.getCurrentUserId());
    }

    @Test
    public void libraryLifecycleEventsCarryTheSdkReportTarget() throws Exception {
        TACAppTracker.trackServiceActive("storage");
        // No service_active event is logged before configure.
        assertFalse(TACTestSupport.logged("StatService", "service_active"));

        TACApplication.configure(app);
        TACAppTracker.trackServiceActive("storage");
        TACAppTracker.trackEvent(app, "custom", null);

        // After configure, library events carry the SDK's own app key, channel and version rather
        // than the app's AK_JSON key, and custom trackEvent calls go to the same target.
        assertLogged("StatService", "event service_active {name=storage} to [appKey=YOUR_MTA_APP_KEY, channel=TAC_SDK, version=1.2.3, immediately=true]");
        assertLogged("StatService", "event custom to [appKey=YOUR_MTA_APP_KEY");
    }
}

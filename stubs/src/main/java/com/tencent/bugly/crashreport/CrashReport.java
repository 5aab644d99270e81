/*
 * Stand-in for the crash-reporting SDK. initCrashReport installs a default uncaught-exception
 * handler; each crash, and each exception given to postCatchedException, is checked against the
 * filters, handed to the strategy's callback and logged under the tag CrashReport as the report
 * it would send. An uncaught crash leaves a mark in the app's preferences, so that the next
 * initCrashReport finds isLastSessionCrash true, and then goes on to the handler that was there
 * before. The user id, scene tag and user data are kept for the reports.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class CrashReport {

    private static final String TAG = "CrashReport";
    private static final int JAVA_CRASH = 0;
    private static final int JAVA_CATCH = 1;

    private static String appId;
    private static UserStrategy strategy;
    private static SharedPreferences marks;
    private static boolean lastSessionCrash;
    private static long sessionIntervalMills;
    private static String crashFilter;
    private static String crashRegularFilter;
    private static String userId;
    private static int userSceneTag;
    private static final Map<String, String> userData = new TreeMap<>();

    public static abstract class CrashHandleCallback {

        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }

        public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }

    public static class UserStrategy {
        private long appReportDelay;
        /**
         * These flags only reach toString, since only a Java uncaught-exception handler is
         * installed here, whereas the real SDK also watches native crashes and ANRs when they are
         * enabled.
         */
        private boolean nativeCrashMonitor = true;
        private boolean anrCrashMonitor = true;
        private boolean userInfo = true;
        private boolean recordUserInfoOnceADay;
        private String deviceId;
        private CrashHandleCallback callback;

        public UserStrategy(Context context) {
        }

        public void setAppReportDelay(long delay) {
            appReportDelay = delay;
        }

        public void setEnableNativeCrashMonitor(boolean enable) {
            nativeCrashMonitor = enable;
        }

        public void setEnableANRCrashMonitor(boolean enable) {
            anrCrashMonitor = enable;
        }

        public void setEnableUserInfo(boolean enable) {
            userInfo = enable;
        }

        public void setRecordUserInfoOnceADay(boolean once) {
            recordUserInfoOnceADay = once;
        }

        public void setDeviceID(String deviceId) {
            this.deviceId = deviceId;
        }

        public void setCrashHandleCallback(CrashHandleCallback callback) {
            this.callback = callback;
        }

        @Override
        public String toString() {
            return "delay=" + appReportDelay + ", native=" + nativeCrashMonitor + ", anr=" + anrCrashMonitor
                    + ", userInfo=" + userInfo + ", onceADay=" + recordUserInfoOnceADay + ", device=" + deviceId;
        }
    }

    public static synchronized void initCrashReport(Context context, String appId, boolean debug, UserStrategy strategy) {
        CrashReport.appId = appId;
        CrashReport.strategy = strategy;
        marks = context.getApplicationContext().getSharedPreferences("crash_report", Context.MODE_PRIVATE);
        lastSessionCrash = marks.getBoolean("crashed", false);
        marks.edit().remove("crashed").commit();

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                report(JAVA_CRASH, error);
                marks.edit().putBoolean("crashed", true).commit();
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
        Log.i(TAG, "init " + appId + " debug=" + debug + " strategy{" + strategy + "}");
    }

    public static void postCatchedException(Throwable error) {
        report(JAVA_CATCH, error);
    }

    private static void report(int crashType, Throwable error) {
        if (strategy == null) {
            Log.w(TAG, "not initialized, dropped " + error);
            return;
        }
        String stack = Log.getStackTraceString(error);
        if ((crashFilter != null && stack.contains(crashFilter))
                || (crashRegularFilter != null && Pattern.compile(crashRegularFilter).matcher(stack).find())) {
            Log.i(TAG, "filtered " + error);
            return;
        }
        String type = error.getClass().getName();
        Map<String, String> extra = null;
        byte[] extraData = null;
        if (strategy.callback != null) {
            extra = strategy.callback.onCrashHandleStart(crashType, type, error.getMessage(), stack);
            extraData = strategy.callback.onCrashHandleStart2GetExtraDatas(crashType, type, error.getMessage(), stack);
        }
        synchronized (CrashReport.class) {
            Log.i(TAG, "report " + crashType + " " + type + ": " + error.getMessage() + " app=" + appId
                    + " device=" + strategy.deviceId + " user=" + userId + " scene=" + userSceneTag
                    + " userData=" + userData + " extra=" + extra
                    + " extraBytes=" + (extraData == null ? 0 : extraData.length));
        }
    }

    public static boolean isLastSessionCrash() {
        return lastSessionCrash;
    }

    public static void setSessionIntervalMills(long mills) {
        sessionIntervalMills = mills;
    }

    public static void setCrashFilter(String filter) {
        crashFilter = filter;
    }

    public static void setCrashRegularFilter(String regularFilter) {
        crashRegularFilter = regularFilter;
    }

    public static synchronized void setUserId(Context context, String id) {
        userId = id;
    }

    public static synchronized void setUserSceneTag(Context context, int tag) {
        userSceneTag = tag;
    }

    public static synchronized int getUserSceneTagId(Context context) {
        return userSceneTag;
    }

    public static synchronized void putUserData(Context context, String key, String value) {
        userData.put(key, value);
    }

    public static synchronized String getUserData(Context context, String key) {
        return userData.get(key);
    }

    public static synchronized String removeUserData(Context context, String key) {
        return userData.remove(key);
    }

    public static synchronized Set<String> getAllUserDataKeys(Context context) {
        return new java.util.TreeSet<>(userData.keySet());
    }

    public static synchronized int getUserDatasSize(Context context) {
        return userData.size();
    }

    /**
     * Enables JavaScript and adds the bridge "crashMonitor", through which the page reports its
     * errors.
     */
    public static boolean setJavascriptMonitor(WebView webView, boolean autoInject) {
        // autoInject is ignored and no script is injected, so only a page that calls
        // crashMonitor.reportJSException itself reports anything; the real SDK injects its own
        // monitoring script when autoInject is true.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void reportJSException(String error) {
                Log.i(TAG, "report javascript " + error + " app=" + appId);
            }
        }, "crashMonitor");
        return true;
    }
}

/*
 * Stand-in for the cloud SDK's HTTP client: turns requests into tasks that do real HTTP through
 * OkHttp. The system property qcloud.http.redirect (or the environment variable
 * QCLOUD_HTTP_REDIRECT), e.g. http://127.0.0.1:8080, sends every request to that address
 * instead of the real host, keeping the real host in the Host header.
 */
package com.tencent.qcloud.core.http;

import android.util.Log;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class QCloudHttpClient {

    static final String TAG = "QCloudHttp";

    private static final QCloudHttpClient DEFAULT = new QCloudHttpClient();

    final OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final Set<String> verifiedHosts = new CopyOnWriteArraySet<>();
    volatile boolean debuggable;

    public static QCloudHttpClient getDefault() {
        return DEFAULT;
    }

    public void addVerifiedHost(String hostPattern) {
        verifiedHosts.add(hostPattern);
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public <T> HttpTask<T> resolveRequest(HttpRequest<T> request) {
        return new HttpTask<>(this, request, null);
    }

    public <T> HttpTask<T> resolveRequest(QCloudHttpRequest<T> request, QCloudCredentialProvider credentialProvider) {
        return new HttpTask<>(this, request, credentialProvider);
    }

    /** The address that stands in for every host, or null to use the real hosts. */
    static String redirect() {
        String redirect = System.getProperty("qcloud.http.redirect");
        if (redirect == null || redirect.isEmpty()) {
            redirect = System.getenv("QCLOUD_HTTP_REDIRECT");
        }
        return redirect == null || redirect.isEmpty() ? null : redirect;
    }

    void log(String message) {
        if (debuggable) {
            Log.d(TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }
}

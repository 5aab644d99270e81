/*
 * Stand-in for the cloud SDK's HTTP task. schedule() runs the exchange on a background executor;
 * every completed exchange goes to onSuccess with its HttpResult (2xx or not), an I/O failure to
 * onFailure with a client exception. Listeners are called on the observeOn executor, progress
 * while the body is sent; a listener added late gets the outcome, or the progress so far, at once. A cancelled task stops and calls no listener afterwards. Requests
 * whose signer is "CosXmlSigner" are signed with the credential provider's keys: the header
 * Authorization is "ak=<secret id>&time=<start>;<end>&signature=<hex HMAC-SHA1 with the secret
 * key of method, path, host and time, each on its own line>", and temporary keys add their
 * session token as x-cos-security-token.
 */
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudCredentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

public class HttpTask<T> {

    private static final Executor DIRECT = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final QCloudHttpClient client;
    private final HttpRequest<T> request;
    private final QCloudCredentialProvider credentialProvider;
    private final List<QCloudResultListener<HttpResult<T>>> resultListeners = new CopyOnWriteArrayList<>();
    private final List<QCloudProgressListener> progressListeners = new CopyOnWriteArrayList<>();
    private volatile Executor observer = DIRECT;
    private volatile boolean cancelled;
    private volatile Call call;
    private volatile HttpResult<T> result;
    private volatile QCloudClientException exception;
    private boolean ended;
    private volatile long[] lastProgress;

    HttpTask(QCloudHttpClient client, HttpRequest<T> request, QCloudCredentialProvider credentialProvider) {
        this.client = client;
        this.request = request;
        this.credentialProvider = credentialProvider;
    }

    public HttpTask<T> schedule() {
        TaskExecutors.COMMAND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    executeNow();
                } catch (QCloudClientException e) {
                    // kept in exception and handed to the listeners
                }
            }
        });
        return this;
    }

    /**
     * Runs the exchange on the calling thread and hands its outcome to the listeners, as schedule
     * does on its executor.
     */
    public HttpResult<T> executeNow() throws QCloudClientException {
        try {
            result = exchange();
            deliver();
            return result;
        } catch (QCloudClientException e) {
            exception = e;
            deliver();
            throw e;
        }
    }

    public HttpTask<T> observeOn(Executor executor) {
        observer = executor;
        return this;
    }

    public void cancel() {
        cancelled = true;
        Call running = call;
        if (running != null) {
            running.cancel();
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isSuccessful() {
        HttpResult<T> done = result;
        return done != null && done.isSuccessful();
    }

    public HttpResult<T> getResult() {
        return result;
    }

    public QCloudClientException getException() {
        return exception;
    }

    public HttpTask<T> addResultListener(QCloudResultListener<HttpResult<T>> listener) {
        boolean late;
        synchronized (this) {
            resultListeners.add(listener);
            late = ended;
        }
        if (late) {
            deliverTo(java.util.Collections.singletonList(listener));
        }
        return this;
    }

    public void removeResultListener(QCloudResultListener<HttpResult<T>> listener) {
        resultListeners.remove(listener);
    }

    public List<QCloudResultListener<HttpResult<T>>> getAllResultListeners() {
        return new ArrayList<>(resultListeners);
    }

    public HttpTask<T> addProgressListener(final QCloudProgressListener listener) {
        progressListeners.add(listener);
        final long[] sent = lastProgress;
        if (sent != null) {
            observer.execute(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled && progressListeners.contains(listener)) {
                        listener.onProgress(sent[0], sent[1]);
                    }
                }
            });
        }
        return this;
    }

    public void removeProgressListener(QCloudProgressListener listener) {
        progressListeners.remove(listener);
    }

    public List<QCloudProgressListener> getAllProgressListeners() {
        return new ArrayList<>(progressListeners);
    }

    public void removeAllListeners() {
        resultListeners.clear();
        progressListeners.clear();
    }

    private void deliver() {
        List<QCloudResultListener<HttpResult<T>>> listeners;
        synchronized (this) {
            ended = true;
            listeners = new ArrayList<>(resultListeners);
        }
        deliverTo(listeners);
    }

    private void deliverTo(final List<QCloudResultListener<HttpResult<T>>> listeners) {
        observer.execute(new Runnable() {
            @Override
            public void run() {
                for (QCloudResultListener<HttpResult<T>> listener : listeners) {
                    if (cancelled) {
                        return;
                    }
                    if (!resultListeners.contains(listener)) {
                        continue;
                    }
                    if (result != null) {
                        listener.onSuccess(result);
                    } else {
                        listener.onFailure(exception, null);
                    }
                }
            }
        });
    }

    private void progress(final long complete, final long target) {
        lastProgress = new long[]{complete, target};
        observer.execute(new Runnable() {
            @Override
            public void run() {
                for (QCloudProgressListener listener : progressListeners) {
                    if (cancelled) {
                        return;
                    }
                    listener.onProgress(complete, target);
                }
            }
        });
    }

    private HttpResult<T> exchange() throws QCloudClientException {
        if (cancelled) {
            throw new QCloudClientException("canceled");
        }
        String redirect = QCloudHttpClient.redirect();
        HttpUrl.Builder url = (redirect != null ? HttpUrl.get(redirect).newBuilder()
                : new HttpUrl.Builder().scheme(request.scheme).host(request.host));
        String path = request.path.startsWith("/") ? request.path.substring(1) : request.path;
        url.encodedPath("/").addPathSegments(path);
        for (Map.Entry<String, String> query : request.queries.entrySet()) {
            url.addQueryParameter(query.getKey(), query.getValue());
        }
        Request.Builder builder = new Request.Builder().url(url.build()).header("Host", request.host);
        for (String[] header : request.headers) {
            builder.addHeader(header[0], header[1]);
        }
        sign(builder);
        builder.method(request.method, requestBody());

        try {
            call = client.okHttpClient.newCall(builder.build());
            if (cancelled) {
                call.cancel();
            }
            Response response = call.execute();
            try {
                Object content;
                InputStream body = response.body().byteStream();
                if (response.isSuccessful() && request.converter != null) {
                    content = request.converter.convert(body);
                } else {
                    content = response.body().string();
                }
                client.log(request.method + " " + request.host + "/" + path + " -> " + response.code());
                return new HttpResult<>(response.code(), response.message(), response.headers().toMultimap(), content);
            } finally {
                response.close();
            }
        } catch (IOException e) {
            client.log(request.method + " " + request.host + "/" + path + " failed: " + e);
            throw new QCloudClientException(cancelled ? "canceled" : e.toString(), e);
        }
    }

    private RequestBody requestBody() throws QCloudClientException {
        final RequestBodySerializer body = request.body;
        if (body == null) {
            return "POST".equals(request.method) || "PUT".equals(request.method) ? RequestBody.create(null, new byte[0]) : null;
        }
        final long length;
        try {
            length = body.contentLength();
        } catch (IOException e) {
            throw new QCloudClientException("cannot read the body: " + e, e);
        }
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType == null ? null : MediaType.parse(body.contentType);
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                InputStream in = body.open();
                try {
                    byte[] buffer = new byte[8192];
                    long sent = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        sink.write(buffer, 0, n);
                        sent += n;
                        progress(sent, length);
                    }
                } finally {
                    in.close();
                }
            }
        };
    }

    /**
     * Builds its own short Authorization of ak, time and a hex HMAC-SHA1 signature. Tencent
     * Cloud's COS request signing instead sends q-sign-algorithm, q-ak, q-sign-time, q-key-time,
     * q-header-list, q-url-param-list and q-signature fields, so these headers would not pass that
     * service's check.
     */
    private void sign(Request.Builder builder) throws QCloudClientException {
        if (!(request instanceof QCloudHttpRequest) || credentialProvider == null) {
            return;
        }
        QCloudHttpRequest<T> signed = (QCloudHttpRequest<T>) request;
        if (!"CosXmlSigner".equals(signed.signerType)) {
            return;
        }
        QCloudCredentials credentials = credentialProvider.getCredentials();
        long start = System.currentTimeMillis() / 1000;
        String time = start + ";" + (start + signed.signSourceProvider.getDuration());
        String path = request.path.startsWith("/") ? request.path : "/" + request.path;
        String signature = hmacSha1(credentials.getSecretKey(), request.method + "\n" + path + "\n" + request.host + "\n" + time);
        builder.header("Authorization", "ak=" + credentials.getSecretId() + "&time=" + time + "&signature=" + signature);
        if (credentials.getSessionToken() != null) {
            builder.header("x-cos-security-token", credentials.getSessionToken());
        }
    }

    /** Lower-case hex of HMAC-SHA1; the stand-in server checks signatures with it too. */
    public static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Wraps one HTTP request against a storage bucket for a storage reference. Subclasses implement
 * enqueue, build a request with newRequest, and pass it to scheduleRequest or resolveRequest,
 * which assign httpTask from the service. Cancel and every listener method delegate to that
 * httpTask, so they must be called only after one of those two methods has run. App listeners are
 * wrapped in TACStorageTaskResultForwarder objects, which receive the HTTP callbacks and call the
 * app listener with TACStorageTaskSnapshot values.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.task.TaskExecutors;

import java.util.List;

/**
 * A Storage Task used to manage uploads and downloads.
 *
 * @param <T> the result type of the underlying HTTP request.
 */
abstract public class TACStorageTask<T> {

    final static String X_WWW_FORM_URLENCODE = "application/x-www-form-urlencoded";

    private final TACStorageReference reference;
    private final TACStorageService service;
    private final TACStorageMetadata metadata;
    /**
     * Null until scheduleRequest or resolveRequest assigns it; every delegating method
     * dereferences it.
     */
    private HttpTask<T> httpTask;

    protected TACStorageTask(TACStorageService service, TACStorageReference reference) {
        this.reference = reference;
        this.service = service;
        // Built from an empty builder, so it holds no values taken from the service or reference.
        this.metadata = new TACStorageMetadata.Builder().build();
    }

    public TACStorageReference getReference() {
        return reference;
    }

    public TACStorageService getService() {
        return service;
    }

    public TACStorageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Cancels the operation.
     */
    public void cancel() {
        httpTask.cancel();
    }

    /**
     * The <code>TACStorageTask</code> result listener.
     *
     * @param listener this listener is called from the application's UI thread when the task was scheduled
     * @return current task.
     */
    public TACStorageTask<T> addResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {

        // The forwarder keeps both this task and the app listener, which lets the listener receive
        // a TACStorageTaskSnapshot in place of the raw HttpResult.
        httpTask.addResultListener(new TACStorageTaskResultForwarder<T>(this, listener));
        return this;
    }

    /**
     * Remove a result listener previously added with {@link #addResultListener}.
     */
    public TACStorageTask<T> removeResultListener(StorageResultListener<TACStorageTaskSnapshot> listener) {
        List<QCloudResultListener<HttpResult<T>>> resultListeners = httpTask.getAllResultListeners();

        for (QCloudResultListener<HttpResult<T>> resultListener : resultListeners) {
            // Matches by reference identity on the wrapped listener and removes only the first
            // match. The cast assumes every result listener on httpTask was added through
            // addResultListener.
            if (((TACStorageTaskResultForwarder) resultListener).getResultListener() == listener) {
                httpTask.removeResultListener(resultListener);
                return this;
            }
        }
        return this;
    }

    /**
     * Removes all listeners.
     */
    public void removeAllListeners() {
        httpTask.removeAllListeners();
    }

    /**
     * Register a listener to upload progress.
     * <p>{@link StorageProgressListener} will be called with the {@link TACStorageTaskSnapshot} when has
     * progress.
     *
     * @param listener this listener is called from the application's UI thread when the task was scheduled
     * @return current task .
     */
    public TACStorageTask<T> addUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        // Progress listeners use the same forwarder type as result listeners, so removal can
        // unwrap them the same way.
        httpTask.addProgressListener(new TACStorageTaskResultForwarder<T>(this, listener));
        return this;
    }

    /**
     * Remove the callback for {@link StorageProgressListener}.
     */
    public TACStorageTask<T> removeUploadListener(StorageProgressListener<TACStorageTaskSnapshot> listener) {
        List<QCloudProgressListener> progressListenerList = httpTask.getAllProgressListeners();
        for (QCloudProgressListener qCloudProgressListener : progressListenerList) {
            // Same identity match as in removeResultListener, applied to the progress listener
            // held by each forwarder.
            if (((TACStorageTaskResultForwarder) qCloudProgressListener).getProgressListener() == listener) {
                httpTask.removeProgressListener(qCloudProgressListener);
                break;
            }
        }
        return this;
    }

    abstract void enqueue();

    void scheduleRequest(QCloudHttpRequest<T> httpRequest) {
        httpTask = this.getService().schedule(httpRequest);
        // Callbacks are moved onto the UI thread here only; resolveRequest does not do this.
        httpTask.observeOn(TaskExecutors.UI_THREAD_EXECUTOR);
    }

    void resolveRequest(QCloudHttpRequest<T> httpRequest) {
        httpTask = this.getService().resolveRequest(httpRequest);
    }

    HttpTask<T> getHttpTask() {
        return httpTask;
    }

    QCloudHttpRequest.Builder<T> newRequest() {
        String host = getHost();
        return new QCloudHttpRequest.Builder<T>()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-" + BuildConfig.VERSION_NAME)
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600));
    }

    <TType> QCloudHttpRequest.Builder<TType> newRequest(Class<TType> cls) {
        // Same settings as the untyped overload; cls only fixes the result type parameter and is
        // not otherwise read.
        String host = getHost();

        return new QCloudHttpRequest.Builder<TType>()
                .scheme("https")
                .host(host)
                .tag("tac-storage")
                .userAgent("tac-storage-" + BuildConfig.VERSION_NAME)
                .setUseCache(false)
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider(600));
    }

    private String getHost() {
        String bucket = service.getBucket();
        String ownerPrefix = service.getAppId();
        String regionPrefix = service.getRegion();
        String ownerDomain = "myqcloud.com";
        // Adds the app id suffix only when it is absent. For example, bucket "photos", app id
        // "123" and region "ap-guangzhou" give "photos-123.cos.ap-guangzhou.myqcloud.com". A
        // bucket already named "photos-123" stays as it is.
        if (!bucket.endsWith("-" + ownerPrefix)) {
            bucket += "-" + ownerPrefix;
        }
        return bucket + ".cos." + regionPrefix + "." + ownerDomain;
    }
}

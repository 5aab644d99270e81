/*
 * Base for every storage transfer. Subclasses build a signed HTTPS request in their constructor,
 * then execute hands it to the service and stores the resulting HttpTask. All listener, cancel and
 * status methods act on that stored HttpTask, so they can only be used after executeRequest,
 * prepareRequest or bindTask has set it. Listeners are wrapped so they receive snapshots of this
 * task, and results are delivered on the UI thread.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.task.TaskExecutors;

public abstract class TACStorageTask<T> {
    private final TACStorageMetadata metadata;
    private final TACStorageReference reference;
    private final TACStorageService service;

    private HttpTask<T> httpTask;

    protected TACStorageTask(TACStorageService service, TACStorageReference reference){
        this.reference = reference;
        this.service = service;
        // Base tasks carry empty metadata; TACStorageUploadTask keeps its own and overrides
        // getMetadata.
        metadata = new TACStorageMetadata.Builder().build();
    }

    public TACStorageReference getReference() {
        return reference;
    }

    public TACStorageService getService() {
        return service;
    }

    public TACStorageMetadata getMetadata(){
        return metadata;
    }

    public void cancel(){
        this.httpTask.cancel();
    }

    public TACStorageTask<T> addResultListener(StorageResultListener<TACStorageTaskSnapshot> resultListener){
        this.httpTask.addResultListener(new StorageListenerWrapper<>(this, resultListener));
        return this;
    }

    public TACStorageTask<T> removeResultListener(StorageResultListener<TACStorageTaskSnapshot> resultListener){
        for(QCloudResultListener<HttpResult<T>> l : httpTask.getAllResultListeners()){
            // Each registered listener is taken to be a StorageListenerWrapper added by
            // addResultListener. The wrapped listener is matched by identity, and only the first
            // match is removed.
            if(((StorageListenerWrapper<?>) l).getResultListener() == resultListener){
                this.httpTask.removeResultListener(l);
                break;
            }
        }
        return this;
    }

    public void removeAllListeners(){
        this.httpTask.removeAllListeners();
    }

    public TACStorageTask<T> addProgressListener(StorageProgressListener<TACStorageTaskSnapshot> progressListener){
        this.httpTask.addProgressListener(new StorageListenerWrapper<>(this, progressListener));
        return this;
    }

    public TACStorageTask<T> removeProgressListener(StorageProgressListener<TACStorageTaskSnapshot> progressListener){
        // Matching works as in removeResultListener, over the progress listeners.
        for(QCloudProgressListener p : httpTask.getAllProgressListeners()){
            if(((StorageListenerWrapper<?>) p).getProgressListener() == progressListener) {
                this.httpTask.removeProgressListener(p);
                break;
            }
        }
        return this;
    }

    abstract void execute();

    void executeRequest(QCloudHttpRequest<T> request){
        this.httpTask = getService().scheduleRequest(request);

        this.httpTask.observeOn(TaskExecutors.UI_THREAD_EXECUTOR); // Make sure the result will post in ui thread
    }

    /**
     * Resolves the request without scheduling it, leaving the caller to start the HttpTask.
     */
    void prepareRequest(QCloudHttpRequest<T> request){
        this.httpTask = getService().resolveRequest(request);
    }

    /**
     * Binds a task that has already run; the subclass hands its answer to the listeners.
     */
    void bindTask(HttpTask<T> task){
        this.httpTask = task;
    }

    HttpTask<T> getHttpTask(){
        return httpTask;
    }

    /**
     * The Host header and signer are fixed here, so every builder from this method is signed for
     * the bucket host; callers then add the method, path and body.
     */
    QCloudHttpRequest.Builder<T> newRequestBuilder(){
        String host = getHost();
        return new QCloudHttpRequest.Builder<T>()
                .scheme("https").host(host).tag("tac-storage").userAgent("tac-storage-1.3.0")
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider().setDuration(600L));
    }

    <TType> QCloudHttpRequest.Builder<TType> newRequestBuilderFor(Class<TType> clazz){
        // Same setup as newRequestBuilder, but typed by the given class, for requests whose result
        // type differs from T.
        String host = getHost();
        return new QCloudHttpRequest.Builder<TType>()
                .scheme("https").host(host).tag("tac-storage").userAgent("tac-storage-1.3.0")
                .addHeader("Host", host)
                .signer("CosXmlSigner", new COSXmlSignSourceProvider().setDuration(600L));
    }

    /**
     * For bucket "photos-123" in region "r1" this gives "photos-123.cos.r1.myqcloud.com"; the
     * snapshot's remote URL uses the same host.
     */
    String getHost(){
        return getService().getBucket() + ".cos." + getService().getRegion() + "." + "myqcloud.com";
    }
}

/*
 * Adapts one storage listener, either a result or a progress listener, to the http task's
 * callbacks. It builds a fresh snapshot of the storage task for each call and, for a multipart
 * upload, stamps it with the upload id current at that moment.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudProgressListener;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpResult;

/**
 * Hands the http task's callbacks to a storage listener as snapshots of the storage task. A
 * completed exchange whose status is not 2xx is a failure; its snapshot's getError reads the
 * server's error.
 */
class StorageListenerWrapper<T> implements QCloudResultListener<HttpResult<T>>, QCloudProgressListener {

    private final TACStorageTask<T> task;
    private final StorageResultListener<TACStorageTaskSnapshot> resultListener;
    private final StorageProgressListener<TACStorageTaskSnapshot> progressListener;

    /**
     * A wrapper holds one listener, so it must be registered only for that kind of callback. Here
     * onProgress would throw on the null progressListener.
     */
    StorageListenerWrapper(TACStorageTask<T> task, StorageResultListener<TACStorageTaskSnapshot> resultListener) {
        this.task = task;
        this.resultListener = resultListener;
        this.progressListener = null;
    }

    /**
     * Here onSuccess and onFailure would throw on the null resultListener.
     */
    StorageListenerWrapper(TACStorageTask<T> task, StorageProgressListener<TACStorageTaskSnapshot> progressListener) {
        this.task = task;
        this.resultListener = null;
        this.progressListener = progressListener;
    }

    StorageResultListener<TACStorageTaskSnapshot> getResultListener() {
        return resultListener;
    }

    StorageProgressListener<TACStorageTaskSnapshot> getProgressListener() {
        return progressListener;
    }

    @Override
    public void onSuccess(HttpResult<T> result) {
        // onSuccess means only that the exchange finished. A refused step bound by
        // MultipartUploadTask.finish arrives here with a non-2xx result and is reported as a
        // failure.
        if (result.isSuccessful()) {
            resultListener.onSuccess(withUploadId(new TACStorageTaskSnapshot(task)));
        } else {
            resultListener.onFailure(withUploadId(new TACStorageTaskSnapshot(task)));
        }
    }

    @Override
    public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
        // When both exceptions are given, the client one wins.
        Exception error = clientException != null ? clientException : serviceException;
        resultListener.onFailure(withUploadId(new TACStorageTaskSnapshot(task, error)));
    }

    @Override
    public void onProgress(long complete, long target) {
        progressListener.onProgress(withUploadId(new TACStorageTaskSnapshot(task, complete, target)));
    }

    private TACStorageTaskSnapshot withUploadId(TACStorageTaskSnapshot snapshot) {
        // Read at callback time, so the id is present once initiate has answered or an id was
        // given, failure snapshots included; that is what lets a caller resume.
        if (task instanceof MultipartUploadTask) {
            snapshot.setUploadId(((MultipartUploadTask) task).getUploadId());
        }
        return snapshot;
    }
}

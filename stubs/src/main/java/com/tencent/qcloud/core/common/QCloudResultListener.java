/*
 * Stand-in for the cloud SDK's result callback.
 */
package com.tencent.qcloud.core.common;

public interface QCloudResultListener<T> {

    void onSuccess(T result);

    void onFailure(QCloudClientException clientException, QCloudServiceException serviceException);
}

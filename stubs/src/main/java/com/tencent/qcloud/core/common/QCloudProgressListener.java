/*
 * Stand-in for the cloud SDK's progress callback: bytes done out of the total.
 */
package com.tencent.qcloud.core.common;

public interface QCloudProgressListener {

    void onProgress(long complete, long target);
}

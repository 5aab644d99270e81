/*
 * Stand-in for the cloud SDK's source of the keys that sign requests; called on a background
 * thread before each signed request.
 */
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;

public interface QCloudCredentialProvider {

    QCloudCredentials getCredentials() throws QCloudClientException;
}

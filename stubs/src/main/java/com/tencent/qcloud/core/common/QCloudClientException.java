/*
 * Stand-in for the cloud SDK's client-side failure (I/O, missing credentials, bad input).
 */
package com.tencent.qcloud.core.common;

public class QCloudClientException extends Exception {

    public QCloudClientException(String message) {
        super(message);
    }

    public QCloudClientException(String message, Throwable cause) {
        super(message, cause);
    }
}

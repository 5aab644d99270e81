/*
 * Stand-in for the cloud SDK's failure answered by a service: its error code, message and
 * request id.
 */
package com.tencent.qcloud.core.common;

public class QCloudServiceException extends Exception {

    private String errorCode;
    private String errorMessage;
    private String requestId;

    public QCloudServiceException(String message) {
        super(message);
        errorMessage = message;
    }

    public QCloudServiceException(String message, Throwable cause) {
        super(message, cause);
        errorMessage = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    @Override
    public String getMessage() {
        return errorMessage + " (code " + errorCode + ", request " + requestId + ")";
    }
}

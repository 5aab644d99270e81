/*
 * Stand-in for the cloud SDK's answer to one exchange: status, headers and content (the
 * converter's result for a 2xx answer with one, else the body text).
 */
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.common.QCloudServiceException;

import java.util.List;
import java.util.Map;

public class HttpResult<T> {

    private final int code;
    private final String message;
    private final Map<String, List<String>> headers;
    private final Object content;

    HttpResult(int code, String message, Map<String, List<String>> headers, Object content) {
        this.code = code;
        this.message = message;
        this.headers = headers;
        this.content = content;
    }

    public int code() {
        return code;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public String header(String name) {
        List<String> values = headers.get(name.toLowerCase(java.util.Locale.ROOT));
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    @SuppressWarnings("unchecked")
    public T content() {
        return (T) content;
    }

    public QCloudServiceException asException() {
        QCloudServiceException e = new QCloudServiceException(message);
        e.setErrorCode(String.valueOf(code));
        e.setRequestId(header("x-cos-request-id"));
        return e;
    }
}

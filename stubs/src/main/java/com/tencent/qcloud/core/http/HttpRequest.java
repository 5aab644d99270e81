/*
 * Stand-in for the cloud SDK's HTTP request: scheme, host, method, path, query, headers, an
 * optional body and an optional converter of the answer's body, built once by its Builder.
 */
package com.tencent.qcloud.core.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpRequest<T> {

    final String scheme;
    final String method;
    final String host;
    final String path;
    final Map<String, String> queries;
    final List<String[]> headers;
    final RequestBodySerializer body;
    final ResponseBodyConverter<T> converter;
    final Object tag;

    HttpRequest(AbstractBuilder<T, ?> builder) {
        scheme = builder.scheme;
        method = builder.method;
        host = builder.host;
        path = builder.path;
        queries = new LinkedHashMap<>(builder.queries);
        headers = new ArrayList<>(builder.headers);
        if (builder.userAgent != null) {
            headers.add(new String[]{"User-Agent", builder.userAgent});
        }
        body = builder.body;
        converter = builder.converter;
        tag = builder.tag;
    }

    public String host() {
        return host;
    }

    /**
     * The builder's setters return the builder's own type, so QCloudHttpRequest.Builder chains too.
     */
    @SuppressWarnings("unchecked")
    public static abstract class AbstractBuilder<T, B extends AbstractBuilder<T, B>> {
        String scheme = "https";
        String method = "GET";
        String host;
        String path = "/";
        final Map<String, String> queries = new LinkedHashMap<>();
        final List<String[]> headers = new ArrayList<>();
        String userAgent;
        RequestBodySerializer body;
        ResponseBodyConverter<T> converter;
        Object tag;

        public B scheme(String scheme) {
            this.scheme = scheme;
            return (B) this;
        }

        public B method(String method) {
            this.method = method;
            return (B) this;
        }

        public B host(String host) {
            this.host = host;
            return (B) this;
        }

        public B path(String path) {
            this.path = path;
            return (B) this;
        }

        public B query(String name, String value) {
            queries.put(name, value);
            return (B) this;
        }

        public B addHeader(String name, String value) {
            headers.add(new String[]{name, value});
            return (B) this;
        }

        public B userAgent(String userAgent) {
            this.userAgent = userAgent;
            return (B) this;
        }

        public B tag(Object tag) {
            this.tag = tag;
            return (B) this;
        }

        public B body(RequestBodySerializer body) {
            this.body = body;
            return (B) this;
        }

        public B converter(ResponseBodyConverter<T> converter) {
            this.converter = converter;
            return (B) this;
        }
    }

    public static class Builder<T> extends AbstractBuilder<T, Builder<T>> {

        public HttpRequest<T> build() {
            return new HttpRequest<>(this);
        }
    }
}

/*
 * Stand-in for the cloud SDK's request to one of its own services: an HttpRequest that the named
 * signer signs with the credential provider's keys.
 */
package com.tencent.qcloud.core.http;

import com.tencent.qcloud.core.auth.COSXmlSignSourceProvider;

public class QCloudHttpRequest<T> extends HttpRequest<T> {

    final String signerType;
    final COSXmlSignSourceProvider signSourceProvider;

    QCloudHttpRequest(Builder<T> builder) {
        super(builder);
        signerType = builder.signerType;
        signSourceProvider = builder.signSourceProvider;
    }

    public static class Builder<T> extends HttpRequest.AbstractBuilder<T, Builder<T>> {
        String signerType;
        COSXmlSignSourceProvider signSourceProvider;

        public Builder<T> signer(String signerType, COSXmlSignSourceProvider signSourceProvider) {
            this.signerType = signerType;
            this.signSourceProvider = signSourceProvider;
            return this;
        }

        public QCloudHttpRequest<T> build() {
            return new QCloudHttpRequest<>(this);
        }
    }
}

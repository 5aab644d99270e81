/*
 * Stand-in for the cloud SDK's object storage signature source: how long a signature lasts. The
 * "CosXmlSigner" (QCloudHttpClient) signs with it.
 */
package com.tencent.qcloud.core.auth;

public class COSXmlSignSourceProvider {

    private long duration = 600;

    public COSXmlSignSourceProvider setDuration(long seconds) {
        duration = seconds;
        return this;
    }

    public long getDuration() {
        return duration;
    }
}

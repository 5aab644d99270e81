/*
 * Stand-in for the cloud SDK's key pair that signs requests; temporary keys carry a session
 * token and an expiry (seconds since the epoch, 0 for none).
 */
package com.tencent.qcloud.core.auth;

public class QCloudCredentials {

    private final String secretId;
    private final String secretKey;
    private final String sessionToken;
    private final long expiredTime;

    public QCloudCredentials(String secretId, String secretKey) {
        this(secretId, secretKey, null, 0);
    }

    public QCloudCredentials(String secretId, String secretKey, String sessionToken, long expiredTime) {
        this.secretId = secretId;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.expiredTime = expiredTime;
    }

    public String getSecretId() {
        return secretId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    boolean isValid() {
        return expiredTime == 0 || expiredTime > System.currentTimeMillis() / 1000 + 60;
    }
}

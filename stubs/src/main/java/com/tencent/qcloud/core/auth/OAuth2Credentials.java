/*
 * Stand-in for the cloud SDK's sign-in credentials: an authorization code, or tokens with the
 * open id, refresh token, scope and platform; they expire expiresInSeconds after tokenStartTime.
 */
package com.tencent.qcloud.core.auth;

public class OAuth2Credentials {

    private final String authorizationCode;
    private final String accessToken;
    private final String refreshToken;
    private final String openId;
    private final String scope;
    private final String platform;
    private final long tokenStartTime;
    private final long expiresInSeconds;

    private OAuth2Credentials(Builder builder) {
        authorizationCode = builder.authorizationCode;
        accessToken = builder.accessToken;
        refreshToken = builder.refreshToken;
        openId = builder.openId;
        scope = builder.scope;
        platform = builder.platform;
        tokenStartTime = builder.tokenStartTime;
        expiresInSeconds = builder.expiresInSeconds;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getOpenId() {
        return openId;
    }

    public long getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= tokenStartTime + expiresInSeconds * 1000;
    }

    @Override
    public String toString() {
        return platform + " openId=" + openId + " scope=" + scope;
    }

    public static class Builder {
        private String authorizationCode;
        private String accessToken;
        private String refreshToken;
        private String openId;
        private String scope;
        private String platform;
        private long tokenStartTime;
        private long expiresInSeconds;

        public Builder authorizationCode(String code) {
            authorizationCode = code;
            return this;
        }

        public Builder accessToken(String token) {
            accessToken = token;
            return this;
        }

        public Builder refreshToken(String token) {
            refreshToken = token;
            return this;
        }

        public Builder openId(String id) {
            openId = id;
            return this;
        }

        public Builder scope(String value) {
            scope = value;
            return this;
        }

        public Builder platform(String value) {
            platform = value;
            return this;
        }

        public Builder tokenStartTime(long millis) {
            tokenStartTime = millis;
            return this;
        }

        public Builder expiresInSeconds(long seconds) {
            expiresInSeconds = seconds;
            return this;
        }

        public OAuth2Credentials build() {
            return new OAuth2Credentials(this);
        }
    }
}

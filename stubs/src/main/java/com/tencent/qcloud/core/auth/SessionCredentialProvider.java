/*
 * Stand-in for the cloud SDK's provider of temporary keys: runs the app's request and reads the
 * JSON answer {"credentials": {"tmpSecretId", "tmpSecretKey", "sessionToken"}, "expiredTime"},
 * keeping the keys until shortly before they expire.
 */
package com.tencent.qcloud.core.auth;

import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionCredentialProvider implements QCloudCredentialProvider {

    private final HttpRequest<String> request;
    private QCloudCredentials credentials;

    public SessionCredentialProvider(HttpRequest<String> request) {
        this.request = request;
    }

    @Override
    public synchronized QCloudCredentials getCredentials() throws QCloudClientException {
        if (credentials != null && credentials.isValid()) {
            return credentials;
        }
        HttpResult<String> result = QCloudHttpClient.getDefault().resolveRequest(request).executeNow();
        if (!result.isSuccessful()) {
            throw new QCloudClientException("temporary keys refused: " + result.code() + " " + result.content());
        }
        try {
            JSONObject answer = new JSONObject(result.content());
            JSONObject keys = answer.getJSONObject("credentials");
            credentials = new QCloudCredentials(keys.getString("tmpSecretId"), keys.getString("tmpSecretKey"),
                    keys.getString("sessionToken"), answer.getLong("expiredTime"));
            return credentials;
        } catch (JSONException e) {
            throw new QCloudClientException("bad temporary keys", e);
        }
    }
}

/*
 * Holds the storage section of the app configuration: the configured bucket with its region, read
 * from either a JSON object or Android resources, plus the credential provider used to sign
 * requests. When the service is created, it reads the default bucket, looks up that bucket's
 * region, checks the bucket name format and takes the credential provider.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Pair;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.SessionCredentialProvider;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.tac.option.TACServiceOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class TACStorageOptions extends TACServiceOptions {
    private List<Pair<String,String>> bucketRegions; // item is bucket-appId to region
    private QCloudCredentialProvider credentialProvider;

    TACStorageOptions(Context context, JSONObject config){
        super("storage");
        // Neither constructor uses the context argument.
        loadConfig(null, config);
    }

    TACStorageOptions(Context context, Resources resources){
        super("storage");
        loadConfig(resources, null);
    }

    private void loadConfig(Resources resources, JSONObject jsonConfig){
        String bucket = loadStringValue(resources, jsonConfig, "bucket", null);
        // Only one bucket is read. Without a "bucket" entry the list stays null and
        // getDefaultBucket returns null; a missing region falls back to the null default.
        if(bucket!=null){
            bucketRegions = new ArrayList<>(1);
            String bucketRegion = loadStringValue(resources, jsonConfig, "region", null);
            bucketRegions.add(new Pair<>(bucket, bucketRegion));
        }
    }

    /**
     * Splits at the last hyphen and requires a non-empty prefix and an all-digit suffix:
     * "photos-123" gives ["photos", "123"], while "photos", "-123" and "photos-abc" each give
     * null.
     */
    String[] splitBucketAppId(String bucketAppId){
        if(!TextUtils.isEmpty(bucketAppId)){
            int pos = bucketAppId.lastIndexOf('-');
            if(pos > 0){
                String appId = bucketAppId.substring(pos + 1);
                if(!appId.isEmpty() && TextUtils.isDigitsOnly(appId)){
                    return new String[]{bucketAppId.substring(0, pos), appId};
                }
            }
        }
        return null;
    }

    public String getDefaultBucket(){
        return bucketRegions!=null && bucketRegions.size() > 0 ?
                bucketRegions.get(0).first : null;
    }

    public void setCredentialProvider(HttpRequest<String> credentialProvider){
        this.credentialProvider = new SessionCredentialProvider(credentialProvider);
    }

    public void setCredentialProvider(QCloudCredentialProvider credentialProvider){
        this.credentialProvider = credentialProvider;
    }

    QCloudCredentialProvider getCredentialProvider(){
        return credentialProvider;
    }

    String getRegionForBucket(String bucket){
        for(Pair<String, String> bucketRegion : bucketRegions){
            if(bucketRegion.first.equals(bucket)){
                return bucketRegion.second;
            }
        }
        return null;
    }
}

/*
 * Represents one bucket with its region and issues storage requests for it. Instances are cached
 * per bucket name in a static map. Both getInstance variants read the storage options, validate
 * their input and delegate to getOrCreate, which also records the service as active. References
 * created here hand their tasks back to scheduleRequest or resolveRequest, which sign requests
 * through the HTTP client with the configured credential provider.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.http.HttpTask;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.tac.TACAppTracker;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACBaseService;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage service implementation
 */
public class TACStorageService extends TACBaseService{
    private static final Map<String, TACStorageService> instances = new HashMap<>();

    /**
     * Get a storage instance
     * @return the default storage instance.
     */
    public static TACStorageService getInstance(){
        // The default bucket and its region come from configuration; a bucket with no configured
        // region makes getOrCreate throw.
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        String bucket = options.getDefaultBucket();
        if(TextUtils.isEmpty(bucket)) {
            throw new IllegalArgumentException("No default bucket found for Storage. Please check your config file!");
        }
        String region = options.getRegionForBucket(bucket);
        return getOrCreate(bucket, region, options, TACApplication.options());
    }

    /**
     * Get a storage instance
     *
     * @param bucket name of cos bucket, like: "bucketname-XXXXX"
     * @param region name of the region
     * @return a new or exist storage instance
     */
    public static TACStorageService getInstance(String bucket, String region){
        TACStorageOptions options = (TACStorageOptions) TACApplication.options().sub("storage");
        if(TextUtils.isEmpty(bucket) || TextUtils.isEmpty(region)){
            throw new IllegalArgumentException("bucket or region is NULL!");
        }

        return getOrCreate(bucket, region, options, TACApplication.options());
    }

    private QCloudHttpClient client;

    String getBucket() {
        return bucket;
    }

    String getRegion() {
        return region;
    }

    Context getAppContext(){
        return TACApplication.getAppContext();
    }

    private String bucket, region;
    private QCloudCredentialProvider credentialProvider;

    public TACStorageReference rootReference(){
        return new TACStorageReference(Uri.parse("/"), this);
    }

    public TACStorageReference referenceWithPath(String path){
        return new TACStorageReference(Uri.parse(path), this);
    }

    <T> HttpTask<T> scheduleRequest(QCloudHttpRequest<T> request){
        // Resolves the request and schedules it at once. resolveRequest below only resolves it and
        // leaves starting the task to the caller.
        return client.resolveRequest(request, credentialProvider).schedule();
    }

    <T> HttpTask<T> resolveRequest(QCloudHttpRequest<T> request){
        return client.resolveRequest(request, credentialProvider);
    }

    static TACStorageService getOrCreate(String bucket, String region, TACStorageOptions options,
                                         TACApplicationOptions appOptions){
        if(bucket==null) {
            throw new IllegalArgumentException("bucket is null");
        }
        // The format is checked before caching, so a name such as "photos" without a numeric
        // suffix is rejected; the split parts themselves are not used here.
        String[] items = options.splitBucketAppId(bucket);
        if(items==null){
            throw new IllegalArgumentException("bucket is not legal : " + bucket);
        }
        if(region==null) {
            throw new IllegalArgumentException("region is null");
        }

        TACStorageService service;
        // An existing instance is returned for the bucket even when a different region is passed,
        // so the region from the first call is kept.
        synchronized (instances) {
            service = instances.get(bucket);
            if (service == null) {
                service = new TACStorageService(bucket, region, options, appOptions);
            }
            instances.put(bucket, service);
        }

        TACAppTracker.trackServiceActive("storage");

        return service;
    }

    private TACStorageService(String bucket, String region, TACStorageOptions options,
                              TACApplicationOptions appOptions){
        super();
        this.bucket = bucket;
        this.region = region;
        // The provider is read once here, so changing it in the options later does not affect an
        // instance that is already cached.
        credentialProvider = options.getCredentialProvider();

        // Hosts matching *.myqcloud.com are registered as verified, which covers the host built by
        // TACStorageTask.getHost. Logging follows the app options when they are given.
        client = QCloudHttpClient.getDefault();
        client.addVerifiedHost("*.myqcloud.com");
        if(appOptions!=null){
            client.setDebuggable(appOptions.isEnableLogging());
        }
    }
}

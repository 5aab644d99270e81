/*
 * Downloads the object at a reference's path into a local file. The constructor builds a GET
 * request whose response body the file converter writes to the path of the given Uri, and execute
 * schedules it through the service. The listener overrides only narrow the return type, so chained
 * calls keep this class.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.ResponseBodyConverter;

public final class TACStorageDownloadTask extends TACStorageTask<Void> {
    private final QCloudHttpRequest<Void> request;

    TACStorageDownloadTask(TACStorageService service, TACStorageReference reference, Uri fileUri) {
        super(service, reference);
        // Only fileUri.getPath() reaches the converter, so the Uri's scheme and authority are
        // dropped.
        request = newRequestBuilder()
                .method("GET").addHeader("Content-Type", "application/x-www-form-urlencoded")
                .path(reference.getPath()).converter(ResponseBodyConverter.file(fileUri.getPath())).build();
    }

    @Override
    void execute() {
        super.executeRequest(request);
    }

    @Override
    public TACStorageDownloadTask addProgressListener(StorageProgressListener<TACStorageTaskSnapshot> l) {
        return (TACStorageDownloadTask)super.addProgressListener(l);
    }

    @Override
    public TACStorageDownloadTask addResultListener(StorageResultListener<TACStorageTaskSnapshot> l) {
        return (TACStorageDownloadTask)super.addResultListener(l);
    }

    @Override
    public TACStorageDownloadTask removeProgressListener(StorageProgressListener<TACStorageTaskSnapshot> l) {
        return (TACStorageDownloadTask)super.removeProgressListener(l);
    }

    @Override
    public TACStorageDownloadTask removeResultListener(StorageResultListener<TACStorageTaskSnapshot> l) {
        return (TACStorageDownloadTask)super.removeResultListener(l);
    }
}

/*
 * Deletes the object at a reference's path: the constructor builds a DELETE request for that path,
 * and execute schedules it through the service so listeners can then be attached.
 */
package com.tencent.tac.storage;

import com.tencent.qcloud.core.http.QCloudHttpRequest;

public final class TACStorageDeleteTask extends TACStorageTask<Void> {
    private final QCloudHttpRequest<Void> request;


    TACStorageDeleteTask(TACStorageService storageService, TACStorageReference reference) {
        super(storageService, reference);
        request = this.newRequestBuilder()
                .method("DELETE")
                .addHeader("Content-Type","application/x-www-form-urlencoded")
                .path(reference.getPath())
                .build();
    }

    @Override
    void execute() {
        super.executeRequest(request);
    }
}

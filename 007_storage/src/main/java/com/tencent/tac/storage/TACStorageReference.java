/*
 * Points at one object path inside the service's bucket and is the entry point for transfers on
 * it. Navigation methods derive new references from the Uri path and share the same service. Each
 * transfer method builds the matching task and starts it with execute before returning, so callers
 * only attach listeners afterwards.
 */
package com.tencent.tac.storage;

import android.net.Uri;

import com.tencent.qcloud.core.util.QCloudUtils;

import java.io.InputStream;

public class TACStorageReference {
    private final TACStorageService service;
    private final Uri uri;

    TACStorageReference(Uri resourcePath, TACStorageService service){
        // The uri is like : /a/b/c/1.png
        this.service = service;
        this.uri = resourcePath;
    }

    public TACStorageReference child(String subDirectory){
        Uri subUri = uri.buildUpon().appendEncodedPath(subDirectory).build();
        return new TACStorageReference(subUri, service);
    }

    /**
     * Drops the last segment: "/a/b/c/1.png" gives "/a/b/c", "/a" gives an empty path, a path
     * without any slash gives "/", and the root "/" gives null.
     */
    public TACStorageReference parent(){
        String parentPath = uri.getPath();
        if(parentPath==null || parentPath.equals("/")){
            return null;
        }

        int idx = parentPath.lastIndexOf('/');
        if(idx == -1){
            parentPath = "/"; // parent is root path
        }else{
            parentPath = parentPath.substring(0, idx);
        }

        Uri parentUri = uri.buildUpon().path(parentPath).build();
        return new TACStorageReference(parentUri, service);
    }

    /**
     * Clears the path entirely, so the result holds an empty path rather than "/".
     */
    public TACStorageReference root(){
        Uri rootUri = uri.buildUpon().path("").build();
        return new TACStorageReference(rootUri, service);
    }

    public String getPath(){
        return uri.getPath();
    }

    public String getBucket(){
        return service.getBucket();
    }

    public String getRegion(){
        return service.getRegion();
    }

    /**
     * Returns the text after the last slash, e.g. "1.png" for "/a/b/c/1.png"; a path with no slash
     * is returned whole.
     */
    public String getName(){
        String path = uri.getPath();
        int idx = path.lastIndexOf('/');
        if(idx!=-1){
            return path.substring(idx + 1);
        }
        return path;
    }

    public TACStorageUploadTask putData(byte[] data, TACStorageMetadata metadata){
        TACStorageUploadTask uploadTask = new TACStorageUploadTask(service, this, metadata, data);
        uploadTask.execute();
        return uploadTask;
    }

    public TACStorageUploadTask putFile(Uri file, TACStorageMetadata metadata, String uploadId){
        // A negative length means the content length could not be resolved, so no task is created.
        final long length = QCloudUtils.getUriContentLength(file, service.getAppContext().getContentResolver());
        if(length < 0){
            throw new IllegalArgumentException("file not exists : " + file);
        }

        TACStorageUploadTask uploadTask;
        // The cutoff is 2 MiB (2,097,152 bytes). A file of exactly that size still goes as a
        // single PUT, while one byte more goes multipart with the given upload id, which may be
        // null.
        if(length <= 2*1024*1024){
            uploadTask = new TACStorageUploadTask(service, this, metadata, file);
        }else{
            // larger files go through a multipart upload
            uploadTask = new MultipartUploadTask(service, this, metadata, file, length, uploadId);
        }

        uploadTask.execute();
        return uploadTask;
    }

    public TACStorageUploadTask putFile(Uri file, TACStorageMetadata metadata){
        return putFile(file, metadata, null);
    }

    public TACStorageUploadTask putStream(InputStream in, TACStorageMetadata metadata){
        TACStorageUploadTask uploadTask = new TACStorageUploadTask(service, this, metadata, service.getAppContext(), in);
        uploadTask.execute();

        return uploadTask;
    }

    public TACStorageDownloadTask downloadToFile(Uri targetFile){
        TACStorageDownloadTask downloadTask = new TACStorageDownloadTask(service, this, targetFile);
        downloadTask.execute();
        return downloadTask;
    }

    public TACStorageDeleteTask delete(){
        TACStorageDeleteTask task = new TACStorageDeleteTask(service, this);
        task.execute();
        return task;
    }
}

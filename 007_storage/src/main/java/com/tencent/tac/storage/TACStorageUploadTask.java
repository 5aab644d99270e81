/*
 * Uploads to a reference's path with a single PUT request whose body comes from a Uri, a byte
 * array or an InputStream. Each body-specific constructor first runs the metadata constructor,
 * then prepares a request builder without building it. execute adds the metadata headers and only
 * then builds and schedules the request, so metadata shapes the request only at execution. The
 * listener overrides narrow return types for chaining.
 */
package com.tencent.tac.storage;

import android.content.Context;
import android.net.Uri;

import com.tencent.qcloud.core.http.QCloudHttpRequest;
import com.tencent.qcloud.core.http.RequestBodySerializer;

import java.io.File;
import java.io.InputStream;

public class TACStorageUploadTask extends TACStorageTask<Void> {
    /**
     * Shadows the base class's empty metadata; getMetadata returns this one.
     */
    private final TACStorageMetadata metadata;
    private QCloudHttpRequest.Builder<Void> requestBuilder;

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
                         TACStorageMetadata metadata, Uri file){
        this(service, reference, metadata);
        // The body content type is passed as null here, while the byte and stream variants send
        // text/plain.
        requestBuilder = newRequestBuilder()
                .method("PUT")
                .path(reference.getPath())
                .body(RequestBodySerializer.uri(null, file, service.getAppContext()));
    }

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
                         TACStorageMetadata metadata, byte[] data){
        this(service, reference, metadata);
        requestBuilder = newRequestBuilder()
                .method("PUT")
                .path(reference.getPath())
                .body(RequestBodySerializer.bytes("text/plain", data));
    }

    TACStorageUploadTask(TACStorageService service, TACStorageReference reference,
                         TACStorageMetadata metadata, Context context, InputStream stream){
        this(service, reference, metadata);
        // A file under the external cache directory, named after the reference path, is handed to
        // the serializer along with the stream.
        File tempFile = new File(context.getExternalCacheDir() + File.separator + reference.getPath());
        requestBuilder = newRequestBuilder()
                .method("PUT")
                .path(reference.getPath())
                .body(RequestBodySerializer.stream("text/plain", tempFile, stream));
    }

    /**
     * Shared setup for the other constructors. It sets no request builder, so a task created only
     * through it has nothing to execute.
     */
    TACStorageUploadTask(TACStorageService service, TACStorageReference reference, TACStorageMetadata metadata){
        super(service, reference);
        // A null metadata argument becomes an empty one, so addMetadataHeaders can dereference it
        // without checks.
        if(metadata==null){
            this.metadata = new TACStorageMetadata.Builder().build();
        }else{ this.metadata = metadata; }
    }

    /**
     * Gets the metadata associated with this upload.
     *
     * @return the metadata associated with this upload.
     */
    @Override
    public TACStorageMetadata getMetadata() {
        return metadata;
    }

    /**
     * Adds one header per non-null standard field and one header per custom value, so a name with
     * values [a, b] yields two headers of that name. Fields left null add nothing.
     */
    void addMetadataHeaders(QCloudHttpRequest.Builder<?> requestBuilder){
        if(this.metadata.getCacheControl() != null) {
            requestBuilder.addHeader("Cache-Control", this.metadata.getCacheControl());
        }
        if(metadata.getContentDisposition() != null){
            requestBuilder.addHeader("Content-Disposition", this.metadata.getContentDisposition());
        }
        if(metadata.getContentEncoding() != null){
            requestBuilder.addHeader("Content-Encoding", this.metadata.getContentEncoding());
        }
        if(metadata.getContentLanguage() != null){
            requestBuilder.addHeader("Content-Language", this.metadata.getContentLanguage());
        }
        if(metadata.getContentMD5() != null){
            requestBuilder.addHeader("Content-MD5", this.metadata.getContentMD5());
        }
        if(metadata.getExpect() != null){
            requestBuilder.addHeader("Expect", this.metadata.getExpect());
        }
        if(metadata.getExpires() != null){
            requestBuilder.addHeader("Expires", this.metadata.getExpires());
        }
        if(metadata.getCustomMetadata()!=null){
            for(String key : metadata.getCustomMetadata().keySet()){
                for (String value : metadata.getCustomMetadata().get(key)){
                    requestBuilder.addHeader(key, value);
                }
            }
        }
    }

    @Override
    public TACStorageUploadTask addProgressListener(StorageProgressListener<TACStorageTaskSnapshot> l) {
        return (TACStorageUploadTask)super.addProgressListener(l);
    }

    @Override
    public TACStorageUploadTask addResultListener(StorageResultListener<TACStorageTaskSnapshot> l) {
        return (TACStorageUploadTask)super.addResultListener(l);
    }

    @Override
    public TACStorageUploadTask removeProgressListener(StorageProgressListener<TACStorageTaskSnapshot> l) {
        return (TACStorageUploadTask)super.removeProgressListener(l);
    }

    @Override
    public TACStorageUploadTask removeResultListener(StorageResultListener<TACStorageTaskSnapshot> l) {
        return (TACStorageUploadTask)super.removeResultListener(l);
    }

    // Not supported
    public void pause(){

    }

    // Not supported
    public void resume(){

    }

    @Override
    void execute() {
        // Headers go onto the builder before build, since the request is built from the builder's
        // state at that moment.
        addMetadataHeaders(requestBuilder);
        // Scheduling also sets the task's HttpTask, after which listeners may be added.
        super.executeRequest(requestBuilder.build());
    }
}

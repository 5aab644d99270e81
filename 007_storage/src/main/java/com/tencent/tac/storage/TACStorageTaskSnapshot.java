package com.tencent.tac.storage;

import android.util.Xml;

import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpTask;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A view of a task at one moment. Byte counts of -1 mean progress was not reported. Only uploadId
 * can change after construction.
 */
public class TACStorageTaskSnapshot {
    private final TACStorageTask task;
    private final long bytesTransferred;
    private final long totalByteCount;
    private final Exception exception;

    private String uploadId;

    TACStorageTaskSnapshot(TACStorageTask<?> task){
        this.task = task;
        this.bytesTransferred = -1;
        this.totalByteCount = -1;
        this.exception = null;
    }

    TACStorageTaskSnapshot(TACStorageTask<?> task, long bytesTransferred, long totalByteCount){
        this.task = task;
        this.bytesTransferred = bytesTransferred;
        this.totalByteCount = totalByteCount;
        this.exception = null;
    }

    TACStorageTaskSnapshot(TACStorageTask<?> task, Exception exception){
        this.task = task;
        this.exception = exception;
        this.bytesTransferred = -1;
        this.totalByteCount = -1;
    }

    public String getUploadId() {
        return uploadId;
    }

    void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getRemoteUrl(){
        return "https://" + task.getHost() + task.getReference().getPath();
    }

    /**
     * Get the task of this snapshot
     */
    public TACStorageTask getTask(){
        return task;
    }

    /**
     * The storage reference for which this task was initiated from.
     * @return the storage reference for which this task was initiated from.
     */
    public TACStorageReference getStorage() {
        return task.getReference();
    }

    /**
     * The metadata for the task.
     * @return the metadata for the task.
     */
    public TACStorageMetadata getMetadata() {
        return task.getMetadata();
    }

    /**
     * The number of bytes that have been transferred. Returns -1 if not available.
     *
     * @return the number of bytes that have been transferred, or -1 if not available
     */
    public long getBytesTransferred() {
        return bytesTransferred;
    }

    /**
     * The total size in bytes of the transfer.
     *
     * @return the total size in bytes of the transfer, or -1 if not available.
     */
    public long getTotalByteCount() {
        return totalByteCount;
    }

    /**
     * Gets the current exception of this task or null if no error is present.
     *
     * @return the current exception of this task or null if no error is present.
     */
    public Exception getError() {
        // Checked in this order: the exception given to this snapshot, the http task's own
        // exception, then a non-success HTTP response turned into a service exception. Returns
        // null when none applies, including before the task has run.
        if(exception!=null){
            return exception;
        }

        HttpTask<?> httpTask = task.getHttpTask();
        if(httpTask!=null && httpTask.getException()!=null){
            return httpTask.getException();
        }
        if(httpTask!=null && !httpTask.isSuccessful() && httpTask.getResult()!=null){
            // Get error from http response
            QCloudServiceException e =
                    httpTask.getResult().asException();
            // A String content is read as XML. Values found in it overwrite the exception's code,
            // message and request id.
            if(httpTask.getResult().content() instanceof String){
                parseErrorXml((String) httpTask.getResult().content(), e);
            }
            return e;
        }

        return null;
    }

    /**
     * Reads the text after each Code, Message or RequestId start tag, ignoring case, at any depth;
     * a later duplicate overwrites an earlier one. Parse errors are only printed, and e keeps
     * whatever was read before the failure.
     */
    private void parseErrorXml(String xml, QCloudServiceException e){
        StringReader reader = new StringReader(xml);
        try{
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(reader);

            int event = parser.getEventType();
            String tag;
            while(event != XmlPullParser.END_DOCUMENT){
                switch (event){
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();
                        if(tag.equalsIgnoreCase("Code")){
                            parser.next();
                            e.setErrorCode(parser.getText());
                        }else if(tag.equalsIgnoreCase("Message")){
                            parser.next();
                            e.setErrorMessage(parser.getText());
                        }else if(tag.equalsIgnoreCase("RequestId")){
                            parser.next();
                            e.setRequestId(parser.getText());
                        }
                        break;
                    default:
                        break;
                }
                event = parser.next();
            }
        }catch (XmlPullParserException pe){
            pe.printStackTrace();
        }catch (IOException ioe){
            ioe.printStackTrace();
        }finally {
            reader.close();
        }
    }
}
